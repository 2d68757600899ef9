package control;

/** Thrown where a switch over an enum meets a value none of its branches covers. */
public final class ExhaustiveSwitchGuard {
    private ExhaustiveSwitchGuard() {
    }

    public static void noBranchMatched() {
        throw new kotlin.NoWhenBranchMatchedException();
    }
}
