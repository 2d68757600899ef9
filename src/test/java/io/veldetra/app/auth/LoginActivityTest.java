/*
 * Tests the SMS sign-in screen against BackendStandIn, which each test starts and points the app
 * at. The first test requests a code, sends a wrong code and then the right one, and expects
 * tokens, the backend URL and two scheduled unique works only after the right code. The second
 * expects a malformed phone to be refused before any request, and an immediate resend to be
 * answered with a rate-limit message while the screen stays on the code step. Helpers type into
 * fields, press buttons by label and poll while idling the main looper.
 */
package io.veldetra.app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import org.robolectric.RuntimeEnvironment;
import androidx.work.WorkManager;
import app.torritor.api.AccountState;
import app.voice.VoicePrefs;
import com.android.launcher3.R;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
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

    @Test
    public void signsInWithTheSmsCodeAndSchedulesThePanelRefresh() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The backend records this code under "79123456789", so the leading 8 is replaced by 7 and
        // the spaces, brackets and dashes are dropped.
        type(a, "8 (912) 345-67-89");
        click(a, R.string.login_get_code);
        waitFor(a, () -> a.step == LoginActivity.Step.CODE);
        String code = BackendStandIn.lastSmsCode("79123456789");
        assertNotNull(code);

        // The wrong code is always different from the real one: 111111 when the real code happens
        // to be 000000, otherwise 000000.
        type(a, code.equals("000000") ? "111111" : "000000");
        click(a, R.string.login_sign_in);
        // The request finishes off the main thread, so the message is read only once busy is
        // cleared.
        waitFor(a, () -> !a.busy);
        assertEquals(a.getString(R.string.login_err_wrong_code), a.message);
        // A wrong code must not leave an access token stored.
        assertNull(VoicePrefs.INSTANCE.getAccessToken(ctx));

        type(a, code);
        click(a, R.string.login_sign_in);
        // A successful sign-in moves the screen on to the invite step.
        waitFor(a, () -> a.step == LoginActivity.Step.INVITE);
        assertTrue(AccountState.isSignedIn(ctx));
        assertTrue(VoicePrefs.INSTANCE.getAccessExpiryMs(ctx) > System.currentTimeMillis());
        assertEquals(BackendStandIn.url(), VoicePrefs.INSTANCE.getBackendUrl(ctx));
        // Exactly one work entry under each unique name shows it was scheduled once.
        assertEquals(1, WorkManager.getInstance(ctx)
                .getWorkInfosForUniqueWork("veldetra-panel-refresh").get().size());
        assertEquals(1, WorkManager.getInstance(ctx)
                .getWorkInfosForUniqueWork("veldetra-cascade").get().size());

        // The invite step can be skipped, which closes the screen.
        click(a, R.string.login_skip);
        assertTrue(a.isFinishing());
    }

    @Test
    public void badPhoneAndRateLimitAreShown() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, "12-34");
        click(a, R.string.login_get_code);
        // "12-34" is refused on the device, so no request reaches the backend.
        assertEquals(a.getString(R.string.login_err_phone), a.message);
        assertTrue(BackendStandIn.requests().isEmpty());

        type(a, "+7 912 345 67 89");
        click(a, R.string.login_get_code);
        waitFor(a, () -> a.step == LoginActivity.Step.CODE);
        // A resend right after the first code is expected to hit the backend's rate limit.
        click(a, R.string.login_resend);
        waitFor(a, () -> !a.busy);
        boolean waitShown = false;
        // The wait length is not fixed, so any message formatted for 1 to 30 seconds is accepted.
        for (int s = 1; s <= 30; s++) waitShown |= a.message.equals(a.getString(R.string.login_err_rate_n, s));
        assertTrue(a.message, waitShown);
        assertEquals(LoginActivity.Step.CODE, a.step);
    }

    /**
     * Writes the same text into every direct-child EditText of the container.
     */
    private static void type(LoginActivity a, String text) {
        for (int i = 0; i < a.container.getChildCount(); i++) {
            View v = a.container.getChildAt(i);
            if (v instanceof EditText) ((EditText) v).setText(text);
        }
    }

    private static void click(LoginActivity a, int label) {
        for (int i = 0; i < a.container.getChildCount(); i++) {
            View v = a.container.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(a.getString(label))) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + a.getString(label));
    }

    /**
     * Idles the main looper, then checks the condition, and sleeps 20 ms between rounds until 10
     * seconds of wall-clock time have passed. On timeout the AssertionError includes the screen's
     * current message, and an interrupt also ends the wait with an AssertionError.
     */
    private static void waitFor(LoginActivity a, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + a.message);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
