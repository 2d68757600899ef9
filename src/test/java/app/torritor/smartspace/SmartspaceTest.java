/*
 * Opens the smartspace preferences through the shortcut activity, which finishes right after setup
 * once it has started PreferenceActivity. The test then builds PreferenceActivity from that same
 * intent, changes two controls, and reads the first value that DateTimeOptions.create emits over a
 * PreferenceSource of that activity. The expected options show that the clicks reached the flow.
 */
package app.torritor.smartspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.android.launcher3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.torritor.ui.preferences.PreferenceActivity;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;
import preferences.PreferenceSource;
import similarity.TimeFormat;

/** J37: the shortcut opens the smartspace preferences, and a changed option reaches DateTimeOptions. */
@RunWith(RobolectricTestRunner.class)
public class SmartspaceTest {
    @Test
    public void shortcutOpensPreferencesAndChangesReachOptions() throws Exception {
        SmartspacePreferencesShortcut shortcut = Robolectric.buildActivity(SmartspacePreferencesShortcut.class).setup().get();
        // The shortcut does no work of its own: it has already finished after setup, and its only
        // trace is the started intent read next.
        assertTrue(shortcut.isFinishing());
        Intent next = Shadows.shadowOf(shortcut).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), next.getComponent().getClassName());

        PreferenceActivity prefs = Robolectric.buildActivity(PreferenceActivity.class, next).setup().get();
        CheckBox showTime = prefs.findViewById(R.id.smartspace_show_time);
        // Show-time starts checked, so the following click turns it off.
        assertTrue(showTime.isChecked());
        showTime.performClick();
        ((RadioButton) prefs.findViewById(R.id.smartspace_time_format_24)).performClick();

        // Calls runBlocking from Java: the lambda passes the continuation to FlowKt.first, so the
        // test thread blocks until the first options value is emitted.
        DateTimeOptions options = BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> FlowKt.first(DateTimeOptions.Companion.create(new PreferenceSource(prefs)), cont));
        // The only false flag matches the unchecked show-time box, and the 24-hour radio button
        // shows up as TimeFormat.TwentyFourHour.
        assertEquals(new DateTimeOptions(true, false, TimeFormat.TwentyFourHour), options);
    }
}
