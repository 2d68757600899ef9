/*
 * Serves as a launchable shortcut that opens the preference activity on the smartspace screen and
 * finishes at once, so only the preference screen remains.
 */
package app.torritor.smartspace;

import android.os.Bundle;

import activity.BaseActivity;

import app.torritor.ui.preferences.PreferenceActivity;

import route.SmartspaceScreen;

public final class SmartspacePreferencesShortcut extends BaseActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        startActivity(PreferenceActivity.Companion.createIntent(this, SmartspaceScreen.INSTANCE));
        finish();
    }
}
