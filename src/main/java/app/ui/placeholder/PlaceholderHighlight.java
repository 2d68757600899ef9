/*
 * Contract for an animated placeholder highlight: its driving spec, a progress mapping and a brush
 * at a given alpha.
 */
package app.ui.placeholder;

import androidx.compose.animation.core.InfiniteRepeatableSpec;
import androidx.compose.ui.graphics.Brush;

public interface PlaceholderHighlight {
    /**
     * Companion has no members; it serves only as the receiver that fade takes as its first
     * argument.
     */
    Companion Companion = PlaceholderHighlight.Companion.INSTANCE;

    InfiniteRepeatableSpec animationSpec();

    float transformProgress(float progress);

    Brush animateAlpha(float maxAlpha, long duration);

    final class Companion {
        public static final Companion INSTANCE = new Companion();
    }
}
