/*
 * Tests the nightly changes screen and hosts the static helpers await, text and find, which other
 * tests in this package also use. The store gets three fact nodes: one appeared now with
 * confidence 0.8, one closed now from 0.6, and one that appeared eight days earlier. The screen
 * must list only the two recent changes, leave exactly the old entry unseen, and turn a reject
 * into a closed node with zero confidence and a suppressed text.
 */
package io.veldetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.changelog.ChangeLog;
import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;
import app.memory2.SuppressionTable;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NightlyActivityTest {

    @Test public void listsUnseenChangesMarksThemSeenAndRejectWeakensTheNode() throws Exception {
        long now = System.currentTimeMillis();
        long learned, closed;
        try (Database db = SqliteDatabase.open(RuntimeEnvironment.getApplication())) {
            SchemaMigrator.migrate(db);
            // The stored text has two spaces, while the screen is expected to show "Любит горы"
            // with one; suppression is checked against the stored form below.
            learned = NodeStore.insert(db, NodeStore.newBuilder("fact", "Любит  горы").withConfidence(0.8).build(), now);
            closed = NodeStore.insert(db, NodeStore.newBuilder("fact", "Работает в банке").build(), now);
            long old = NodeStore.insert(db, NodeStore.newBuilder("fact", "Старое").build(), now);
            ChangeLog.recordAppeared(db, learned, 0.8, now);
            // 8 × 24 × 3600 × 1000 = 691,200,000 ms, so this entry is dated eight days back and
            // must not be listed.
            ChangeLog.recordAppeared(db, old, 0.8, now - 8L * 24 * 3600 * 1000);
            // A closed change is shown as its confidence falling to zero, here "0.60 → 0.00".
            ChangeLog.recordClosed(db, closed, 0.6, now);
        }
        NightlyActivity a = Robolectric.buildActivity(NightlyActivity.class).setup().get();
        await(() -> text(a.container).contains("Любит горы"));
        String shown = text(a.container);
        assertTrue(shown, shown.contains("Работает в банке") && shown.contains("0.60 → 0.00"));
        assertFalse(shown, shown.contains("Старое"));

        try (Database db = SqliteDatabase.open(RuntimeEnvironment.getApplication());
             Database.RowCursor c = db.query("SELECT COUNT(*) n FROM change_log WHERE seen = 0")) {
            c.next();
            assertEquals(1, c.getLong("n"));
        }

        // find returns the first reject button in depth-first order, which the test expects to
        // belong to "Любит горы".
        find(a.container, a.getString(com.android.launcher3.R.string.profile_nightly_reject)).performClick();
        // The row disappears on the click, before the store has been updated.
        assertFalse(text(a.container).contains("Любит горы"));
        // The toast shows once the reject has reached the store.
        await(() -> a.getString(com.android.launcher3.R.string.profile_nightly_rejected_toast)
                .equals(ShadowToast.getTextOfLatestToast()));
        try (Database db = SqliteDatabase.open(RuntimeEnvironment.getApplication())) {
            // A non-null validTo marks the node as closed.
            assertNotNull(NodeStore.findById(db, learned).validTo);
            assertEquals(0.0, NodeStore.findById(db, learned).confidence, 0);
            assertTrue(SuppressionTable.isSuppressed(db, "Любит  горы"));
        }
    }

    /**
     * Checks the condition before every wait, then sleeps 25 ms and idles the main looper, at most
     * 800 times, about 20 seconds; the final assertion fails the test if the condition never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Walks the tree depth-first and joins the text of every TextView, which includes Buttons and
     * EditTexts, putting a newline after each.
     */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Returns the first view in depth-first order whose text equals label exactly, or null;
     * contentEquals compares with the view's CharSequence without converting it to a String.
     */
    static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }
}
