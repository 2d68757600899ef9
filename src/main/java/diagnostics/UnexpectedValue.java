package diagnostics;

// Error helper: joins message and value and throws; never returns.
public final class UnexpectedValue {
    public static void fail(String message, int value) {
        throw new IllegalStateException(message + value);
    }
}
