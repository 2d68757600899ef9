package app.backup;

import android.content.Context;

import app.torritor.api.AccountState;

/** Whether conversations are pulled into the local mind: only with a backend session to pull from. */
public final class MindSync {

    private MindSync() {}

    public static boolean isEnabled(Context context) {
        return AccountState.isSignedIn(context);
    }
}
