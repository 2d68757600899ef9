package ui.keys

import androidx.compose.ui.input.key.KeyEvent

/** Boxes a platform key event as Compose's KeyEvent, the type the key handlers take. */
object KeyEventWrapper {
    @JvmStatic
    fun wrap(event: android.view.KeyEvent): Any = KeyEvent(event)
}
