package xk;

public final class StateThrower {
    public static void throwIllegalState(String value, Object detail) {
        // String concatenation turns a null value or detail into "null".
        throw new IllegalStateException((value + detail).toString());
    }
}
