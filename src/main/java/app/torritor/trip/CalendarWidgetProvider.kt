/*
 * Renders a home-screen calendar widget. onUpdate redraws every requested widget id with the same
 * layout and hides the badge. A tap anywhere on the root opens TripSheetActivity in a new task
 * through an immutable PendingIntent.
 */
package app.torritor.trip

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.android.launcher3.R

/** Виджет календаря: нажатие открывает [TripSheetActivity]. */
class CalendarWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
    }

    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_calendar)
        views.setViewVisibility(R.id.calendar_widget_badge, View.GONE)
        views.setOnClickPendingIntent(R.id.calendar_widget_root, createPendingIntent(context))
        // Failures from the widget host are swallowed here, so one failing id does not stop
        // onUpdate from updating the remaining ids.
        runCatching { appWidgetManager.updateAppWidget(appWidgetId, views) }
    }

    fun createPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, TripSheetActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 and an identical intent mean every widget reuses one PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes in place.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    companion object {
        /** This provider under the app's package. */
        val componentName: ComponentName = ComponentName(
            "com.android.launcher3",
            CalendarWidgetProvider::class.java.name,
        )
    }
}
