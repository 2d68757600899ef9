package io.veldetra.app;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.backup.BackupKeys;
import app.backup.VoiceBackupClient;
import app.backup.SyncPolicy;

import app.memory2.BackupService;
import app.memory2.Database;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;

/**
 * Periodic background backup of the profile. Uploads only when the sync
 * policy allows it and a passphrase is stored; a failed upload is retried.
 */
public class BackupWorker extends Worker {

    /**
     * One unique name, shared by scheduling and cancelling.
     */
    private static final String WORK_NAME = "veldetra-profile-backup";

    public BackupWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** Enqueue the periodic backup (call when backup is enabled). */
    public static void scheduleBackup(Context context) {
        // The job only runs while a network connection is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Repeats every 8 hours.
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(
                        BackupWorker.class, 8, TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .build();
        // UPDATE keeps a single periodic job under this name, so enabling again does not add a
        // second one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    /** Cancel scheduled backups (call on disable). */
    public static void cancelBackup(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // Returns success rather than retry when the policy forbids syncing. The next period tries
        // again without retry backoff.
        if (!SyncPolicy.isAllowed(context)) {
            return Result.success();
        }
        char[] passPhrase = BackupKeys.loadPassphrase(context);
        if (passPhrase == null) {
            // Disabled: the user may have turned backup off between runs.
            return Result.success();
        }
        try {
            // If opening or migrating throws, the outer catch asks for a retry.
            Database db = SqliteDatabase.open(context);
            try {
                SchemaMigrator.migrate(db);
                BackupService.BackupResult result = BackupService.performBackup(
                        db, passPhrase, true,
                        new VoiceBackupClient(context), System.currentTimeMillis());
                // A failed upload may be transient; let the scheduler retry.
                if (result.outcome == BackupService.BackupOutcome.FAILED_UPLOAD) {
                    return Result.retry();
                }
            } finally {
                db.close();
            }
        } catch (Exception e) {
            return Result.retry();
        } finally {
            // Runs on every exit path, including the returns inside the try block.
            Arrays.fill(passPhrase, '\0');
        }
        return Result.success();
    }
}
