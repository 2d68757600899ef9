/*
 * Compose modifier node that passes each key event to one of two stored callbacks. The event is
 * wrapped with KeyEventWrapper.wrap first, and the callback's result is unboxed as a Boolean. When
 * a callback is null, the method returns false and does not consume the event. The setters swap
 * callbacks on the existing node without recreating it.
 */
package ui.keys;

import android.view.KeyEvent;

import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function1;

public final class KeyEventNode extends Modifier.Node implements KeyEventHandler {
    public Function1 keyHandler;
    public Function1 previewKeyHandler;

    public KeyEventNode(Function1 onKeyEvent, Function1 onPreviewKeyEvent) {
        this.keyHandler = onKeyEvent;
        this.previewKeyHandler = onPreviewKeyEvent;
    }

    public final void setKeyHandler(Function1 handler) {
        this.keyHandler = handler;
    }

    public final void setPreviewKeyHandler(Function1 handler) {
        this.previewKeyHandler = handler;
    }

    @Override // ui.keys.KeyEventHandler
    public boolean onKeyEvent(KeyEvent event) {
        // The field is read once so the null check and the call use the same handler even if a
        // setter runs in between.
        Function1 handler = this.keyHandler;
        if (handler != null) {
            // The callback must return a non-null Boolean; any other result fails the cast or the
            // unboxing.
            return ((Boolean) handler.invoke(KeyEventWrapper.wrap(event))).booleanValue();
        }
        return false;
    }

    @Override // ui.keys.KeyEventHandler
    public boolean onPreviewKeyEvent(KeyEvent event) {
        Function1 handler = this.previewKeyHandler;
        if (handler != null) {
            return ((Boolean) handler.invoke(KeyEventWrapper.wrap(event))).booleanValue();
        }
        return false;
    }
}
