/*
 * Both overloads always throw IllegalStateException with the arguments joined without separators,
 * so a null argument appears as the text "null".
 */
package xk;

public final class StateThrower {
    public static void throwIllegalState(String value, Object detail) {
        throw new IllegalStateException((value + detail).toString());
    }

    public static void throwIllegalState(String value, Object detail, Object extra) {
        throw new IllegalStateException((value + detail + extra).toString());
    }
}
