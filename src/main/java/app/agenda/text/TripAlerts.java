package app.agenda.text;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.torritor.trip.TripSheetActivity;
import app.torritor.trip.TripState;
import app.torritor.trip.TripStore;
import app.torritor.trip.TripTriggerReceiver;

import com.android.launcher3.R;

import java.time.Instant;
import java.util.List;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Schedules a trip's time triggers as alarms delivered to {@link TripTriggerReceiver} and posts the
 * trip notifications.
 */
public final class TripAlerts {

    public static final TripAlerts INSTANCE = new TripAlerts();

    /**
     * The channel is only created when absent, so a channel already on the device keeps its old
     * name and importance under this id.
     */
    private static final String CHANNEL_ID = "trip_shturman";

    /** Arms alarms for the stored trip's future time triggers. */
    public void armTriggers(final Context context) {
        TripState state = TripStore.INSTANCE.loadState(context);
        if (state == null) {
            return;
        }
        ensureNotificationChannel(context);
        armTimeTriggers(context, state.getTimeTriggers());
    }

    public void armTimeTriggers(final Context context, final List<TimeTrigger> triggers) {
        Object systemService = context.getSystemService("alarm");
        AlarmManager alarmManager = (systemService instanceof AlarmManager) ? (AlarmManager) systemService : null;
        if (alarmManager == null) {
            return;
        }
        // Taken once per call. Triggers at or before this instant are skipped, not fired late.
        long nowMs = System.currentTimeMillis();
        for (TimeTrigger trigger : triggers) {
            // Instant.parse throws on an unparsable string — a failed result turns into null so a
            // single malformed trigger time is skipped rather than aborting alarm arming for the
            // whole trip. Already-past triggers are skipped as well.
            Long epochMilli;
            try {
                epochMilli = Instant.parse(trigger.getTime()).toEpochMilli();
            } catch (Throwable e) {
                epochMilli = null;
            }
            if (epochMilli == null) {
                continue;
            }
            long fireAt = epochMilli.longValue();
            if (fireAt <= nowMs) {
                continue;
            }
            PendingIntent intent = buildTimeTriggerIntent(context, trigger);
            // Without exact-alarm permission fall back to an inexact alarm that may still fire while
            // idle. Any failure is logged instead of thrown.
            try {
                if (canScheduleExactAlarms(alarmManager)) {
                    // RTC_WAKEUP: fireAt is wall-clock epoch time and the alarm wakes
                    // the device.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, intent);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, intent);
                }
            } catch (Throwable error) {
                Log.d("TripTriggers", "failed to arm time trigger " + trigger.getId(), error);
            }
        }
    }

    public PendingIntent buildTimeTriggerIntent(final Context context, final TimeTrigger trigger) {
        Intent intent = new Intent(context, TripTriggerReceiver.class);
        intent.setAction("app.torritor.trip.action.TIME_TRIGGER");
        intent.putExtra("triggerId", trigger.getId());
        intent.putExtra("title", trigger.getTitle());
        intent.putExtra("body", trigger.getBody());
        // Request code in 9200..1,009,199, from the non-negative hash. For example, hash -5
        // becomes 2147483643, mod 1,000,000 gives 483643, and adding 9200 gives 492843. The same
        // id yields the same PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras, so
        // re-arming replaces the alarm instead of adding one.
        int code = ((trigger.getId().hashCode() & 0x7fffffff) % 1000000) + 9200;
        return PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public boolean canScheduleExactAlarms(final AlarmManager alarmManager) {
        // Before API 31, exact alarms need no grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();
    }

    /** Posts an immediate trip notification whose id is derived from the trigger id. */
    public void showTripNotification(final Context context, final String triggerId, final String title, final String body) {
        // Ids fall in 8,000,000..8,999,999. The same trigger id always reuses its notification,
        // replacing the earlier one.
        int code = ((triggerId.hashCode() & 0x7fffffff) % 1000000) + 8000000;
        showNotification(context, code, title, body);
    }

    public void showNotification(final Context context, final int notificationId, final String title, final String body) {
        ensureNotificationChannel(context);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
        // non-activity context.
        Intent openApp = new Intent(context, TripSheetActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the notification id as request code gives each notification its own tap intent.
        PendingIntent tap = PendingIntent.getActivity(context, notificationId, openApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_qsb_veldetra)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        // A failure to post the notification is swallowed.
        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification);
        } catch (Throwable e) {
            // ignored
        }
    }

    public void ensureNotificationChannel(final Context context) {
        Object systemService = context.getSystemService("notification");
        NotificationManager manager = (systemService instanceof NotificationManager) ? (NotificationManager) systemService : null;
        if (manager == null) {
            return;
        }
        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.trip_notification_channel), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.trip_notification_channel_desc));
        manager.createNotificationChannel(channel);
    }
}
