package xi;

/**
 * Adds no members beyond getType from KmExtension.
 */
public interface k_2 extends KmExtension {
}
