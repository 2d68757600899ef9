/*
 * Returns the given WindowSdkExtensions unchanged, through one shared instance that holds no
 * state.
 */
package app.compat.extension;

import androidx.window.WindowSdkExtensions;
import androidx.window.WindowSdkExtensionsDecorator;

/** Identity transform. */
public final class PassThrough implements WindowSdkExtensionsDecorator {
    public static final PassThrough INSTANCE = new PassThrough();

    @Override
    public WindowSdkExtensions decorate(WindowSdkExtensions v) {
        return v;
    }
}
