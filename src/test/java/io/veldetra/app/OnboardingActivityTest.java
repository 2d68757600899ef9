/*
 * Walks the onboarding screen step by step, with BackendStandIn started before and stopped after
 * the test. The helpers press a button among the container's direct children, chosen by its
 * resource label, and read the title from child 0. The test checks that the sign-in step cannot be
 * skipped, that progress carries over to a newly built screen, that optional steps can be left for
 * later, and that the last step finishes the screen and starts a home activity.
 */
package io.veldetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.torritor.onboarding.OnboardingManager;
import app.torritor.onboarding.OnboardingManager.Step;
import app.torritor.onboarding.OnboardingManager.StepState;
import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { BackendStandIn.start(); }

    @After public void tearDown() { BackendStandIn.stop(); }

    /**
     * Presses only the first direct-child button with the matching text; an AssertionError names
     * the label when there is none.
     */
    private static void click(OnboardingActivity a, int res) {
        String text = a.getString(res);
        for (int i = 0; i < a.container.getChildCount(); i++)
            if (a.container.getChildAt(i) instanceof Button
                    && ((Button) a.container.getChildAt(i)).getText().toString().equals(text)) {
                a.container.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no button " + text);
    }

    /**
     * Assumes the container's first child is the title TextView.
     */
    private static String title(OnboardingActivity a) {
        return ((TextView) a.container.getChildAt(0)).getText().toString();
    }

    /** J13: steps in order, a hard gate refuses a skip, state persists, the end opens home. */
    @Test public void stepsInOrderHardGateRefusesSkipEndsAtHome() throws Exception {
        ActivityController<OnboardingActivity> c = Robolectric.buildActivity(OnboardingActivity.class).setup();
        OnboardingActivity a = c.get();
        assertEquals("VeldetraOS", title(a));
        click(a, com.android.launcher3.R.string.setup_welcome_start);
        // SIGN_IN is a hard gate: asking to skip it leaves it PENDING.
        a.progress.setStepState(Step.SIGN_IN, StepState.SKIPPED);
        assertEquals(StepState.PENDING, a.progress.getStepState(Step.SIGN_IN));
        // The default-launcher step is walked only when it is not already DONE; it is then marked
        // done and advanced by hand.
        if (a.progress.getStepState(Step.SET_DEFAULT) != StepState.DONE) {
            assertEquals(a.getString(com.android.launcher3.R.string.setup_default_title), title(a));
            a.markStepDone(Step.SET_DEFAULT);
            a.advanceStep();
        }
        assertEquals(a.getString(com.android.launcher3.R.string.setup_signin_title), title(a));

        // State persists: a new screen resumes at the same step; signing in completes it.
        StandInAccount.signIn(ctx, "79990001122");
        c = Robolectric.buildActivity(OnboardingActivity.class).setup();
        a = c.get();
        assertEquals(StepState.DONE, a.progress.getStepState(Step.WELCOME));
        assertEquals(a.getString(com.android.launcher3.R.string.setup_permissions_title), title(a));
        // The permissions step labels its button by the battery-optimization state, so the
        // expected label is chosen the same way.
        click(a, a.isBatteryOptimizationIgnored() ? com.android.launcher3.R.string.setup_next
                : com.android.launcher3.R.string.setup_continue);

        assertEquals(a.getString(com.android.launcher3.R.string.setup_calendar_title), title(a));
        click(a, com.android.launcher3.R.string.setup_connect);
        // Connecting the calendar finishes in the background; this polls for up to 1000 × 10 ms,
        // about 10 seconds, idling the main looper each round.
        for (int i = 0; i < 1000 && a.progress.getStepState(Step.CALENDAR) != StepState.DONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(a.getString(com.android.launcher3.R.string.setup_model_title), title(a));
        click(a, com.android.launcher3.R.string.setup_later);
        // Unlike SIGN_IN, the model step accepts "later" and stores SKIPPED.
        assertEquals(StepState.SKIPPED, a.progress.getStepState(Step.MODEL));
        assertEquals(a.getString(com.android.launcher3.R.string.setup_interview_title), title(a));
        click(a, com.android.launcher3.R.string.setup_later);

        // Leaving the interview step for later ends onboarding, so the activity is finishing.
        assertTrue(a.isFinishing());
        // Completion is kept as the string "true" under this key.
        assertEquals("true", a.progress.store.getString("veldetra_onboarding_complete", null));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
