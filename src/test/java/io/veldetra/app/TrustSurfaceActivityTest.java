/*
 * Seeds one active preference node with confidence 0.72 and links it to one raw record, then
 * checks that the trust surface lists the node's text with "уверенность 72% · записей: 1".
 */
package io.veldetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.ProvenanceDao;
import app.memory2.RawItemDao;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;

@RunWith(RobolectricTestRunner.class)
public class TrustSurfaceActivityTest {

    /** J17: an active node of the store is listed with its confidence and its records. */
    @Test public void listsNodeWithConfidenceAndEvidence() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Opened without try-with-resources and closed explicitly once seeding is done, before the
        // screen is built.
        Database db = SqliteDatabase.open(app);
        SchemaMigrator.migrate(db);
        long node = NodeStore.insert(db, NodeStore.newBuilder("preference", "Любит ранние прогулки")
                .withConfidence(0.72).withOrigin("derived").withStatus("active")
                .withHalfLifeDays(180).withEvidenceCount(1).build(), now);
        long raw = RawItemDao.insertRawItem(db, "note", null, "n1", now, "гулял в 6 утра", 1, 1, 0, 180, false);
        // This single provenance link is what the screen counts as "записей: 1".
        ProvenanceDao.addProvenance(db, node, raw);
        db.close();

        TrustSurfaceActivity a = Robolectric.buildActivity(TrustSurfaceActivity.class).setup().get();
        StringBuilder text = new StringBuilder();
        // Polls up to 500 times at 10 ms, rebuilding the text from the list's direct children each
        // round, and stops as soon as a confidence line appears; every child is cast to TextView.
        for (int i = 0; i < 500 && text.indexOf("уверенность") < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            text.setLength(0);
            for (int c = 0; c < a.list.getChildCount(); c++)
                text.append(((TextView) a.list.getChildAt(c)).getText()).append('\n');
        }
        assertTrue(text.toString(), text.indexOf("Любит ранние прогулки") >= 0);
        // A confidence of 0.72 is expected to appear as 72%, followed by the count of one linked
        // record.
        assertTrue(text.toString(), text.indexOf("уверенность 72% · записей: 1") >= 0);
    }
}
