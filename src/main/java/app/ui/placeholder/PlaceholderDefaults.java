package app.ui.placeholder;

import androidx.compose.animation.core.AnimationSpecKt;
import androidx.compose.animation.core.EasingKt;
import androidx.compose.animation.core.InfiniteRepeatableSpec;
import androidx.compose.animation.core.RepeatMode;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class PlaceholderDefaults {
    public static final PlaceholderDefaults INSTANCE = new PlaceholderDefaults();

    public static final Lazy reverseSpec$delegate = LazyKt.lazy(PlaceholderDefaults::reverseSpec_delegate$lambda$0);
    public static final Lazy restartSpec$delegate = LazyKt.lazy(PlaceholderDefaults::restartSpec_delegate$lambda$1);
    public static final int $stable;

    static {
        $stable = 8;
    }

    /**
     * Only the reverse spec has a getter. restartSpec$delegate is read directly.
     */
    public final InfiniteRepeatableSpec getReverseSpec() {
        return (InfiniteRepeatableSpec) reverseSpec$delegate.getValue();
    }

    public static InfiniteRepeatableSpec reverseSpec_delegate$lambda$0() {
        // The two specs differ only in the first argument (600 vs 1700) and the RepeatMode.
        return ComposeValues.repeatForever(AnimationSpecKt.tween(600, 200, EasingKt.getFastOutSlowInEasing()), RepeatMode.Reverse);
    }

    public static InfiniteRepeatableSpec restartSpec_delegate$lambda$1() {
        return ComposeValues.repeatForever(AnimationSpecKt.tween(1700, 200, EasingKt.getFastOutSlowInEasing()), RepeatMode.Restart);
    }
}
