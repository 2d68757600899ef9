/*
 * Always throws, with prefix, expected and actual joined without separators and the cause kept.
 */
package xk;

public final class ErrorThrower {
    public static void throwIllegalArgument(String prefix, Object expected, Object actual, Throwable cause) {
        throw new IllegalArgumentException(prefix + expected + actual, cause);
    }
}
