package theme;

/** The variant key handed to a drawable token's tint step. */
public final class Log2 {
    private final int variant;

    public Log2(int variant) {
        this.variant = variant;
    }

    public int getVariant() {
        return variant;
    }
}
