package xi;

/**
 * Adds no members beyond getType from KmExtension.
 */
public interface l_2 extends KmExtension {
}
