package xi;

/**
 * The type of an extension node (KmExtension.getType), telling which extension kind it belongs to.
 */
public final class KmExtensionType {
    public final Class<?> klass;

    public KmExtensionType(Class<?> klass) {
        this.klass = klass;
    }
}
