package io.veldetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.backup.ConversationCapture;
import app.calendar.CalendarRepository;
import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;
import app.torritor.trip.TripStore;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import notes.NoteRepository;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.BackendStandIn;
import standin.StandInAccount;

/** J10 (memory cycle through WorkManager) and J12 (bench report). */
@RunWith(RobolectricTestRunner.class)
public class CascadeJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        BackendStandIn.start();
        // The worker waits for its foreground promotion, so it runs off the task thread here.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, new Configuration.Builder().build());
        StandInAccount.signIn(ctx, "79990003344");
        for (String model : new String[] {"reasoner.gguf", "embedder.gguf", "e2b.litertlm"}) {
            try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), model))) { out.write(1); }
        }
    }

    @After public void tearDown() { BackendStandIn.stop(); }

    private WorkInfo awaitFinished(String name) throws Exception {
        // Polls up to 3000 times, 20 ms apart (about a minute), idling the main looper between
        // reads; only the first entry under the name is checked.
        for (int i = 0; i < 3000; i++) {
            List<WorkInfo> w = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get();
            if (!w.isEmpty() && w.get(0).getState().isFinished()) return w.get(0);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError(name + " did not finish");
    }

    private long count(String sql) {
        try (Database db = SqliteDatabase.open(ctx); Database.RowCursor c = db.query(sql)) {
            // Each query must name its single result column v. A query with no rows yields -1,
            // which cannot pass a check for 0 or 1.
            return c.next() ? c.getLong("v") : -1;
        }
    }

    @Test public void manualRunFromActivityWritesNodesAndMorningRead() throws Exception {
        BackendStandIn.recordTurn("call1", "Привет, Ром!");
        BackendStandIn.recordTurn("call1", "Ром, у моего сына Миши скоро операция. Мы переезжаем в другой город.");
        NoteRepository.INSTANCE.createNote(ctx, "Купить подарок маме на юбилей в субботу.");
        CalendarRepository.INSTANCE.addEvent(ctx, "event", "{\"title\":\"Стоматолог\",\"datetime\":\"2026-12-17T10:00\"}");
        TripStore.INSTANCE.syncState(ctx);

        // create() alone is enough for the activity to enqueue the one-off work that awaitFinished
        // waits for.
        Robolectric.buildActivity(CascadeRunActivity.class).create();

        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished("veldetra-cascade-now").getState());
        assertEquals(1, count("SELECT COUNT(*) AS v FROM raw_item WHERE source = 'calendar'"));
        assertEquals(1, count("SELECT COUNT(*) AS v FROM raw_item WHERE source = 'note'"));
        // The greeting turn leaves no raw item, while nodes from this call's conv#call1 items
        // exist through provenance.
        assertEquals(0, count("SELECT COUNT(*) AS v FROM raw_item WHERE body LIKE '%Привет%'"));
        assertTrue(count("SELECT COUNT(*) AS v FROM node n JOIN provenance p ON p.node_id = n.id"
                + " JOIN raw_item r ON r.id = p.raw_id WHERE r.external_id LIKE 'conv#call1#%'") > 0);
        // One run leaves the cascade.tick meta value at 1.
        assertEquals(1, count("SELECT v FROM meta WHERE k = 'cascade.tick'"));
        assertTrue(CascadeWorker.getLastSuccessMs(ctx) > 0);
        // The morning read is stored for today's date and holds text from the second call turn.
        assertEquals(MorningReadStore.formatDate(System.currentTimeMillis()), MorningReadStore.storedForDate(ctx));
        String read = MorningReadStore.consumeText(ctx);
        assertTrue(read, read.contains("у моего сына Миши скоро операция"));
    }

    @Test public void callCrossingTheNoteSizeOnItsLastTurnIsSavedOnce() throws Exception {
        // Each turn repeats a sentence six times, and the same turn is queued twice. The pull must
        // report 1 and leave exactly one raw item for this call, not one per turn.
        String said = "Я работаю врачом в детской больнице, а по выходным езжу с семьёй на дачу. ".repeat(6);
        BackendStandIn.recordTurn("call3", said);
        BackendStandIn.recordTurn("call3", said);
        try (Database db = SqliteDatabase.open(ctx)) {
            SchemaMigrator.migrate(db);
            assertEquals(1, ConversationCapture.pull(ctx, db));
        }
        assertEquals(1, count("SELECT COUNT(*) AS v FROM raw_item WHERE external_id LIKE 'conv#call3#%'"));
    }

    @Test public void periodicRunIsGated() throws Exception {
        BackendStandIn.recordTurn("call2", "Я работаю врачом в детской больнице.");
        // A last success only a minute ago must make the periodic run gate itself off.
        CascadeWorker.setLastSuccessMs(ctx, System.currentTimeMillis() - 60_000L);
        CascadeWorker.schedulePeriodic(ctx);
        // setPeriodDelayMet releases the enqueued periodic work now instead of after its period.
        WorkManagerTestInitHelper.getTestDriver(ctx).setPeriodDelayMet(WorkManager.getInstance(ctx)
                .getWorkInfosForUniqueWork("veldetra-cascade").get().get(0).getId());
        File logFile = new File(ctx.getFilesDir(), "cascade_timing.log");
        String log = "";
        for (int i = 0; i < 1500 && !log.contains("skip"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            if (logFile.exists()) log = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
        }
        assertTrue(log, log.contains("doWork manual=false"));
        assertTrue(log, log.contains("gated off"));
        assertFalse(BackendStandIn.requests().contains("GET /webhook/voice-call/profile-turns"));
        assertFalse(new File(ctx.getFilesDir(), "morning_read.json").exists());
    }

    @Test public void benchDumpNodesWritesItsReport() throws Exception {
        try (Database db = SqliteDatabase.open(ctx)) {
            SchemaMigrator.migrate(db);
            NodeStore.insert(db, NodeStore.newBuilder("fact", "Живёт в Казани").build(), 10);
        }
        File report = new File(ctx.getExternalFilesDir(null), "bench-dumpnodes.txt");
        // The action extra selects the dumpnodes job; its report file in the external files
        // directory is then polled for up to 500 rounds 10 ms apart.
        Robolectric.buildActivity(CascadeBenchActivity.class,
                new Intent(ctx, CascadeBenchActivity.class).putExtra("action", "dumpnodes")).create();
        for (int i = 0; i < 500 && !report.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        // One node was inserted, so the header counts live=1, and its line shows the kind in
        // brackets before the text.
        assertTrue(text, text.startsWith("=== NODES live=1 "));
        assertTrue(text, text.contains("[fact/"));
        assertTrue(text, text.contains("] Живёт в Казани"));
    }
}
