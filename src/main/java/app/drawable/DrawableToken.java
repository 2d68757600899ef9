/*
 * Narrows the generic Token contract to tokens that yield a Drawable.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import theme.Token;

public interface DrawableToken extends Token<Drawable> {
}
