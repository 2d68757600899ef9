/*
 * Supplies two shared infinite animation specs for placeholder highlights, each built lazily on
 * first access and reused afterward. Both repeat a fast-out-slow-in tween that starts after a 200
 * ms delay: the reverse spec plays 600 ms forward and then backward, and the restart spec plays
 * 1700 ms and jumps back to the start each cycle.
 */
package app.ui.placeholder;

import androidx.compose.animation.core.AnimationSpecKt;
import androidx.compose.animation.core.EasingKt;
import androidx.compose.animation.core.InfiniteRepeatableSpec;
import androidx.compose.animation.core.RepeatMode;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class PlaceholderDefaults {
    public static final PlaceholderDefaults INSTANCE = new PlaceholderDefaults();

    /**
     * The lambdas run once, on the first getValue call, and every later caller receives the same
     * spec instance.
     */
    public static final Lazy reverseSpec = LazyKt.lazy(PlaceholderDefaults::createReverseSpec);
    public static final Lazy restartSpec = LazyKt.lazy(PlaceholderDefaults::createRestartSpec);
    public static final int $stable;

    static {
        $stable = 8;
    }

    /**
     * Only the reverse spec has a getter. restartSpec is read directly.
     */
    public final InfiniteRepeatableSpec getReverseSpec() {
        return (InfiniteRepeatableSpec) reverseSpec.getValue();
    }

    public static InfiniteRepeatableSpec createReverseSpec() {
        // The two specs differ only in the first argument (600 vs 1700) and the RepeatMode.
        return ComposeValues.repeatForever(AnimationSpecKt.tween(600, 200, EasingKt.getFastOutSlowInEasing()), RepeatMode.Reverse);
    }

    public static InfiniteRepeatableSpec createRestartSpec() {
        return ComposeValues.repeatForever(AnimationSpecKt.tween(1700, 200, EasingKt.getFastOutSlowInEasing()), RepeatMode.Restart);
    }
}
