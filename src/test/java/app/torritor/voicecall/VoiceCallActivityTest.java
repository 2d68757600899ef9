/*
 * Starts BackendStandIn, points the app at it, and binds the call screen to a VoiceCallService
 * built by the test. The first test seeds two situation nodes in the memory database, one with a
 * corrected assertion. It opens the call screen, checks that the start request's device text
 * includes both situations, then mutes and hangs up. The second test stops the backend, so the
 * start fails and the screen shows an error toast and finishes. waitFor idles the main looper
 * between checks, so posted state changes reach the service and the activity.
 */
package app.torritor.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.changelog.Assertions;
import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;

import com.android.launcher3.R;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallActivityTest {
    private Application app;
    private VoiceCallService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BackendStandIn.start();
        StandInAccount.pointAppAt(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric runs no bound service by itself: the screen gets this one's binder.
        service = Robolectric.buildService(VoiceCallService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VoiceCallService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void callConnectsWithTheProfileMutesAndHangsUp() throws Exception {
        StandInAccount.signIn(app, "79123456789");
        // The schema is migrated before any insert, and the database is closed before the call
        // screen starts and reads from it.
        Database db = SqliteDatabase.open(app);
        SchemaMigrator.migrate(db);
        long now = System.currentTimeMillis();
        // Both situations are inserted with confidence 0.8, and with lastVerified and the insert
        // time set to now.
        NodeStore.insert(db, NodeStore.newBuilder("situation", "Готовится к горному походу").withConfidence(0.8).withLastVerified(now).build(), now);
        // A corrected situation carries no verification date.
        long job = NodeStore.insert(db, NodeStore.newBuilder("situation", "Ищет работу").withConfidence(0.8).withLastVerified(now).build(), now);
        // The assertion is attached to the second node; only the asserted wording contains "работу
        // в Казани", which the device text is later required to include.
        Assertions.insertAssertion(db, job, "Ищет работу в Казани", now);
        db.close();

        ActivityController<VoiceCallActivity> call = Robolectric.buildActivity(VoiceCallActivity.class).setup();
        // ACTIVE is reached only after the start request has been answered, so the body read next
        // is the one this call sent.
        waitFor(() -> service.currentState() == VoiceCallService.CallState.ACTIVE);
        // The device field of that start body must mention both the hiking and the Kazan job
        // situations.
        JSONObject origin = new JSONObject(BackendStandIn.lastBody("/webhook/voice-call/start"));
        assertTrue(origin.toString(), origin.getString("device").contains("горному походу"));
        assertTrue(origin.toString(), origin.getString("device").contains("работу в Казани"));

        // Buttons are found through their label text, because the round button itself has no text.
        View mic = buttonLabelled(call.get(), R.string.voice_i18n_call_mic);
        mic.performClick();
        // After mute, the round button's fill switches to this colour, read as the
        // GradientDrawable's default colour.
        assertEquals(0x22E5484D, ((GradientDrawable) mic.getBackground()).getColor().getDefaultColor());
        // Muting leaves the call running.
        assertTrue(service.isInCall());

        buttonLabelled(call.get(), R.string.voice_i18n_call_hangup).performClick();
        // The main looper is idled so the work that hang-up posts runs before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VoiceCallService.CallState.ENDED, service.currentState());
        assertFalse(service.isInCall());
        assertTrue(call.get().isFinishing());
    }

    @Test
    public void aRefusedStartShowsTheErrorAndCloses() throws Exception {
        StandInAccount.signIn(app, "79123456789");
        // The backend is stopped after sign-in, so the app still has a session but its start
        // request fails.
        BackendStandIn.stop();
        ActivityController<VoiceCallActivity> call = Robolectric.buildActivity(VoiceCallActivity.class).setup();
        waitFor(() -> call.get().isFinishing());
        assertEquals(call.get().getString(R.string.voice_i18n_call_start_failed), ShadowToast.getTextOfLatestToast());
    }

    /** The round button above the given label. */
    private static View buttonLabelled(VoiceCallActivity a, int label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return ((ViewGroup) found.get(0).getParent()).getChildAt(0);
    }

    /**
     * The condition is checked before each idle, and 15 s after the start the wait fails with
     * "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
