/*
 * Checks the morning read end to end: it is generated through a LiteRtGenerator engine or a plain
 * Generator lambda, stored, and read back through MorningReadStore. It also checks the Greetings
 * helpers that count addressees and strip them from turns. setUp pins the default time zone to UTC
 * and migrates a freshly opened database, and tearDown closes it and restores the zone it
 * captured. This keeps todayAt hours, the "14:00" in the text and the stored dates in agreement.
 * Each test writes its inputs (a trip_state.json event, nodes, suppressions) into the files dir or
 * database before it calls a generator.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.memory.LiteRtGenerator;
import app.memory2.NodeStore;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;
import app.memory2.SuppressionTable;
import io.veldetra.app.MorningReadStore;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11 (morning read) and the rules under the conversation pull and the read. */
@RunWith(RobolectricTestRunner.class)
public class MorningReadTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Captured when the instance is built, before setUp changes the default, so tearDown can put
     * the runner's zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private SqliteDatabase db;

    @Before public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        db = SqliteDatabase.open(ctx);
        SchemaMigrator.migrate(db);
    }

    @After public void tearDown() {
        db.close();
        TimeZone.setDefault(zone);
    }

    /**
     * Epoch millis for a whole hour of the current UTC day; for example, todayAt(8) is 08:00 UTC
     * today, and because of setUp that is also 08:00 in the default zone.
     */
    private static long todayAt(int hour) {
        return LocalDate.now(ZoneOffset.UTC).atTime(hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    @Test public void forcedReadIsStoredAndReadBack() throws Exception {
        // A single event at 14:00 today, which the briefing reports as one meeting with its title
        // and time.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "trip_state.json"))) {
            out.write(("{\"events\":[{\"at\":\"" + Instant.ofEpochMilli(todayAt(14))
                    + "\",\"title\":\"Стоматолог\"}]}").getBytes("UTF-8"));
        }
        NodeStore.insert(db, NodeStore.newBuilder("preference", "Любит плавать по утрам").withConfidence(0.9).build(), 1L);
        // A one-byte file at the model path is all this test gives LiteRtGenerator.open.
        File model = new File(ctx.getFilesDir(), "e2b.litertlm");
        try (FileOutputStream out = new FileOutputStream(model)) { out.write(1); }
        LiteRtGenerator engine = LiteRtGenerator.open(model.getPath(), 2048, false, ctx.getCacheDir().getPath());
        try {
            // The last argument true forces the read; its opening sentence comes from the
            // preference node inserted above.
            assertTrue(MorningRead.generateLiteRt(ctx, db, engine, System.currentTimeMillis(), true));
            MorningReadStore.Briefing b = MorningReadStore.buildBriefing(ctx);
            assertEquals("Сегодня одна встреча.", b.summary);
            assertEquals("Любит плавать по утрам. Сегодня одна встреча — Стоматолог в 14:00.", b.text);
            assertEquals(List.of("Стоматолог"), b.basis);
            // consumeText hands the stored text out once; the second call returns null.
            assertEquals(b.text, MorningReadStore.consumeText(ctx));
            assertNull(MorningReadStore.consumeText(ctx));

            // Other facts give another read.
            db.execSql("DELETE FROM node");
            NodeStore.insert(db, NodeStore.newBuilder("pattern", "Читает перед сном по часу").withConfidence(0.9).build(), 1L);
            assertTrue(MorningRead.generateLiteRt(ctx, db, engine, System.currentTimeMillis(), true));
            assertEquals("Читает перед сном по часу. Сегодня одна встреча — Стоматолог в 14:00.",
                    MorningReadStore.consumeText(ctx));
        } finally {
            // Closed in finally so the engine is released even when an assertion fails.
            engine.close();
        }
    }

    @Test public void unforcedReadKeepsItsWindowAndGates() {
        MorningRead.Generator ok = (system, user) -> "Начни с малого и береги силы.";
        // Unforced at 15:00, the call returns false and no morning_read.json is written, while the
        // same reply passes at 08:00 further down.
        assertFalse(MorningRead.generateMorningRead(ctx, db, ok, "t", todayAt(15), false, 25, "B"));
        assertFalse(new File(ctx.getFilesDir(), "morning_read.json").exists());

        StringBuilder longText = new StringBuilder();
        // Thirty copies of a three-word sentence make a reply that is refused.
        for (int i = 0; i < 30; i++) longText.append("Слово за словом. ");
        assertFalse(MorningRead.generateMorningRead(ctx, db, (s, u) -> longText.toString(), "t", todayAt(8), false, 25, "B"));

        // The suppression holds the reply's words in another order and still blocks it; the row is
        // deleted so the next call can pass.
        SuppressionTable.addSuppression(db, "Береги силы и начни с малого дела", 1L);
        assertFalse(MorningRead.generateMorningRead(ctx, db, ok, "t", todayAt(8), false, 25, "B"));
        db.execSql("DELETE FROM suppression");

        // The first passing unforced read of the day is stored; a second one at 09:00 the same day
        // is refused, and the stored date stays that of the 08:00 read.
        assertTrue(MorningRead.generateMorningRead(ctx, db, ok, "t", todayAt(8), false, 25, "B"));
        assertFalse(MorningRead.generateMorningRead(ctx, db, ok, "t", todayAt(9), false, 25, "B"));
        assertEquals(MorningReadStore.formatDate(todayAt(8)), MorningReadStore.storedForDate(ctx));
    }

    @Test public void greetingsFindAddresseesAndDropEmptyTurns() {
        // Only names in direct address are counted, and each form gets its own key: "Ром" twice as
        // "ром", "Рома" once as "рома". "у Маши" is not counted.
        Map<String, Integer> counts = Greetings.countAddressees(Arrays.asList(
                "Привет, Ром!", "Смотри, Ром, я вчера был у Маши.", "Спасибо Рома", "Я видел Рому в парке."));
        assertEquals(Integer.valueOf(2), counts.get("ром"));
        assertEquals(Integer.valueOf(1), counts.get("рома"));
        assertNull(counts.get("маши"));

        Set<String> addressees = Set.of("ром");
        // "Привет, Ром!" and "Спасибо!" are dropped as empty once the greeting goes, "Ром, " is
        // cut from the front of a turn, and other turns pass unchanged.
        assertEquals(List.of("купи хлеба", "Я вчера был у Маши."), Greetings.filterMessages(Arrays.asList(
                "Привет, Ром!", "Ром, купи хлеба", "Спасибо!", "Я вчера был у Маши."), addressees));
    }
}
