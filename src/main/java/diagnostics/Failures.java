package diagnostics;

public final class Failures {
    /** Throws IllegalStateException with the message; never returns. */
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
