package app.compat.extension;

/** Identity transform. */
public final class PassThrough implements Transform {
    public static final PassThrough INSTANCE = new PassThrough();

    @Override
    public ExtensionVersion map(ExtensionVersion v) {
        // Returns the argument itself, not a copy; null maps to null.
        return v;
    }
}
