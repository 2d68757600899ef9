/*
 * Throw helpers for bad arguments and bad state; no method here returns normally. The Void
 * variants can stand where an expression is required, for example return
 * throwIllegalStateAsVoid(msg), while the void ones serve as plain statements.
 */
package util.checks;

public abstract class Preconditions {
    public static final void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static final Void throwIllegalArgumentAsVoid(String message) {
        throw new IllegalArgumentException(message);
    }

    public static final void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static final Void throwIllegalStateAsVoid(String message) {
        throw new IllegalStateException(message);
    }
}
