/*
 * Runs a background memory pass under WorkManager. doWork first checks gates on charging, battery,
 * screen, free RAM and time since the last success. It then opens the local models and the SQLite
 * store, pulls in conversations, calendar and notes, and runs either the life cascade or the
 * pipeline on alternate turns, with a node revision every sixth turn. After that it consolidates
 * by embedding and produces the morning read. Turn and tick counters live in the meta table
 * through readMetaLong/writeMetaLong, and the last-success time lives in shared preferences. A
 * static flag stops overlapping runs, and the static enqueue methods choose which gates apply
 * through the "manual" input flag.
 */
package io.veldetra.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.launcher3.R;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.backup.ConversationCapture;
import app.backup.MorningRead;
import app.backup.NotesIngest;
import app.backup.CalendarIngest;
import app.backup.PowerStatus;

import app.memory.Budget;
import app.memory.Cascade;
import app.memory.CascadeLog;
import app.memory.HttpChatClient;
import app.memory.GuardedStore;
import app.memory.LiteRtGenerator;
import app.memory.LlamaEmbedder;
import app.memory.LlamaTextGenerator;
import app.memory.PipelineFactory;
import app.memory.Reviser;
import app.memory.Consolidator;
import app.memory.ClaimAnalyzer;

import app.memory2.Database;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;

/**
 * Фоновый прогон Veldetra (WorkManager).
 *
 * Без ручного запуска и не на зарядке прогон требует батарею ≥30%, выключенный экран
 * и ≥4000 МБ свободной RAM. Без ручного запуска — не чаще раза в 30 минут.
 */
public class CascadeWorker extends Worker {

    /**
     * Used in both ForegroundInfo branches, so every run reuses and replaces the same
     * notification.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 4713;

    /** Защита от параллельных прогонов (двойной доставки WorkManager). */
    public static final AtomicBoolean running = new AtomicBoolean(false);

