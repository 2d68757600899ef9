package xi;

/**
 * Adds no members beyond getType from KmExtension.
 */
public interface m_2 extends KmExtension {
}
