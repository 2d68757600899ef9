package xk;

public final class StateThrower2 {
    public static void throwIllegalStateTwo(String value, Object detail, Object extra) {
        // No separators: "a", 1, 2 give "a12". Nulls appear as "null".
        throw new IllegalStateException((value + detail + extra).toString());
    }
}
