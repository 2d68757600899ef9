package theme;

import android.content.Context;

import scheme.ColorContext;

/** Something the theme builds for a colour context and variant. */
public interface Token<T> {
    T createDrawable(Context context, ColorContext colorContext, int variant);
}
