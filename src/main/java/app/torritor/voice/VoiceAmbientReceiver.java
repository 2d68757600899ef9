package app.torritor.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

/**
 * Starts the ambient voice service on power connect and boot, stops it on disconnect.
 */
public final class VoiceAmbientReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        context.getClass();
        // The application context is passed on so the service is not tied to the receiver's
        // context.
        final Context applicationContext = context.getApplicationContext();
        // A null intent or a null action is a no-op.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }
        switch (action) {
            case "android.intent.action.ACTION_POWER_CONNECTED":
                // Failures are caught and discarded so the receiver never throws.
                try {
                    Result.Companion companion = Result.Companion;
                    VoiceAmbientService.Companion service = VoiceAmbientService.Companion;
                    service.start(applicationContext);
                    Result.b(Unit.INSTANCE);
                } catch (Throwable th) {
                    Result.Companion companion = Result.Companion;
                    Result.b(ResultKt.createFailure(th));
                }
                return;
            case "android.intent.action.ACTION_POWER_DISCONNECTED":
                try {
                    Result.Companion companion = Result.Companion;
                    VoiceAmbientService.Companion service = VoiceAmbientService.Companion;
                    service.stop(applicationContext);
                    Result.b(Unit.INSTANCE);
                } catch (Throwable th2) {
                    Result.Companion companion = Result.Companion;
                    Result.b(ResultKt.createFailure(th2));
                }
                return;
            // Boot starts the service without checking here whether power is connected.
            case "android.intent.action.BOOT_COMPLETED":
                try {
                    Result.Companion companion = Result.Companion;
                    VoiceAmbientService.Companion service = VoiceAmbientService.Companion;
                    service.start(applicationContext);
                    Result.b(Unit.INSTANCE);
                } catch (Throwable th3) {
                    Result.Companion companion = Result.Companion;
                    Result.b(ResultKt.createFailure(th3));
                }
                return;
            default:
                return;
        }
    }
}
