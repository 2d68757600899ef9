/*
 * Robolectric checks of the home activity: on a fresh app it hands off to onboarding, and once
 * onboarding is marked done and a panel is cached, it shows that panel's text and its search bar
 * starts the quick-ask screen. The second test writes the preference and the cache before building
 * the activity, so that its setup already sees them. texts flattens a view tree into
 * newline-separated text so the assertions can search it.
 */
package com.android.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.torritor.qsb.VeldetraQuickAskActivity;
import app.webhook.PanelCache;
import io.veldetra.app.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void firstRunOpensOnboarding() {
        // No onboarding preference is written in this test, so setup() alone is enough for the
        // launcher to start OnboardingActivity, and getNextStartedActivity reads the intent it
        // recorded.
        Launcher home = Robolectric.buildActivity(Launcher.class).setup().get();
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeShowsCachedPanelAndSearchOpensQuickAsk() {
        Context ctx = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is in place before the launcher is built
        // below.
        ctx.getSharedPreferences("veldetra_onboarding", Context.MODE_PRIVATE).edit()
                .putString("veldetra_onboarding_complete", "true").commit();
        PanelCache.INSTANCE.saveContent(ctx,
                "{\"assistantName\":\"Ника\",\"contextLine\":\"Встреча в 10:00\","
                        + "\"energyLine\":\"Сил много\",\"hasEnergy\":true}", null, null);
        Launcher home = Robolectric.buildActivity(Launcher.class).setup().get();
        // The collected text doubles as the assertion message, so a failure shows what the panel
        // held.
        String shown = texts(home.mPanel);
        assertTrue(shown, shown.contains("Ника") && shown.contains("Встреча в 10:00")
                && shown.contains("Сил много"));
        home.findViewById(R.id.search_bar).performClick();
        assertEquals(VeldetraQuickAskActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            // Children are visited depth-first in child order, so the text comes out in layout
            // order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
