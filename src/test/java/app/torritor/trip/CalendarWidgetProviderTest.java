/*
 * Creates a calendar widget through Robolectric's widget manager shadow. It checks that the badge
 * starts hidden and that a tap on the root starts TripSheetActivity. It also checks that the
 * provider's component name is in the app's own package.
 */
package app.torritor.trip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import com.android.launcher3.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetProviderTest {
    @Test
    public void aTapOnTheWidgetOpensTheTripSheet() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget makes a widget with this layout for the provider; getViewFor returns its
        // inflated views, so a click fires the pending intent that was set on them.
        View widget = widgets.getViewFor(widgets.createWidget(CalendarWidgetProvider.class, R.layout.widget_calendar));

        // With no data loaded, the badge is GONE, so it takes no space rather than just being
        // invisible.
        assertEquals(View.GONE, widget.findViewById(R.id.calendar_widget_badge).getVisibility());
        widget.findViewById(R.id.calendar_widget_root).performClick();

        // The started activity is read from the application shadow, the only place where this
        // launch is recorded.
        assertEquals(TripSheetActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getPackageName(), CalendarWidgetProvider.Companion.getComponentName().getPackageName());
    }
}
