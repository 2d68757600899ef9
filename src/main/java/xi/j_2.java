package xi;

/**
 * Adds no members beyond getType from KmExtension.
 */
public interface j_2 extends KmExtension {
}
