/*
 * Drives the first-contact chat through one sent message and the next button, then checks that the
 * activity finishes and hands over to onboarding. findInput reaches the text field by its position
 * in the layout, not by id. The request count at the end covers every first-contact post made
 * during the chat.
 */
package app.torritor.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import app.torritor.trip.UiWait;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class FirstContactActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void aShortChatEndsInOnboarding() throws Exception {
        BackendStandIn.start();
        try {
            StandInAccount.pointAppAt(ctx);
            FirstContactActivity chat = Robolectric.buildActivity(FirstContactActivity.class).setup().get();
            EditText input = findInput(chat);
            input.setText("Меня зовут Аня");
            // The reply echoes the sent message, which the wait looks for.
            UiWait.click(chat, "Отправить");
            UiWait.until(() -> UiWait.find(chat, "Понял: «Меня зовут Аня»") != null);

            UiWait.click(chat, "Дальше");
            // Finishing is awaited before the started intent is read, since the handover to
            // onboarding comes with it.
            UiWait.until(chat::isFinishing);
            Intent next = shadowOf(chat).getNextStartedActivity();
            // The onboarding class is compared as a string against the component of the started
            // intent.
            assertEquals("io.veldetra.app.OnboardingActivity", next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("fromFirstContact", false));
            // Two first-contact posts in all are expected across the whole chat.
            assertEquals(2, Collections.frequency(BackendStandIn.requests(), "POST /webhook/first-contact"));
        } finally {
            BackendStandIn.stop();
        }
    }

    private static EditText findInput(FirstContactActivity chat) {
        ViewGroup content = chat.findViewById(android.R.id.content);
        // The input must be the second child of the first content child; any change to that layout
        // breaks this cast.
        return (EditText) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }
}
