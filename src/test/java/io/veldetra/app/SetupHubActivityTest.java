/*
 * Tests the setup hub's four numbered cards. On first show each card is marked "•"; the test then
 * makes each condition true outside the screen: an account sign-in, notification-listener access
 * in secure settings, a model file and a saved backup passphrase. After a pause and resume every
 * card must show "✓". Card buttons must start the backup setup and trust surface screens, and
 * calendar connect must eventually show its connected text.
 */
package io.veldetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.backup.BackupKeys;
import app.torritor.notifications.VeldetraNotificationListener;
import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class SetupHubActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { BackendStandIn.start(); }

    @After public void tearDown() { BackendStandIn.stop(); }

    /**
     * Casts every direct child to TextView, so the container is expected to hold only text views
     * and buttons.
     */
    private static String texts(SetupHubActivity a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.mContainer.getChildCount(); i++)
            sb.append(((TextView) a.mContainer.getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }

    /**
     * Returns the nth matching button, counting from zero. Because of && short-circuiting, nth is
     * only decremented on a match, so nth = 1 skips the first match and returns the second. With
     * too few matches it throws an AssertionError carrying the label.
     */
    private static Button button(SetupHubActivity a, String text, int nth) {
        for (int i = 0; i < a.mContainer.getChildCount(); i++)
            if (a.mContainer.getChildAt(i) instanceof Button
                    && ((Button) a.mContainer.getChildAt(i)).getText().toString().equals(text) && nth-- == 0)
                return (Button) a.mContainer.getChildAt(i);
        throw new AssertionError(text);
    }

    /** J14: check marks follow real state on resume; buttons open their screens; calendar connects. */
    @Test public void cardsFollowStateAndOpenScreens() throws Exception {
        ActivityController<SetupHubActivity> c = Robolectric.buildActivity(SetupHubActivity.class).setup();
        SetupHubActivity a = c.get();
        String before = texts(a);
        assertTrue(before, before.contains("•  0. Вход") && before.contains("•  1. Доступ к уведомлениям")
                && before.contains("•  2. Локальный разум") && before.contains("•  3. Резервная копия"));

        StandInAccount.signIn(ctx, "79990001122");
        // Secure settings list the enabled listeners as flattened component names; writing this
        // app's listener alone grants it access.
        Settings.Secure.putString(ctx.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(ctx, VeldetraNotificationListener.class).flattenToString());
        // A one-byte file is enough for the test to expect the model card to turn "✓".
        Files.write(new File(ctx.getFilesDir(), "e2b.litertlm").toPath(), new byte[] {1});
        BackupKeys.savePassphrase(ctx, "фраза-копии".toCharArray());
        // The cards are expected to refresh on resume, so pause and resume is what brings them up
        // to date.
        c.pause().resume();
        String after = texts(a);
        assertTrue(after, after.contains("✓  0. Вход") && after.contains("✓  1. Доступ к уведомлениям")
                && after.contains("✓  2. Локальный разум") && after.contains("✓  3. Резервная копия"));

        // Index 1 selects the second "Настроить ✓" button, which must open the backup setup
        // screen.
        button(a, "Настроить ✓", 1).performClick();
        assertEquals(BackupSetupActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        button(a, "Открыть", 0).performClick();
        assertEquals(TrustSurfaceActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        button(a, "Подключить", 0).performClick();
        String connected = ctx.getString(com.android.launcher3.R.string.setup_calendar_connected);
        // Connecting completes in the background; this polls for up to 1000 × 10 ms, idling the
        // main looper each round.
        for (int i = 0; i < 1000 && !texts(a).contains(connected); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(texts(a).contains(connected));
    }
}
