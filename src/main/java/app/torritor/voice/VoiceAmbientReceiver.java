/*
 * Starts the ambient voice service when power is connected or the device boots, and stops it when
 * power is disconnected. Other actions and a null intent or action are ignored, and every start or
 * stop failure is discarded.
 */
package app.torritor.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class VoiceAmbientReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        final Context applicationContext = context.getApplicationContext();
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }
        switch (action) {
            case "android.intent.action.ACTION_POWER_CONNECTED":
                try {
                    VoiceAmbientService.Companion.start(applicationContext);
                } catch (Throwable ignored) {
                    // Discarded, as the comment above says.
                }
                return;
            case "android.intent.action.ACTION_POWER_DISCONNECTED":
                try {
                    VoiceAmbientService.Companion.stop(applicationContext);
                } catch (Throwable ignored) {
                    // Discarded, as the comment above says.
                }
                return;
            // Boot uses the same start path as power connection, so the service starts after a
            // reboot whatever the charging state.
            case "android.intent.action.BOOT_COMPLETED":
                try {
                    VoiceAmbientService.Companion.start(applicationContext);
                } catch (Throwable ignored) {
                    // Discarded, as the comment above says.
                }
                return;
            default:
                return;
        }
    }
}
