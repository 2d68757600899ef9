/*
 * Feeds StatusBarNotifications straight into VeldetraNotificationListener and checks what reaches
 * NotifStore and ActiveNotifKeys. sbn builds a notification record whose post time scales with its
 * id, and notif builds a notification with a title, text and an optional content intent. The first
 * test stores one posting and opens it by key until the notification is removed. The second checks
 * which postings are kept out of the store and which keys are tracked as active.
 */
package app.torritor.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.notif.ActiveNotifKeys;
import app.notif.NotifEntry;
import app.notif.NotifStore;

@RunWith(RobolectricTestRunner.class)
public class VeldetraNotificationListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private StatusBarNotification sbn(String pkg, int id, Notification n) {
        // The post time is 1000 ms times the id, so each call gets its own time; the platform
        // derives the key from user, package, id, tag and uid.
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, 0, n,
                Process.myUserHandle(), 1_000L * id);
    }

    private Notification notif(String title, String text, PendingIntent open) {
        return new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(text).setContentIntent(open).build();
    }

    /** J21: a posted notification reaches NotifStore and its content intent opens from the key. */
    @Test public void postedNotificationIsStoredAndOpens() {
        VeldetraNotificationListener l = Robolectric.setupService(VeldetraNotificationListener.class);
        Intent target = new Intent("test.OPEN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required when creating a PendingIntent on recent platform levels.
        StatusBarNotification s = sbn("com.bank", 1, notif("Bank", "Payment received",
                PendingIntent.getActivity(app, 0, target, PendingIntent.FLAG_IMMUTABLE)));
        l.onNotificationPosted(s);

        List<NotifEntry> all = NotifStore.load(app);
        assertEquals(1, all.size());
        assertEquals("Bank", all.get(0).title);
        assertEquals("Payment received", all.get(0).text);
        assertEquals(s.getKey(), all.get(0).sbnKey);
        assertNotNull(all.get(0).label);

        // sendContentIntent finds the posting by its key and fires its content intent, which
        // starts the target activity.
        assertTrue(VeldetraNotificationListener.sendContentIntent(app, s.getKey()));
        assertEquals("test.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        l.onNotificationRemoved(s);
        // After removal the key no longer resolves, so nothing is sent.
        assertFalse(VeldetraNotificationListener.sendContentIntent(app, s.getKey()));
    }

    /** Own, ongoing and empty notifications are not stored; a call or alarm is tracked as active, ongoing or not, ongoing media is not. */
    @Test public void gatedNotificationsAreNotStored() {
        VeldetraNotificationListener l = Robolectric.setupService(VeldetraNotificationListener.class);
        l.onNotificationPosted(sbn(app.getPackageName(), 2, notif("Own", "x", null)));
        // With no title and no text, nothing is stored.
        l.onNotificationPosted(sbn("com.chat", 3, notif(null, null, null)));
        Notification music = notif("Song", "Artist", null);
        music.flags |= Notification.FLAG_ONGOING_EVENT;
        music.category = Notification.CATEGORY_TRANSPORT;
        l.onNotificationPosted(sbn("com.player", 5, music));
        // The ongoing media posting is neither stored nor tracked as active.
        assertFalse(ActiveNotifKeys.isAnyActive());
        Notification call = notif("Call", "Anna", null);
        call.flags |= Notification.FLAG_ONGOING_EVENT;
        call.category = Notification.CATEGORY_CALL;
        StatusBarNotification c = sbn("com.dialer", 4, call);
        l.onNotificationPosted(c);
        // Even the call stays out of the store, but its key is tracked until it is removed.
        assertTrue(NotifStore.load(app).isEmpty());
        assertTrue(ActiveNotifKeys.keys.contains(c.getKey()));
        l.onNotificationRemoved(c);
        assertFalse(ActiveNotifKeys.isAnyActive());
        Notification alarm = notif("Будильник", "7:30", null);
        // The alarm is not ongoing and is still tracked as active.
        alarm.category = Notification.CATEGORY_ALARM;
        StatusBarNotification a = sbn("com.clock", 6, alarm);
        l.onNotificationPosted(a);
        assertTrue(ActiveNotifKeys.keys.contains(a.getKey()));
        l.onNotificationRemoved(a);
        assertFalse(ActiveNotifKeys.isAnyActive());
    }
}
