/*
 * Handles trip broadcasts: a time trigger shows a notification built from the intent extras, boot
 * re-arms triggers and the glance refresh schedule, and a refresh action redraws the glance
 * notification. Boot and refresh work runs on a new thread under goAsync, and each helper must
 * call finish on the pending result when it is done. Failures in the alert and glance calls are
 * swallowed, so one failing step does not block the rest.
 */
package app.torritor.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.agenda.text.TripAlerts;
import app.torritor.lockscreen.LockWakeService;
import app.glance.notify.GlanceTripNotifier;

public final class TripTriggerReceiver extends BroadcastReceiver {
    /**
     * Runs off the main thread after boot. Arming triggers, scheduling refreshes and the immediate
     * refresh are guarded separately, so a failure in one still lets the later ones run and finish
     * is still reached.
     */
    public static void handleBoot(TripTriggerReceiver receiver, BroadcastReceiver.PendingResult result, Context context) {
        try {
            context.getClass();
            TripAlerts.INSTANCE.armTriggers(context);
        } catch (Throwable th) {
            // dropped
        }
        try {
            GlanceTripNotifier.INSTANCE.scheduleRefresh(context);
        } catch (Throwable th2) {
            // dropped
        }
        try {
            GlanceTripNotifier.INSTANCE.refresh(context, true);
        } catch (Throwable th3) {
            // dropped
        }
        result.finish();
    }

    /**
     * A single forced refresh follows the same pattern: the pending result is finished even when
     * the refresh throws.
     */
    public static void refreshGlance(TripTriggerReceiver receiver, BroadcastReceiver.PendingResult result, Context context) {
        try {
            context.getClass();
            GlanceTripNotifier.INSTANCE.refresh(context, true);
        } catch (Throwable th) {
            // dropped
        }
        result.finish();
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        context.getClass();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                final Context applicationContext = context.getApplicationContext();
                switch (action) {
                    // Missing extras become empty strings, so the notification call receives no
                    // nulls.
                    case "app.torritor.trip.action.TIME_TRIGGER": {
                        String triggerId = intent.getStringExtra("triggerId");
                        if (triggerId == null) {
                            triggerId = "";
                        }
                        String title = intent.getStringExtra("title");
                        if (title == null) {
                            title = "";
                        }
                        String body = intent.getStringExtra("body");
                        if (body == null) {
                            body = "";
                        }
                        try {
                            TripAlerts.INSTANCE.showTripNotification(applicationContext, triggerId, title, body);
                        } catch (Throwable th) {
                            // dropped
                        }
                        break;
                    }
                    case "android.intent.action.BOOT_COMPLETED": {
                        // goAsync keeps the broadcast alive after onReceive returns, until
                        // handleBoot calls finish on the worker thread.
                        final BroadcastReceiver.PendingResult pendingResult = goAsync();
                        new Thread(() -> handleBoot(this, pendingResult, applicationContext)).start();
                        try {
                            // The lock wake service starts on the main thread right away and does
                            // not wait for the background boot work.
                            LockWakeService.Companion.start(applicationContext);
                        } catch (Throwable th2) {
                            // dropped
                        }
                        break;
                    }
                    case "app.torritor.glance.action.REFRESH": {
                        final BroadcastReceiver.PendingResult pendingResult = goAsync();
                        new Thread(() -> refreshGlance(this, pendingResult, applicationContext)).start();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
