package app.ui.placeholder;

import f0.o0_2;

import n1.k3_2;

import o2.i0_2;

import r1.d0_2;
import r1.r_2;

public abstract class PlaceholderHighlightKt {
    public static final PlaceholderHighlight fade(PlaceholderHighlight.Companion companion, long color, o0_2 animationSpec, r_2 composer, int changed, int defaultMask) {
        // This throws NullPointerException when companion is null.
        companion.getClass();
        PlaceholderHighlight ph = null;
        // Bit 0 set means no color was supplied. Mask 3 makes fadeHighlightColor apply both of its
        // defaults.
        if ((defaultMask & 1) != 0) {
            color = fadeHighlightColor(0L, 0.0F, composer, 0, 3);
        }
        if ((defaultMask & 2) != 0) {
            // Bit 1 set means no spec was supplied, so the shared reverse spec is used.
            animationSpec = PlaceholderDefaults.INSTANCE.getReverseSpec();
        }
        if (d0_2.m()) {
            d0_2.p(969150986, changed, -1, "app.torritor.ui.placeholder.fade (PlaceholderHighlight.kt:74)");
        }
        ph = new FadeHighlight(color, animationSpec, null);
        if (d0_2.m()) {
            d0_2.o();
        }
        return ph;
    }

    public static final long fadeHighlightColor(long highlight, float alpha, r_2 composer, int changed, int defaultMask) {
        if ((defaultMask & 1) != 0) {
            // Bit 0 set means no highlight was supplied, so the default comes from the composer.
            highlight = k3_2.a.a(composer, k3_2.b).W();
        }
        if ((defaultMask & 2) != 0) {
            // Bit 1 set means alpha defaults to 0.3.
            alpha = 0.3F;
        }
        if (d0_2.m()) {
            d0_2.p(-1100475193, changed, -1, "app.torritor.ui.placeholder.fadeHighlightColor (PlaceholderHighlight.kt:113)");
        }
        long augmentedLabel = i0_2.k(highlight, alpha, 0.0F, 0.0F, 0.0F, 14, null);
        if (d0_2.m()) {
            d0_2.o();
        }
        return augmentedLabel;
    }
}
