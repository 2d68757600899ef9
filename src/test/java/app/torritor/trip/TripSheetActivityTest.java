/*
 * Checks that marking a trip task done while the backend cannot be reached updates local state at
 * once, queues the action in TripOutbox, and delivers it once the backend is back and the outbox
 * is flushed. setBackend rewrites only the stored backend URL, which is how the test switches
 * between offline and online without losing the session.
 */
package app.torritor.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.agenda.text.TripOutbox;
import app.torritor.api.BackendApi;
import app.voice.VoicePrefs;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class TripSheetActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start();
        StandInAccount.pointAppAt(ctx);
        StandInAccount.signIn(ctx, "79001112233");
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    /**
     * Saves the current access token, refresh token and expiry again together with the new URL, so
     * only the address changes.
     */
    static void setBackend(Context ctx, String url) {
        VoicePrefs p = VoicePrefs.INSTANCE;
        p.saveTokens(ctx, p.getAccessToken(ctx), p.getRefreshToken(ctx), url, p.getAccessExpiryMs(ctx));
    }

    @Test
    public void aTaskDoneOfflineReachesTheBackendOnceOnline() throws Exception {
        // Creates the task on the backend and syncs it locally before going offline, so the sheet
        // has a task with a Готово button.
        BackendApi.sendBlockingTo(ctx, "/webhook/calendar/tasks", "{\"title\":\"Купить билеты\"}");
        TripStore.INSTANCE.syncState(ctx);
        String online = BackendStandIn.url();
        // Binds a free loopback port and closes it at the end of the block; the URL then points at
        // a port with no listener, so sends fail quickly.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            setBackend(ctx, "http://127.0.0.1:" + closed.getLocalPort());
        }
        TripSheetActivity sheet = Robolectric.buildActivity(TripSheetActivity.class).setup().get();

        UiWait.click(sheet, "Готово");

        assertEquals("done", TripStore.INSTANCE.loadState(ctx).getTasks().get(0).getStatus());
        // An attempts count above zero on the first outbox entry shows that the send was tried and
        // failed while offline.
        UiWait.until(() -> TripOutbox.INSTANCE.readOutbox(ctx).optJSONObject(0).optInt("attempts") > 0);
        setBackend(ctx, online);
        // Sleeping a little past that delay makes the entry due by the time flush runs.
        Thread.sleep(2_100); // the first retry delay
        TripOutbox.INSTANCE.flush(ctx);
        // Exactly one POST reached this backend: the offline attempt went to the closed port, and
        // the flush sent the action once.
        assertEquals(1, Collections.frequency(BackendStandIn.requests(), "POST /webhook/trip/action"));
        assertTrue(BackendApi.sendBlocking(ctx, "/webhook/trip/state").getBody().contains("\"status\":\"done\""));
        assertEquals("done", TripStore.INSTANCE.loadState(ctx).getTasks().get(0).getStatus());
    }
}
