/*
 * Checks the SMS inbox sheet: messages from the SMS provider are sorted into tabs by marks kept in
 * MarkStore, a reply from a row goes out through SmsManager, and moving a message re-sorts it.
 * Setup registers the SMS provider, grants permissions and installs an empty ISms binder. The
 * helpers insert messages, poll the main looper until a condition holds, and bind adapter rows
 * into fresh holders rather than reading the rows the RecyclerView has laid out. The second test
 * checks that MarkStore keeps its marks past a malformed file entry and under concurrent adds.
 */
package app.torritor.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.Telephony;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import com.android.internal.telephony.ISms;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.marks.Mark;
import app.marks.MarkStore;
import standin.SmsStoreStandIn;

/** J20: the inbox sheet over the SMS store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesSheetActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsStoreStandIn.class, "sms");
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS);
        // Robolectric has no telephony SMS service: an empty one lets SmsManager hand sends to its shadow.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default());
        // Caching of the service handle is turned off so that TelephonyManager looks up the binder
        // just added.
        TelephonyManager.disableServiceHandleCaching();
    }

    static void sms(Application app, String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", 0);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s, idling the main looper each round so posted work
        // runs; the final idle and check fail the test with a message if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Binds every row of the list and returns its sender and body. */
    private static List<String> rows(MessagesSheetActivity a) {
        RecyclerView list = a.findViewById(R.id.messages_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        // A hidden list counts as no rows, so an empty-state screen yields an empty list.
        if (list.getVisibility() != android.view.View.VISIBLE) return out;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every row is bound into a new holder with view type 0, which assumes the adapter has
            // a single row layout.
            RecyclerView.ViewHolder h = adapter.createViewHolder(new FrameLayout(a), 0);
            adapter.bindViewHolder(h, i);
            out.add(((TextView) h.itemView.findViewById(R.id.message_sender)).getText() + ": "
                    + ((TextView) h.itemView.findViewById(R.id.message_body)).getText());
        }
        return out;
    }

    private static RecyclerView.ViewHolder row(MessagesSheetActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.messages_list);
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(new FrameLayout(a), 0);
        list.getAdapter().bindViewHolder(h, position);
        return h;
    }

    @Test
    public void tabsFollowMarks_moveResorts() throws Exception {
        long now = System.currentTimeMillis();
        sms(app, "Мама", "Купи хлеба по дороге домой", now - 60_000);
        sms(app, "SHOP", "Скидки до 70% только сегодня на www.shop.ru", now - 120_000);
        // The spam mark matches the shop message by its body, so the tab the sheet opens on shows
        // only the other message.
        new MarkStore(app).add(new Mark("sms", "Скидки до 70% только сегодня на www.shop.ru", "spam", now));

        MessagesSheetActivity a = Robolectric.buildActivity(MessagesSheetActivity.class).setup().get();
        waitFor(() -> rows(a).equals(List.of("Мама: Купи хлеба по дороге домой")));

        // A reply from the row goes out by SMS.
        row(a, 0).itemView.findViewById(R.id.message_reply).performClick();
        AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(reply).getView()).setText("Куплю");
        // Confirming the dialog sends the typed text to the row's sender.
        reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowSmsManager sms = shadowOf(app.getSystemService(SmsManager.class));
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals("Мама", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Куплю", sms.getLastSentTextMessageParams().getText());

        a.findViewById(R.id.tab_spam).performClick();
        waitFor(() -> rows(a).equals(List.of("SHOP: Скидки до 70% только сегодня на www.shop.ru")));

        a.findViewById(R.id.tab_important).performClick();
        // The important tab again holds one row.
        waitFor(() -> rows(a).size() == 1);

        // Move to "other": the mark re-sorts the message out of the important tab.
        row(a, 0).itemView.findViewById(R.id.message_move_a).performClick();
        // A load size of 2 shows the move's mark was saved before the lists are checked.
        waitFor(() -> new MarkStore(app).load().size() == 2);
        waitFor(() -> rows(a).isEmpty());
        a.findViewById(R.id.tab_other).performClick();
        waitFor(() -> rows(a).equals(List.of("Мама: Купи хлеба по дороге домой")));
    }

    /** A mark is added past an entry that is not one, and adds from separate screens at once all stay. */
    @Test
    public void marksOutliveABrokenEntryAndAddsAtOnce() throws Exception {
        // The file holds two objects with a plain string between them.
        Files.write(new File(app.getFilesDir(), "marks_store.json").toPath(),
                "[{\"text\":\"a\"},\"broken\",{\"text\":\"b\"}]".getBytes(StandardCharsets.UTF_8));
        new MarkStore(app).add(new Mark("sms", "c", "spam", 1));
        // Three marks load, a, b and c, so the string entry is skipped rather than spoiling the
        // rest of the file.
        assertEquals(3, new MarkStore(app).load().size());
        List<Thread> screens = new ArrayList<>();
        // Eight threads each add 25 marks through their own MarkStore instances; 3 plus 200 means
        // no add is lost when they run at once.
        for (int i = 0; i < 8; i++) {
            screens.add(new Thread(() -> {
                for (int j = 0; j < 25; j++) new MarkStore(app).add(new Mark("sms", "x", "other", 2));
            }));
        }
        for (Thread t : screens) t.start();
        for (Thread t : screens) t.join();
        assertEquals(203, new MarkStore(app).load().size());
    }
}
