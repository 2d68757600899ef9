package app.ui.placeholder;

import f0.o0_2;

import o2.a0_2;

public interface PlaceholderHighlight {
    /**
     * Companion is the receiver that PlaceholderHighlightKt.fade takes.
     */
    Companion Companion = PlaceholderHighlight.Companion.INSTANCE;

    o0_2 animationSpec();

    float transformProgress(float progress);

    a0_2 animateAlpha(float maxAlpha, long duration);

    final class Companion {
        public static final Companion INSTANCE = new Companion();
    }
}
