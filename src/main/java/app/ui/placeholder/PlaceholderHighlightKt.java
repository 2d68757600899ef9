/*
 * Builds a fade placeholder highlight inside a composition. Omitted arguments are filled from bits
 * of defaultMask: bit 1 takes the color from fadeHighlightColor and bit 2 takes the shared reverse
 * spec.
 */
package app.ui.placeholder;

import androidx.compose.animation.core.InfiniteRepeatableSpec;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

public abstract class PlaceholderHighlightKt {
    public static final PlaceholderHighlight fade(PlaceholderHighlight.Companion companion, long color, InfiniteRepeatableSpec animationSpec, Composer composer, int changed, int defaultMask) {
        // Throws NullPointerException when companion is null; the value is otherwise unused.
        companion.getClass();
        PlaceholderHighlight ph = null;
        if ((defaultMask & 1) != 0) {
            // A mask of 3 makes fadeHighlightColor default both its arguments, giving the theme
            // surface color at alpha 0.3.
            color = fadeHighlightColor(0L, 0.0F, composer, 0, 3);
        }
        if ((defaultMask & 2) != 0) {
            animationSpec = PlaceholderDefaults.INSTANCE.getReverseSpec();
        }
        // Trace start and end are called only while a trace is running, so each start is paired
        // with an end around the work.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(969150986, changed, -1, "app.torritor.ui.placeholder.fade (PlaceholderHighlight.kt:74)");
        }
        ph = new FadeHighlight(color, animationSpec, null);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return ph;
    }

    public static final long fadeHighlightColor(long highlight, float alpha, Composer composer, int changed, int defaultMask) {
        if ((defaultMask & 1) != 0) {
            // Bit 1 defaults the color to the surface of the current MaterialTheme color scheme,
            // which requires an active composition.
            highlight = ComposeValues.surfaceOf(MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable));
        }
        if ((defaultMask & 2) != 0) {
            alpha = 0.3F;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1100475193, changed, -1, "app.torritor.ui.placeholder.fadeHighlightColor (PlaceholderHighlight.kt:113)");
        }
        // The alpha is applied to the color through copyAlpha; with both defaults, the result is
        // the surface color at 0.3.
        long highlightColor = ComposeValues.copyAlpha(highlight, alpha);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return highlightColor;
    }
}
