package app.torritor.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.marks.MarkClassifierKt
import app.notif.ActiveNotifKeys
import app.notif.NotifEntry
import app.notif.NotifRules
import app.notif.NotifStore
import java.util.concurrent.ConcurrentHashMap

/**
 * Collects posted notifications into NotifStore (classified, collapsed by key) and tracks active
 * call/alarm keys. Content intents are kept by notification key so the inbox and the lock glance
 * can open the exact notification.
 */
class VeldetraNotificationListener : NotificationListenerService() {

    override fun onListenerConnected() {
        // Intents of notifications posted while the process was gone.
        activeNotifications?.forEach { sbn -> sbn.notification.contentIntent?.let { contentIntents[sbn.key] = it } }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val n = sbn.notification
        ActiveNotifKeys.updateActive(sbn.key, n.category)
        val extras = n.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        val body = listOfNotNull(title, text).joinToString(" ")
        val summary = n.flags and Notification.FLAG_GROUP_SUMMARY != 0
        if (!NotifRules.shouldAnnounce(sbn.packageName, packageName, null, sbn.isOngoing, summary, body)) return
        n.contentIntent?.let { contentIntents[sbn.key] = it }
        val appName = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        } catch (e: Exception) {
            sbn.packageName
        }
        NotifStore.add(this, NotifEntry().apply {
            pkg = sbn.packageName
            this.appName = appName
            this.title = title
            this.text = text
            bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            date = sbn.postTime
            label = MarkClassifierKt.classify(this@VeldetraNotificationListener, appName, body)
            sbnKey = sbn.key
        })
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        ActiveNotifKeys.removeActive(sbn.key)
        contentIntents.remove(sbn.key)
    }

    companion object {
        private val contentIntents = ConcurrentHashMap<String, PendingIntent>()

        /** Fires the content intent of the notification with this key; false when there is none. */
        @JvmStatic
        fun sendContentIntent(context: Context, key: String?): Boolean {
            val intent = key?.let { contentIntents[it] } ?: return false
            return try {
                intent.send(context, 0, null)
                true
            } catch (e: PendingIntent.CanceledException) {
                contentIntents.remove(key)
                false
            }
        }
    }
}
