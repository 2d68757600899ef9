/*
 * Scrim view whose opacity follows a value observed from the dependency graph. It uses that
 * opacity to decide whether the scrim counts as dark and whether it is opaque enough to drive
 * system UI state.
 */
package app.torritor.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.android.launcher3.R;
import com.android.launcher3.util.SystemUiController;
import com.android.launcher3.util.Themes;
import com.android.launcher3.views.ScrimView;

import app.di.DependencyGraph;

public final class TorritorScrimView extends ScrimView {
    public float scrimAlpha;

    public TorritorScrimView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        context.getClass();
        DependencyGraph.Companion.getInstance(context).getScrimOpacity().observe(this, opacity -> setScrimAlpha(this, opacity));
    }

    public static void setScrimAlpha(TorritorScrimView view, float value) {
        view.scrimAlpha = value;
    }

    @Override
    public boolean isScrimDark() {
        // At 0.3 or below, darkness follows the inverse of the workspace dark-text theme flag;
        // above that, the base class decides.
        return this.scrimAlpha <= 0.3f ? !Themes.getAttrBoolean(getContext(), R.attr.isWorkspaceDarkText) : super.isScrimDark();
    }

    @Override
    public void updateSysUiColors() {
        // Background alpha must exceed 90% of scrimAlpha × 255: with
        // scrimAlpha 0.5 the threshold is about 114.75. With scrimAlpha 0 the ratio is infinite,
        // or NaN when background alpha is also 0.
        boolean opaque = getVisibility() == VISIBLE && getAlpha() > 0.9f && Color.alpha(this.mBackgroundColor) / (this.scrimAlpha * 255.0f) > 0.9f;
        SystemUiController systemUiController = getSystemUiController();
        // When opaque, state 1 takes the inverse of isScrimDark; otherwise it is set to 0. For
        // example, background alpha 128 with scrimAlpha 0.5 gives about 1.0, above 0.9, so the
        // scrim counts as opaque.
        if (opaque) {
            systemUiController.updateUiState(1, !isScrimDark());
        } else {
            systemUiController.updateUiState(1, 0);
        }
    }
}
