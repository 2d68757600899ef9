/*
 * Drives the quick-ask sheet end to end against BackendStandIn, with every request going over the
 * app's own network path. Three cases are covered: a clarifying exchange that ends in a toast and
 * exactly two quick-add posts, a question that is handed to CleanAskSheetActivity with a prefill
 * extra, and a revoked session that ends in the sign-in hint toast. Each test waits with
 * UiWait.until, because replies are applied on the main looper after background work.
 */
package app.torritor.qsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import app.torritor.ask.CleanAskSheetActivity;
import app.torritor.trip.UiWait;
import com.android.launcher3.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class VeldetraQuickAskActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private VeldetraQuickAskActivity sheet;
    private EditText input;

    @Before
    public void setUp() throws Exception {
        // The order is fixed: the backend starts, then the account is pointed at it and signed in,
        // and the activity is built last, so its first send already has a session.
        BackendStandIn.start();
        StandInAccount.pointAppAt(ctx);
        StandInAccount.signIn(ctx, "79001112233");
        sheet = Robolectric.buildActivity(VeldetraQuickAskActivity.class).setup().get();
        input = sheet.findViewById(R.id.quick_ask_input);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    /**
     * Types the text and taps send the way a user would, then returns at once; callers wait for
     * the outcome themselves.
     */
    private void send(String text) {
        input.setText(text);
        sheet.findViewById(R.id.quick_ask_send).performClick();
    }

    @Test
    public void aClarifyingQuestionIsAnsweredThenTheItemIsCreated() throws Exception {
        send("Купить билеты");
        // A second tap while the first request runs sends nothing.
        sheet.findViewById(R.id.quick_ask_send).performClick();
        // The hint switching to the follow-up question is the only sign that the first reply has
        // arrived; the answer is then typed into the same input.
        UiWait.until(() -> "Во сколько?".equals(String.valueOf(input.getHint())));
        send("когда-нибудь");
        UiWait.until(sheet::isFinishing);
        assertEquals("✓ Добавил: Купить билеты · без срока", ShadowToast.getTextOfLatestToast());
        // The count is two: one post for the first text and one for the answer, so the extra tap
        // above added no request.
        assertEquals(2, BackendStandIn.requests().stream().filter(r -> r.endsWith("/webhook/calendar/quick-add")).count());
    }

    @Test
    public void aQuestionGoesToTheAskSheet() throws Exception {
        send("Что у меня завтра?");
        UiWait.until(sheet::isFinishing);
        Intent next = shadowOf(sheet).getNextStartedActivity();
        assertEquals(CleanAskSheetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Что у меня завтра?", next.getStringExtra("prefill"));
    }

    @Test
    public void withoutASessionTheSignInTextIsShown() throws Exception {
        // Sessions are revoked after sign-in, so the app still holds a session when the send is
        // made; only the toast's ending is compared because other text may come before the hint.
        BackendStandIn.revokeSessions();
        send("Встреча в 10:00");
        UiWait.until(sheet::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(ctx.getString(R.string.account_sign_in_hint)));
    }
}
