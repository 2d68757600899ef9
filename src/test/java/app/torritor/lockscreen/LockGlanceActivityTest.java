/*
 * Builds the lock-screen glance over a signed-in account with trip state, weather and an SMS
 * inbox, then checks what it shows and that swiping a message marks it read. A second test checks
 * that LockWakeService starts the glance on screen-on only while the keyguard is locked. Setup
 * starts the backend and weather servers, registers the SMS content provider and grants the read
 * and location permissions. Teardown stops both servers and restores the default time zone that
 * the first test changes.
 */
package app.torritor.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.glance.notify.GlanceTripNotifier;
import app.sms.SmsCache;
import app.sms.SmsMessage;
import app.torritor.api.BackendApi;
import app.torritor.trip.TripStore;
import app.torritor.trip.UiWait;
import com.android.launcher3.R;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.BackendStandIn;
import standin.SmsStoreStandIn;
import standin.StandInAccount;
import standin.WeatherStandIn;

/** J22: the lock-screen glance over the trip state, the weather and the SMS inbox. */
@RunWith(RobolectricTestRunner.class)
public class LockGlanceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the instance is built, before any test changes it, so teardown can put it
     * back.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start();
        StandInAccount.pointAppAt(app);
        StandInAccount.signIn(app, "79004445566");
        WeatherStandIn.start();
        Robolectric.setupContentProvider(SmsStoreStandIn.class, "sms");
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        WeatherStandIn.stop();
        BackendStandIn.stop();
        TimeZone.setDefault(deviceZone);
    }

    private static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        float y = 10f, x = 600f;
        // Down at x 600, a move to 300 and up at 10, all at y 10 within 100 ms, give the row a
        // fast leftward swipe.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 300f, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 590f, y, 0));
    }

    @Test
    public void showsEventWeatherAndMessage_swipeMarksRead() throws Exception {
        // The clock is checked against New York time below, so the glance's clock follows the
        // default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Two minutes ahead, written as ISO with an explicit offset and whole seconds, so the
        // event is upcoming whatever zone reads it.
        String at = ZonedDateTime.now(ZoneId.of("Asia/Yekaterinburg")).plusMinutes(2)
                .truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        BackendApi.sendBlockingTo(app, "/webhook/calendar/events", "{\"title\":\"Стоматолог\",\"datetime\":\"" + at + "\"}");
        // syncState pulls the new event into TripStore before the notifier refresh reads it.
        TripStore.INSTANCE.syncState(app);
        WeatherStandIn.put("Екатеринбург", 56.84, 60.61, -12.4, 71);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(56.83);
        here.setLongitude(60.6);
        here.setTime(System.currentTimeMillis());
        // The location lies close to the coordinates given to WeatherStandIn.put, and the expected
        // weather line names that entry's city.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        GlanceTripNotifier.INSTANCE.refresh(app, true);
        long now = System.currentTimeMillis();
        app.getContentResolver().insert(android.provider.Telephony.Sms.Inbox.CONTENT_URI, sms("Мама", "Купи хлеба по дороге домой", now - 60_000));

        // Reading the time both before and after the build allows a minute boundary to pass while
        // the activity starts.
        String before = ZonedDateTime.now(ZoneId.of("America/New_York")).format(DateTimeFormatter.ofPattern("HH:mm"));
        LockGlanceActivity glance = Robolectric.buildActivity(LockGlanceActivity.class).setup().get();
        String after = ZonedDateTime.now(ZoneId.of("America/New_York")).format(DateTimeFormatter.ofPattern("HH:mm"));
        String clock = ((TextView) glance.findViewById(R.id.lock_clock)).getText().toString();
        assertTrue(clock, clock.equals(before) || clock.equals(after));
        LinearLayout imp = glance.findViewById(R.id.lock_imp_rows);
        UiWait.until(() -> UiWait.find(glance, "Купи хлеба") != null && UiWait.find(glance, "Стоматолог") != null);
        // The temperature -12.4 shows rounded to 12 with a Unicode minus sign, followed by the
        // condition and the city.
        assertEquals("🌨  \u221212° · Снег · Екатеринбург",
                ((TextView) glance.findViewById(R.id.lock_weather)).getText().toString());

        // Swiping the first important row left removes the message and leaves the empty-inbox
        // text.
        swipeLeft(imp.getChildAt(0));
        UiWait.until(() -> UiWait.find(glance, "Купи хлеба") == null
                && UiWait.find(glance, glance.getString(R.string.misc_lock_inbox_empty)) != null);
        // The swipe writes the read flag back to the SMS store, as a fresh scan of the inbox
        // shows.
        SmsMessage m = SmsCache.scanInbox(app).get(0);
        assertTrue(m.read);
    }

    private static android.content.ContentValues sms(String address, String body, long date) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        // read 0 inserts the message as unread.
        v.put("read", 0);
        return v;
    }

    @Test
    public void screenOnOverTheKeyguardStartsTheGlance() {
        // The service is created and started before any broadcast, since it is what reacts to
        // screen-on.
        Robolectric.buildService(LockWakeService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling the main looper delivers the broadcast before anything is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With the keyguard not locked, no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LockGlanceActivity.class.getName(), started.getComponent().getClassName());
    }
}
