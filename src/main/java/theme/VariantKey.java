package theme;

/** The variant key handed to a drawable token's tint step. */
public final class VariantKey {
    private final int variant;

    public VariantKey(int variant) {
        this.variant = variant;
    }

    public int getVariant() {
        return variant;
    }
}
