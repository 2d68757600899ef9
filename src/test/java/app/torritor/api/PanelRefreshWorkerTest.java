/*
 * Runs PanelRefreshWorker's doWork directly and checks what it writes into PanelCache and how its
 * Result reflects whether the backend can be reached. Data is first seeded through BackendApi
 * calls. The worker then fetches it from the backend and stores panel state and notes in
 * PanelCache. Setup only starts the server and points the app at it, so each test signs in on its
 * own.
 */
package app.torritor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;
import app.webhook.PanelCache;
import app.webhook.PanelState;
import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class PanelRefreshWorkerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start();
        StandInAccount.pointAppAt(ctx);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    private ListenableWorker.Result run() {
        // TestWorkerBuilder makes the worker, and doWork is called on the test thread, so the
        // Result comes back directly.
        return TestWorkerBuilder.from(ctx, PanelRefreshWorker.class, Executors.newSingleThreadExecutor())
                .build().doWork();
    }

    @Test
    public void fillsThePanelCacheFromTheBackend() throws Exception {
        StandInAccount.signIn(ctx, "79005556677");
        // Tomorrow at 10:30 as ISO local date-time, cut to 16 characters to drop the seconds,
        // giving the form yyyy-MM-ddTHH:mm.
        String at = LocalDateTime.now().plusDays(1).withHour(10).withMinute(30).toString().substring(0, 16);
        BackendApi.sendBlockingTo(ctx, "/webhook/calendar/events", "{\"title\":\"Стоматолог\",\"datetime\":\"" + at + "\"}");
        BackendApi.sendBlockingTo(ctx, "/webhook/notes", "{\"text\":\"Взять паспорт\"}");

        assertEquals(ListenableWorker.Result.success(), run());

        PanelState state = PanelCache.INSTANCE.loadState(ctx);
        // The assistant name, the day mode and a context line naming the seeded event all come
        // from the backend's answer.
        assertEquals("Роман", state.assistantName);
        assertTrue(state.contextLine, state.contextLine.contains("Стоматолог"));
        assertEquals("day", state.mode);
        assertTrue(state.loggedIn);
        assertTrue(PanelCache.INSTANCE.prefs(ctx).getString("notes", "").contains("Взять паспорт"));
    }

    @Test
    public void transportFailureRetriesAndNoSessionSignsOut() throws Exception {
        StandInAccount.signIn(ctx, "79005556677");
        // With the server stopped the request fails at transport level, which yields retry and
        // leaves the account signed in.
        BackendStandIn.stop();
        assertEquals(ListenableWorker.Result.retry(), run());
        assertTrue(AccountState.isSignedIn(ctx));

        BackendStandIn.start();
        StandInAccount.pointAppAt(ctx);
        // After the restart the earlier session is no longer accepted, so the run still succeeds
        // but marks the panel signed out and not logged in.
        assertEquals(ListenableWorker.Result.success(), run());
        assertTrue(PanelCache.INSTANCE.isSignedOut(ctx));
        assertFalse(PanelCache.INSTANCE.loadState(ctx).loggedIn);
    }
}
