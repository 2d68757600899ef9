package app.ui.placeholder;

import f0.g1_2;
import f0.l_2;
import f0.o0_2;

import fh.n_2;
import fh.o_2;

public final class PlaceholderDefaults {
    public static final PlaceholderDefaults INSTANCE = new PlaceholderDefaults();

    public static final n_2 reverseSpec$delegate = o_2.b(PlaceholderDefaults::reverseSpec_delegate$lambda$0);
    public static final n_2 restartSpec$delegate = o_2.b(PlaceholderDefaults::restartSpec_delegate$lambda$1);
    public static final int $stable;

    static {
        $stable = 8;
    }

    /**
     * Only the reverse spec has a getter. restartSpec$delegate is read directly.
     */
    public final o0_2 getReverseSpec() {
        return (o0_2) reverseSpec$delegate.getValue();
    }

    public static o0_2 reverseSpec_delegate$lambda$0() {
        // The two specs differ only in the first argument (600 vs 1700) and the g1_2 mode.
        return l_2.e(l_2.l(600, 200, null, 4, null), g1_2.Reverse, 0L, 4, null);
    }

    public static o0_2 restartSpec_delegate$lambda$1() {
        return l_2.e(l_2.l(1700, 200, null, 4, null), g1_2.Restart, 0L, 4, null);
    }
}
