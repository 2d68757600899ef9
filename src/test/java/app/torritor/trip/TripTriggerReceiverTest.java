/*
 * Seeds stored trip state with three time triggers, one in the past, one whose time cannot be
 * parsed and one an hour ahead, then sends BOOT_COMPLETED to the app package. The test expects
 * only the future trigger to be armed, at its exact time. Firing that alarm must post a
 * notification with the trigger's title and body, and a tap on it must open TripSheetActivity.
 * tripAlarms filters the shadow's alarms by the time-trigger action, so unrelated alarms are not
 * counted.
 */
package app.torritor.trip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TripTriggerReceiverTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void bootArmsATriggerWhoseNotificationOpensTheTripSheet() throws Exception {
        // The time is truncated to whole seconds so that the ISO string parses back to the same
        // millisecond value compared below.
        String at = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
        JSONArray triggers = new JSONArray()
                .put(new JSONObject().put("id", "past").put("at", "2020-01-01T00:00:00Z").put("title", "x").put("body", "x"))
                .put(new JSONObject().put("id", "bad").put("at", "завтра").put("title", "x").put("body", "x"))
                .put(new JSONObject().put("id", "t1").put("at", at).put("title", "Выезд").put("body", "Через час"));
        TripStore.INSTANCE.writeState(ctx, new JSONObject().put("timeTriggers", triggers).toString());
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));

        // setPackage makes the broadcast explicit to this app, so its manifest receiver gets it.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));

        UiWait.until(() -> !tripAlarms(alarms).isEmpty());
        // Exactly one alarm: both the 2020 trigger and the one with "завтра" as its time are
        // skipped.
        assertEquals(1, tripAlarms(alarms).size());
        ShadowAlarmManager.ScheduledAlarm alarm = tripAlarms(alarms).get(0);
        assertEquals(Instant.parse(at).toEpochMilli(), alarm.getTriggerAtMs());
        // Sends the alarm's PendingIntent as the system would when it fires, then idles the main
        // looper so the receiver runs and posts the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = null;
        // Every posted notification is scanned and the one titled Выезд is kept, so other
        // notifications cannot be matched.
        for (Notification posted : shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("Выезд".equals(posted.extras.getString(Notification.EXTRA_TITLE))) n = posted;
        }
        assertEquals("Через час", n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent exposes the intent inside the notification's PendingIntent, which names
        // the activity a tap would start.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(TripSheetActivity.class.getName(), tap.getComponent().getClassName());
    }

    /**
     * Keeps only alarms set with a PendingIntent whose intent has the time-trigger action; alarms
     * set with a listener have a null operation and are skipped.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> tripAlarms(ShadowAlarmManager alarms) {
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.operation != null && "app.torritor.trip.action.TIME_TRIGGER".equals(
                    shadowOf(a.operation).getSavedIntent().getAction())) {
                out.add(a);
            }
        }
        return out;
    }
}
