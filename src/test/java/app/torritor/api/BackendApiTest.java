/*
 * Exercises BackendApi's handling of expired and revoked sessions against BackendStandIn, which
 * records each request it serves. Each test starts that server, points the app at it and signs in
 * before calling BackendApi. Teardown resets TokenManager before stopping the server, so a refused
 * refresh in one test does not hold back refresh in the next.
 */
package app.torritor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import app.voice.TokenManager;
import app.voice.VoicePrefs;
import app.webhook.PanelCache;
import java.util.Collections;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        BackendStandIn.start();
        StandInAccount.pointAppAt(ctx);
        StandInAccount.signIn(ctx, "79001112233");
    }

    @After
    public void tearDown() throws Exception {
        // A null stale token resets TokenManager's 30 s back-off after a refused refresh.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> TokenManager.INSTANCE.loadAuth(ctx, null, cont));
        BackendStandIn.stop();
    }

    @Test
    public void a401IsAnsweredByOneRefreshAndOneRetry() {
        String oldAccess = VoicePrefs.INSTANCE.getAccessToken(ctx);
        BackendStandIn.expireAccessTokens();

        // The first POST meets the expired token and gets 401; BackendApi refreshes once and
        // resends, so the server sees the refresh once and the note twice.
        BackendApi.ApiResponse r = BackendApi.sendBlockingTo(ctx, "/webhook/notes", "{\"text\":\"Купить хлеб\"}");

        assertTrue(r.isSuccess());
        assertEquals(ResponseOutcomes.Outcome.OK, r.getOutcome());
        assertNotEquals(oldAccess, VoicePrefs.INSTANCE.getAccessToken(ctx));
        assertEquals(1, Collections.frequency(BackendStandIn.requests(), "POST /webhook/auth/refresh"));
        assertEquals(2, Collections.frequency(BackendStandIn.requests(), "POST /webhook/notes"));
        // A send to the same path with no body then returns the stored note, showing that the
        // retried POST took effect.
        assertTrue(BackendApi.sendBlocking(ctx, "/webhook/notes").getBody().contains("Купить хлеб"));
        assertTrue(AccountState.isSignedIn(ctx));
    }

    @Test
    public void aRefusedRefreshEndsTheSession() {
        BackendStandIn.revokeSessions();

        // With sessions revoked the refresh itself is refused, so the call ends with code 401.
        BackendApi.ApiResponse r = BackendApi.sendBlocking(ctx, "/webhook/trip/state");

        assertEquals(401, r.getCode());
        // outcomeOf maps that 401 to NO_SESSION, and the sign-out reaches both AccountState and
        // PanelCache.
        assertEquals(ResponseOutcomes.Outcome.NO_SESSION, BackendApi.outcomeOf(r));
        assertFalse(AccountState.isSignedIn(ctx));
        assertTrue(PanelCache.INSTANCE.isSignedOut(ctx));
    }
}
