/*
 * Base type for extension objects, each reporting its KmExtensionType through getType.
 */
package xi;

public interface KmExtension {
    KmExtensionType getType();
}
