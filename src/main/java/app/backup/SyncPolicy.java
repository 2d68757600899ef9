package app.backup;

import android.content.Context;

/** When background profile sync may run: the backup is only taken while the device charges. */
public final class SyncPolicy {

    private SyncPolicy() {}

    public static boolean isAllowed(Context context) {
        return PowerStatus.isCharging(context);
    }
}
