/*
 * Checks two Compose helpers. The first is the key-event modifier elements from KeyHandlerKt,
 * whose node runs the handlers of the element that last created or updated it. The second is the
 * fade placeholder highlight, whose animation spec, progress mapping, brush and faded colour are
 * read directly.
 */
package ui.keys

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.TweenSpec
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.KeyEvent
import app.ui.placeholder.PlaceholderDefaults
import app.ui.placeholder.PlaceholderHighlight
import app.ui.placeholder.PlaceholderHighlightKt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeFragmentsTest {
    @Test
    fun keyModifiersHandTheEventToTheirHandler() {
        val seen = mutableListOf<Any?>()
        // The lambda gets a Compose KeyEvent wrapping the Android event, and its true result is
        // what node.onKeyEvent returns.
        val keyEvent = KeyHandlerKt.onKeyEvent(Modifier) { e: Any? -> seen += e; true } as KeyEventElement
        val previewKeyEvent = KeyHandlerKt.onPreviewKeyEvent(Modifier) { _: Any? -> false } as KeyEventElement
        val event = AndroidKeyEvent(AndroidKeyEvent.ACTION_DOWN, AndroidKeyEvent.KEYCODE_A)

        val node = keyEvent.create()
        assertTrue(node.onKeyEvent(event))
        assertSame(event, (seen.single() as KeyEvent).nativeKeyEvent)
        // A node made from an onKeyEvent element has no preview handler, so preview gives false.
        assertFalse(node.onPreviewKeyEvent(event))

        // After update the node runs the preview element's handlers: the key handler no longer
        // fires, so seen stays at one entry.
        previewKeyEvent.update(node)
        assertFalse(node.onKeyEvent(event))
        assertFalse(node.onPreviewKeyEvent(event))
        assertEquals(1, seen.size)
    }

    @Test
    fun fadeHighlightShowsItsColourAlongTheReverseSpec() {
        // The Compose Color's packed value, passed as a Long, is the form fade takes.
        val red = Color.Red.value.toLong()
        val fade = PlaceholderHighlightKt.fade(PlaceholderHighlight.Companion, red, null, null, 0, 2)
        val spec = fade.animationSpec()
        assertSame(PlaceholderDefaults.INSTANCE.reverseSpec, spec)
        assertEquals(RepeatMode.Reverse, spec.repeatMode)
        // Each cycle tweens for 600 ms and then plays back in reverse.
        assertEquals(600, (spec.animation as TweenSpec<*>).durationMillis)
        // Progress passes through unchanged, 0.25 giving 0.25.
        assertEquals(0.25f, fade.transformProgress(0.25f))
        // At full progress the brush is the highlight colour itself.
        assertEquals(Color.Red, (fade.animateAlpha(1f, 0L) as SolidColor).value)

        val faded = PlaceholderHighlightKt.fadeHighlightColor(red, 0f, null, 0, 2)
        // At progress 0 the same red comes out with alpha 0x4D, that is 77 of 255, about 0.3.
        assertEquals(0x4DFF0000, Color(faded.toULong()).toArgb())
    }
}
