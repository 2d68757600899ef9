@file:JvmName("ComposeValues")

package app.ui.placeholder

import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor

/** Fades a solid highlight colour in and out: the alpha follows the animation progress. */
class FadeHighlight(val color: Long, val spec: InfiniteRepeatableSpec<Float>, marker: Any?) : PlaceholderHighlight {
    override fun animationSpec(): InfiniteRepeatableSpec<Float> = spec

    override fun transformProgress(progress: Float): Float = progress

    override fun animateAlpha(maxAlpha: Float, duration: Long): Brush = SolidColor(Color(color.toULong()))
}

// Calls whose JVM names Java cannot spell (value-class mangling).
fun surfaceOf(scheme: ColorScheme): Long = scheme.surface.value.toLong()

fun copyAlpha(color: Long, alpha: Float): Long = Color(color.toULong()).copy(alpha = alpha).value.toLong()

fun <T> repeatForever(spec: DurationBasedAnimationSpec<T>, mode: RepeatMode): InfiniteRepeatableSpec<T> =
    infiniteRepeatable(spec, mode)