    public CascadeWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Прогон остановила система: считаем такие остановки и время последней.
        CascadeLog.log("⚠️ ПРОГОН ОБОРВАН СИСТЕМОЙ (не сам). Три таких подряд — и планировщик перестаёт "
                + "запускать задания на сутки. Если повторяется — MAX_RUN_MS всё ещё велик.");
        // Opens a connection of its own. Migrating first ensures the meta table exists before the
        // counter is read, and since readMetaLong returns 0 for a missing key, the first stop
        // stores 1.
        try (Database db = SqliteDatabase.open(getApplicationContext())) {
            SchemaMigrator.migrate(db);
            writeMetaLong(db, "cascade.stopped_by_system", readMetaLong(db, "cascade.stopped_by_system") + 1);
            writeMetaLong(db, "cascade.stopped_at_ms", System.currentTimeMillis());
        } catch (Throwable t) {
            CascadeLog.log("onStopped: счётчик не записан: " + t);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // The periodic request carries no input data, so it gets false here and goes through every
        // gate.
        boolean manualBypass = getInputData().getBoolean("manual", false);
        // Второй одновременный экземпляр сразу выходит.
        if (!running.compareAndSet(false, true)) {
            Log.i("MindCycle", "cascade already running — skip concurrent instance");
            return Result.success();
        }
        // Every return below, including the gated ones, passes through the outer finally, which
        // clears the flag.
        try {
            // Foreground-уведомление; сбой здесь прогон не останавливает.
            try {
                // get() blocks until the promotion finishes, so model loading starts only after
                // the foreground request has settled or failed.
                setForegroundAsync(createForegroundInfo(context)).get();
            } catch (Throwable ignored) { }
            // Диагностический дневник прогона; инициализируем до первого лога.
            CascadeLog.start(context.getFilesDir());
            boolean charging = PowerStatus.isCharging(context);
            int battery = batteryLevel(context);
            boolean screenOn = isScreenInteractive(context);
            CascadeLog.log("=== doWork manual=" + manualBypass + " power=" + charging
                    + " battery=" + battery + "% interactive=" + screenOn + " ===");

            // Гейты на батарее (ручной запуск их пропускает).
            if (!manualBypass && !charging && battery >= 0 && battery < 30) {
                CascadeLog.log("gated off (battery " + battery + "% < 30%) — skip");
                return Result.success();
            }
            if (!manualBypass && !charging && screenOn) {
                CascadeLog.log("gated off (screen on, on battery — defer to idle) — skip");
                return Result.success();
            }
            // -1 означает ошибку чтения: тогда гейт по памяти не срабатывает.
            if (!manualBypass && !charging) {
                long freeMb = availableMemoryMb(context);
                // As with battery, -1 means the gate does not apply. For example, 3900 MB free on
                // battery skips the run, while 4096 MB passes.
                if (freeMb >= 0 && freeMb < 4000) {
                    CascadeLog.log("gated off (свободной RAM " + freeMb + "МБ < 4000МБ "
                            + "— не свопим модель на батарее, ждём зарядки/освобождения памяти) — skip");
                    return Result.success();
                }
            }
            // Не чаще раза в 30 минут после последнего успешного прогона.
            if (!manualBypass) {
                long lastSuccess = getLastSuccessMs(context);
                // A missing time reads as 0, so the gap is huge and the first run passes. A run 20
                // minutes after success logs "20мин" and skips. A stored time in the future gives
                // a negative gap and also skips.
                long since = System.currentTimeMillis() - lastSuccess;
                if (since < 30 * 60 * 1000L) {
                    CascadeLog.log("gated off (последний прогон " + (since / 60000) + "мин назад < 30мин) — skip");
                    return Result.success();
                }
            }

            // Opened only after all gates pass, so skipped runs never touch the store or load
            // models.
            SqliteDatabase db = SqliteDatabase.open(context);
            LlamaTextGenerator reasoner = null;
            LlamaEmbedder embedder = null;
            // The models load inside the try, so a failed load still closes the database and any
            // model already open.
            try {
                long t0 = System.nanoTime();
                // Null when reasoner.gguf is missing; the HTTP client then takes its place when
                // claimAnalyzer is chosen.
                reasoner = openReasoner(context);
                CascadeLog.log("reasonerOpen=" + (reasoner != null ? "JNI(Qwen-4B)" : "null(no gguf)")
                        + " " + ((System.nanoTime() - t0) / 1_000_000) + "ms");
                long te = System.nanoTime();
                embedder = openEmbedder(context);
                CascadeLog.log("openEmbedder=" + (embedder != null ? "bge-m3" : "null(no gguf)")
                        + " " + ((System.nanoTime() - te) / 1_000_000) + "ms");
                // Migration runs before ingestion and before any meta counter is read or written.
                SchemaMigrator.migrate(db);
                int pulled = ConversationCapture.pull(context, db);
                if (pulled > 0) CascadeLog.log("ConversationCapture: +" + pulled + " реплик из разговоров");
                int calendarAdded = CalendarIngest.ingestCalendar(context, db);
                if (calendarAdded > 0) CascadeLog.log("CalendarIngest: +" + calendarAdded + " событий календаря");
                int noteChunks = NotesIngest.ingestNotes(context, db);
                if (noteChunks > 0) CascadeLog.log("NotesIngest: +" + noteChunks + " кусков заметок");
                // The same object is passed in both analyzer slots of Reviser, Cascade and
                // PipelineFactory.
                ClaimAnalyzer claimAnalyzer = reasoner != null ? reasoner : HttpChatClient.createDefault();
                CascadeLog.log("reasoner=" + (reasoner == null ? "HTTP-stand(dormant)" : "JNI(Qwen-4B)") + " embedder=" + (embedder != null) + " — Pipeline.runForward start");
                long tp = System.nanoTime();

                // Чередование: нечётный счётчик до инкремента — Cascade.runLife, иначе Pipeline.
                boolean lifeTurn = readMetaLong(db, "cascade.life_turn") % 2L == 1L;
                writeMetaLong(db, "cascade.life_turn", readMetaLong(db, "cascade.life_turn") + 1);

                // Каждый шестой прогон дополнительно проходит ревизию узлов.
                if (readMetaLong(db, "cascade.life_turn") % 6L == 0L) {
                    // All three budgets share a deadline of 1_500_000 ms (25 minutes from
                    // creation) and differ only in the first argument: 4, 9 or 20.
                    Budget leapBudget = new Budget(4, System.currentTimeMillis() + 1_500_000L);
                    Reviser.ReviseOptions leapOptions = Reviser.ReviseOptions.defaults();
                    leapOptions.batchSize = 2;
                    Reviser.ReviseStats leapStats = Reviser.reviseNodes(
                            db, claimAnalyzer, claimAnalyzer, embedder, leapBudget, leapOptions,
                            System.currentTimeMillis());
                    // The tp timer is not reset, so the following Cascade.runLife duration also
                    // includes the revision time.
                    CascadeLog.log("Pipeline.blindCycle done " + ((System.nanoTime() - tp) / 1_000_000)
                            + "ms — " + leapStats + " " + leapBudget);
                }
                if (lifeTurn) {
                    Budget budget = new Budget(9, System.currentTimeMillis() + 1_500_000L);
                    Cascade.Result life = Cascade.runLife(db, claimAnalyzer, claimAnalyzer,
                            embedder, budget, Cascade.Config.defaults(), System.currentTimeMillis());
                    CascadeLog.log("Cascade.runLife done " + ((System.nanoTime() - tp) / 1_000_000)
                            + "ms — " + life + " " + budget
                            + (budget.isExpired() ? " [остановлен по дедлайну прогона]" : ""));
                } else {
                    Budget budget = new Budget(20, System.currentTimeMillis() + 1_500_000L);
                    GuardedStore generator = new GuardedStore(claimAnalyzer,
                            new File(context.getFilesDir(), "e2b.litertlm"),
                            new File(context.getCacheDir(), "litert").getAbsolutePath());
                    PipelineFactory.Pipeline stats;
                    // The finally block closes the generator even if PipelineFactory.create
                    // throws.
                    try {
                        stats = PipelineFactory.create(db, generator, claimAnalyzer, embedder, budget,
                                System.currentTimeMillis());
                    } finally {
                        generator.close();
                    }
                    CascadeLog.log("Pipeline.runForward done " + ((System.nanoTime() - tp) / 1_000_000)
                            + "ms — " + stats + " " + budget
                            + (budget.isExpired() ? " [остановлен по дедлайну прогона]" : ""));
                }
                // Computed here but written only just before success. An exception in
                // consolidation or MorningRead therefore leaves the tick unchanged.
                long tickNow = readMetaLong(db, "cascade.tick") + 1;
                CascadeLog.log("consolidation: " + Consolidator.consolidateByEmbedding(db, embedder, System.currentTimeMillis()));

                // Эмбеддер больше не нужен: освобождаем память под генерацию.
                if (embedder != null) {
                    // Setting it to null stops the outer finally from closing it a second time.
                    embedder.close();
                    embedder = null;
                    CascadeLog.log("embedder освобождён перед MorningRead (память под генерацию)");
                }
                boolean morningGenerated;
                // Without the e2b.litertlm engine, generation goes through claimAnalyzer, which is
                // the HTTP client when no reasoner file exists.
                if (!MorningRead.isLiteRtReady(context)) {
                    morningGenerated = MorningRead.generateLlama(context, db, claimAnalyzer, System.currentTimeMillis(), manualBypass);
                    CascadeLog.log("MorningRead engine=llama.cpp (E2B недоступен)");
                } else {
                    if (reasoner != null) {
                        // Set to null for the same reason as the embedder: the outer finally skips
                        // null resources.
                        reasoner.close();
                        reasoner = null;
                        CascadeLog.log("Qwen-4B закрыт перед LiteRT-LM MorningRead (память под E2B)");
                    }
                    File liteRtCache = new File(context.getCacheDir(), "litert");
                    // The result of mkdirs is ignored; a directory that already exists is fine.
                    liteRtCache.mkdirs();
                    LiteRtGenerator engine = LiteRtGenerator.open(
                            new File(context.getFilesDir(), "e2b.litertlm").getAbsolutePath(),
                            2048, false, liteRtCache.getAbsolutePath());
                    try {
                        morningGenerated = MorningRead.generateLiteRt(context, db, engine, System.currentTimeMillis(), manualBypass);
                        CascadeLog.log("MorningRead engine=LiteRT-LM(E2B) open=" + (engine != null));
                    } finally {
                        // The null check allows for LiteRtGenerator.open returning null.
                        if (engine != null) engine.close();
                    }
                }
                if (morningGenerated) {
                    CascadeLog.log("MorningRead: сгенерирован утренний срез");
                }

                writeMetaLong(db, "cascade.tick", tickNow);
                // Reached only on the success path, so a failed run does not start the 30-minute
                // throttle and the next scheduled run may retry.
                setLastSuccessMs(context, System.currentTimeMillis());
                CascadeLog.log("=== doWork SUCCESS ===");
                return Result.success();
            } catch (final Exception e) {
                // Ошибка прогона не роняет задачу: возвращается тот же результат, что и при успехе.
                CascadeLog.log("=== doWork EXCEPTION: " + e + " ===");
                return Result.success();
            } finally {
                // Closes only what was not already released and set to null earlier in the run.
                if (embedder != null) embedder.close();
                if (reasoner != null) reasoner.close();
                db.close();
            }
        } finally {
            // Cleared last, after the database and models are closed, so a new instance cannot
            // start while they are still open.
            running.set(false);
        }
    }

