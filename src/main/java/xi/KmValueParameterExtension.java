package xi;

/**
 * Adds no members beyond getType from KmExtension.
 */
public interface KmValueParameterExtension extends KmExtension {
}
