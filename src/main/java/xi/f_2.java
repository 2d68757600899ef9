package xi;

/**
 * The type of an extension node (e_2.getType), telling which extension kind it belongs to.
 */
public final class f_2 {
    public final Class<?> klass;

    public f_2(Class<?> klass) {
        this.klass = klass;
    }
}
