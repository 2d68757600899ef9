package io.veldetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.backup.BackupKeys;
import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;
import standin.BackendStandIn;
import standin.StandInAccount;

@RunWith(RobolectricTestRunner.class)
public class BackupSetupActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        BackendStandIn.start();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        StandInAccount.signIn(ctx, "79990001122");
        Database db = SqliteDatabase.open(ctx);
        SchemaMigrator.migrate(db);
        NodeStore.insert(db, NodeStore.newBuilder("fact", "Живёт в Казани").build(), 10);
        db.close();
    }

    @After public void tearDown() { BackendStandIn.stop(); }

    /**
     * Depth-first search that returns the nth view of the given type, counting only matches. nth
     * is a one-element array so the countdown is shared across the recursive calls. For example,
     * with {1} the first match decrements it to 0 and is skipped, and the second match is
     * returned. When text is given, it must equal the view's text exactly.
     */
    private static <T extends View> T find(View v, Class<T> type, String text, int[] nth) {
        if (type.isInstance(v) && (text == null || text.equals(((android.widget.TextView) v).getText().toString()))
                && nth[0]-- == 0) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text, nth);
                if (t != null) return t;
            }
        return null;
    }

    private static void click(Activity a, String text) {
        // Takes the first Button whose text matches exactly.
        find(a.getWindow().getDecorView(), Button.class, text, new int[] {0}).performClick();
    }

    private static void type(Activity a, int nth, String text) {
        find(a.getWindow().getDecorView(), EditText.class, null, new int[] {nth}).setText(text);
    }

    /** Waits for a toast that starts with {@code expected}. */
    private static void awaitToast(String expected) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about ten seconds), idling the main looper so
        // posted results can raise their toast. String.valueOf turns a missing toast into "null"
        // so startsWith does not throw.
        for (int i = 0; i < 1000 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(expected); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the wait ran out, this fails with the last toast's text as its message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(expected));
    }

    private List<WorkInfo> work() throws Exception {
        // The screen's scheduling is read under this unique work name; the tests inspect only its
        // first entry.
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("veldetra-profile-backup").get();
    }

    /** J16: enable, back up now, restore with a wrong and the right phrase, disable. */
    @Test public void enableBackupRestoreDisable() throws Exception {
        Activity a = Robolectric.buildActivity(BackupSetupActivity.class).setup().get();
        // Different phrases must be rejected with a toast before any passphrase is stored.
        type(a, 0, "короткая");
        type(a, 1, "другая!!");
        click(a, "Включить резервную копию");
        assertEquals("Фразы не совпадают", ShadowToast.getTextOfLatestToast());
        assertFalse(BackupKeys.hasPassphrase(ctx));

        type(a, 0, "фраза-копии");
        type(a, 1, "фраза-копии");
        click(a, "Включить резервную копию");
        assertArrayEquals("фраза-копии".toCharArray(), BackupKeys.loadPassphrase(ctx));
        // A matching pair stores the phrase and enqueues the unique backup work.
        assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
        // Only the prefix is matched; the bracketed detail after it is not pinned.
        awaitToast("Копия обновлена (");
        assertTrue(BackendStandIn.requests().contains("POST /webhook/backup"));

        click(a, "Сделать копию сейчас");
        // A second backup with no data changed reports that the copy is current.
        awaitToast("Изменений нет — копия актуальна");

        click(a, "Восстановить из копии");
        // The restore step's field is found as the first EditText, index 0.
        type(a, 0, "чужая фраза");
        click(a, "Восстановить");
        awaitToast("Неверная фраза — расшифровать нельзя");
        click(a, "Восстановить из копии");
        type(a, 0, "фраза-копии");
        click(a, "Восстановить");
        awaitToast("Профиль восстановлен");

        click(a, "Отключить и удалить копию");
        awaitToast("Копия на сервере удалена");
        // Disabling also removes the stored phrase, makes VoiceBackupClient.get() return null, and
        // cancels the unique work.
        assertFalse(BackupKeys.hasPassphrase(ctx));
        assertNull(new app.backup.VoiceBackupClient(ctx).get());
        assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
    }

    /** The periodic worker uploads only while the device charges (SyncPolicy). */
    @Test public void workerBacksUpOnlyWhileCharging() throws Exception {
        BackupKeys.savePassphrase(ctx, "фраза-копии".toCharArray());
        BackupWorker w = TestWorkerBuilder.from(ctx, BackupWorker.class, Executors.newSingleThreadExecutor()).build();
        // With no charging broadcast, the worker still reports success but sends no backup
        // request.
        assertEquals(ListenableWorker.Result.success(), w.doWork());
        assertFalse(BackendStandIn.requests().contains("POST /webhook/backup"));

        // A sticky battery-changed broadcast with a charging status is in place for the fresh
        // worker built next, which must then upload.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        w = TestWorkerBuilder.from(ctx, BackupWorker.class, Executors.newSingleThreadExecutor()).build();
        assertEquals(ListenableWorker.Result.success(), w.doWork());
        assertTrue(BackendStandIn.requests().contains("POST /webhook/backup"));
    }
}
