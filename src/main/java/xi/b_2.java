package xi;

/**
 * Adds no members beyond getType from KmExtension.
 */
public interface b_2 extends KmExtension {
}
