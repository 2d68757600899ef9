package errors;

public final class Failures {
    /** Throws IllegalArgumentException with the message, the name and the closing character. */
    public static void fail(String message, String name, int end) {
        throw new IllegalArgumentException(message + name + (char) end);
    }
}