    /** Уведомление для foreground-режима прогона. */
    public final ForegroundInfo createForegroundInfo(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Android keeps an existing channel with the same id, so creating it on every run does
            // not duplicate it.
            nm.createNotificationChannel(new NotificationChannel("veldetra-cascade-fg",
                    context.getString(R.string.misc_cascade_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(context, "veldetra-cascade-fg")
                .setContentTitle(context.getString(R.string.misc_cascade_notif_title))
                .setContentText(context.getString(R.string.misc_cascade_notif_text))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        // From API 34 a foreground service must declare a type; older versions use the untyped
        // constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new ForegroundInfo(FOREGROUND_NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        return new ForegroundInfo(FOREGROUND_NOTIFICATION_ID, notification);
    }

    /** Периодический прогон раз в час (уникальная задача, UPDATE). */
    public static void schedulePeriodic(Context context) {
        Constraints constraints = new Constraints.Builder().build();
        // Hourly period with no constraints. Because enqueueNow also updates the last-success
        // time, a periodic run within 30 minutes of a manual run is gated off.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(CascadeWorker.class, 1L, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        // UPDATE keeps the existing unique periodic work and applies this request to it instead of
        // cancelling and re-enrolling.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "veldetra-cascade", ExistingPeriodicWorkPolicy.UPDATE, req);
    }

    /** Ручной прогон сейчас: гейты по батарее, экрану, памяти и частоте пропускаются. */
    public static void enqueueNow(Context context) {
        try {
            // manual=true makes doWork bypass the battery, screen, RAM and 30-minute gates.
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(CascadeWorker.class)
                    .setInputData(new Data.Builder().putBoolean("manual", true).build())
                    .build();
            // A second call before the first request runs replaces the pending one, so only one
            // manual request stays queued.
            WorkManager.getInstance(context).enqueueUniqueWork(
                    "veldetra-cascade-now", ExistingWorkPolicy.REPLACE, req);
        } catch (Throwable ignored) { }
    }

    /** Разовый прогон-замер с ограничением WorkManager; заменяет уже поставленный. */
    public static void enqueueMeasure(Context context) {
        try {
            // The charging requirement is the only constraint here. Input still says manual=false
            // below, so all of doWork's own gates apply as well.
            Constraints constraints = new Constraints.Builder().setRequiresCharging(true).build();
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(CascadeWorker.class)
                    .setConstraints(constraints)
                    .setInputData(new Data.Builder().putBoolean("manual", false).build())
                    .build();
            WorkManager.getInstance(context).enqueueUniqueWork(
                    "veldetra-cascade-measure", ExistingWorkPolicy.REPLACE, req);
        } catch (Throwable ignored) { }
    }

    /** Отложенный на 10 минут разовый прогон; уже поставленный не заменяется (KEEP). */
    public static void enqueueReady(Context context) {
        try {
            // manual=false: after the delay, every gate in doWork still applies.
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(CascadeWorker.class)
                    .setInitialDelay(10, java.util.concurrent.TimeUnit.MINUTES)
                    .setInputData(new Data.Builder().putBoolean("manual", false).build())
                    .build();
            // KEEP means repeated calls while a request is pending do not push the 10-minute delay
            // further back.
            WorkManager.getInstance(context).enqueueUniqueWork(
                    "veldetra-cascade-ready", ExistingWorkPolicy.KEEP, req);
        } catch (Throwable ignored) { }
    }

    // --- helpers ----------------------

    /** Читает числовое значение из meta; 0 при отсутствии ключа или ошибке. */
    public static long readMetaLong(Database db, String k) {
        // Values are stored as text. A missing row, a non-numeric value or a query error all give
        // 0, so counters start from zero.
        try (Database.RowCursor cur = db.query("SELECT v FROM meta WHERE k = ?", k)) {
            return cur.next() ? Long.parseLong(cur.getString("v")) : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Пишет числовое значение в meta (INSERT OR REPLACE). */
    public static void writeMetaLong(Database db, String k, long v) {
        // Stores the number as a decimal string, which readMetaLong parses back with
        // Long.parseLong.
        db.insert("INSERT OR REPLACE INTO meta (k, v) VALUES (?, ?)", k, String.valueOf(v));
    }

    /** @return эмбеддер из embedder.gguf или null, если файла нет. */
    public static LlamaEmbedder openEmbedder(Context context) {
        File file = new File(context.getFilesDir(), "embedder.gguf");
        if (!file.exists()) {
            return null;
        }
        // Half the cores, but at least 2. For example, 8 cores give 4 threads and 2 cores give 2.
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        return LlamaEmbedder.open(file.getAbsolutePath(), threads, 512);
    }

    /** @return генератор из reasoner.gguf или null, если файла нет. */
    public static LlamaTextGenerator openReasoner(Context context) {
        File file = new File(context.getFilesDir(), "reasoner.gguf");
        if (!file.exists()) {
            return null;
        }
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        // Same thread rule as openEmbedder.
        return LlamaTextGenerator.create(file.getAbsolutePath(), threads, 4096);
    }

    /** @return true, если экран интерактивен; false при ошибке чтения. */
    public static boolean isScreenInteractive(final Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A null manager or an exception gives false, so a failed read never trips the screen
            // gate in doWork.
            if (pm != null && pm.isInteractive()) return true;
        } catch (Exception ignored) { }
        return false;
    }

    /** @return свободная ОЗУ устройства в МБ или -1 при ошибке чтения. */
    public static long availableMemoryMb(final Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return -1L;
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // availMem is in bytes. For example, 4_294_967_296 / 1_048_576 = 4096 MB, which passes
            // doWork's 4000 MB gate.
            return mi.availMem / (1024L * 1024L);
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /** @return процент заряда батареи (0..100), -1 при ошибке. */
    public static int batteryLevel(final Context context) {
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // The capacity property is the remaining charge as a percentage. A null manager or an
            // exception falls through to -1.
            if (bm != null) return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Exception ignored) { }
        return -1;
    }

    /** @return время последнего успешного прогона (epoch ms), 0 если его не было. */
    public static long getLastSuccessMs(final Context context) {
        // Same preferences file and key as setLastSuccessMs, which writes them with apply.
        return context.getSharedPreferences("veldetra_cascade", Context.MODE_PRIVATE)
                .getLong("last_success_ms", 0L);
    }

    public static void setLastSuccessMs(final Context context, long timeMs) {
        context.getSharedPreferences("veldetra_cascade", Context.MODE_PRIVATE)
                .edit().putLong("last_success_ms", timeMs).apply();
    }

}
