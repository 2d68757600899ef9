package diagnostics;

public final class ErrorLog {
    /** Throws IllegalArgumentException with the message; never returns. */
    public static void report(String message) {
        throw new IllegalArgumentException(message);
    }
}
