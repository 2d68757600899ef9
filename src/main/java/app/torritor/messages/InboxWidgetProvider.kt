package app.torritor.messages

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.notif.NotifStore
import app.sms.SmsPrefs
import com.android.launcher3.R

/** Home-screen widget: the unread important count; a tap opens the inbox sheet. */
class InboxWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        update(context, manager, ids)
    }

    companion object {
        const val ACTION_INBOX_CHANGED = "app.torritor.action.INBOX_CHANGED"

        /** Redraws every placed inbox widget. */
        @JvmStatic
        fun refreshWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, InboxWidgetProvider::class.java))
            if (ids.isNotEmpty()) update(context, manager, ids)
        }

        /** Tells the open screens of this app (the lock glance) to reload, then redraws the widgets. */
        @JvmStatic
        fun notifyInboxChanged(context: Context) {
            context.sendBroadcast(Intent(ACTION_INBOX_CHANGED).setPackage(context.packageName))
            refreshWidgets(context)
        }

        private fun update(context: Context, manager: AppWidgetManager, ids: IntArray) {
            val unread = SmsPrefs(context).unreadImportantCount + NotifStore.getUnreadImportantCount(context)
            val views = RemoteViews(context.packageName, R.layout.widget_inbox)
            views.setTextViewText(
                R.id.widget_inbox_text,
                if (unread > 0) context.getString(R.string.widget_inbox_unread, unread)
                else context.getString(R.string.widget_inbox_title),
            )
            val open = Intent(context, MessagesSheetActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            views.setOnClickPendingIntent(
                R.id.widget_inbox_root,
                PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )
            manager.updateAppWidget(ids, views)
        }
    }
}
