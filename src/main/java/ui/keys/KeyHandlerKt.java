/*
 * Modifier extensions that append a KeyEventElement with only one callback set and null for the
 * other, so a single call handles either normal or preview key events.
 */
package ui.keys;

import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function1;

public abstract class KeyHandlerKt {
    public static final Modifier onKeyEvent(Modifier modifier, Function1 onKeyEvent) {
        return modifier.then(new KeyEventElement(onKeyEvent, null));
    }

    public static final Modifier onPreviewKeyEvent(Modifier modifier, Function1 onPreviewKeyEvent) {
        return modifier.then(new KeyEventElement(null, onPreviewKeyEvent));
    }
}
