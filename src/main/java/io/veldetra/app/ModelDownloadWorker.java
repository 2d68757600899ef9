/*
 * Downloads large model files over HTTP into the app's files directory, resuming from a byte
 * offset with Range requests. Each download builds a RangedUrlSource from the configured host plus
 * a fixed path and passes it, a target file and a fixed digest string to
 * FileDownloader.downloadVerified. The static helpers serve callers such as ModelSetupActivity,
 * which pass a progress listener. The WorkManager entry point fetches the reasoner file in the
 * background as a foreground job where possible, and maps the result to success, retry or failure.
 */
package io.veldetra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.launcher3.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import qm.IoFailure;

import androidx.core.app.NotificationCompat;

/**
 * WorkManager worker that fetches only reasoner.gguf; the static members can be used without a
 * worker instance.
 */
public class ModelDownloadWorker extends Worker {


    public ModelDownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * A unique name with KEEP means that while work under this name is enqueued or running, a
     * further call adds nothing.
     */
    public static void enqueue(Context context) {

        WorkManager.getInstance(context).enqueueUniqueWork("veldetra-model-download",
                ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(ModelDownloadWorker.class));
    }

    /**
     * Byte source for one URL; each call opens its own connection, so size and every read are
     * separate HTTP requests.
     */
    public static final class RangedUrlSource
            implements FileDownloader.ByteSource {
        public final String url;

        public RangedUrlSource(String url) {
            this.url = url;
        }

        /**
         * Only a 2xx reply counts; an absent or zero length also throws, since
         * getContentLengthLong gives -1 without the header. The finally block closes the
         * connection on both paths.
         */
        @Override public long size() throws IOException {
            HttpURLConnection c = connect("HEAD", -1);
            try {
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HEAD " + code);
                }
                long len = c.getContentLengthLong();
                if (len <= 0) {
                    throw new IOException("нет Content-Length");
                }
                return len;
            } finally {
                c.disconnect();
            }
        }

        /**
         * 206 is the reply to a ranged request, and a plain 200 is accepted too. Any other code
         * closes the connection and throws an IOException.
         */
        @Override public InputStream openStream(long offset)
                throws IOException {
            HttpURLConnection c = connect("GET", offset);
            int code = c.getResponseCode();
            if (code != 206 && code != 200) {
                c.disconnect();
                IoFailure.fail("GET ", code);
                return null;
            }
            // The connection is not disconnected here, so the caller owns the returned stream and
            // must close it. A 200 is the normal reply when offset is 0, because connect then
            // sends no Range header.
            return c.getInputStream();
        }

        /**
         * Returns an unopened connection: nothing goes out until getResponseCode or a stream is
         * requested. Timeouts are 20 s to connect and 60 s per read.
         */
        public final HttpURLConnection connect(String method, long offset)
                throws IOException {
            HttpURLConnection c = (HttpURLConnection)
                    new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(20_000);
            c.setReadTimeout(60_000);
            // size passes -1 and a fresh download passes 0, so neither sends a Range; offset
            // 1048576 sends bytes=1048576- for everything from that byte on.
            if (offset > 0) {
                c.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            return c;
        }
    }

    /**
     * The models host. The "models_host" setting (prefs "veldetra_models") points it at another
     * server, for example a local mirror.
     */
    public static String modelUrl(Context ctx, String path) {
        // The path is appended to the host as is, so the stored host should carry no trailing
        // slash.
        return ctx.getSharedPreferences("veldetra_models", Context.MODE_PRIVATE)
                .getString("models_host", "https://models.example") + path;
    }

    public static FileDownloader.DownloadResult downloadGemma(Context ctx,
                                                              FileDownloader.ProgressListener progress) {
        // The file name must match the one ModelSetupActivity checks and deletes.
        File target = new File(ctx.getFilesDir(), "e2b.litertlm");
        return FileDownloader.downloadVerified(
                new RangedUrlSource(
                        modelUrl(ctx, "/static/models/gemma-4-E2B-it.litertlm")),
                target,
                "181938105e0eefd105961417e8da75903eacda102c4fce9ce90f50b97139a63c",
                progress);
    }

    public static FileDownloader.DownloadResult downloadReasoner(Context ctx,
                                                                 FileDownloader.ProgressListener progress) {
        File target = new File(ctx.getFilesDir(), "reasoner.gguf");
        return FileDownloader.downloadVerified(
                new RangedUrlSource(
                        modelUrl(ctx, "/static/models/reasoner-qwen35-4b-q4km.gguf")),
                target,
                "00fe7986ff5f6b463e62455821146049db6f9313603938a70800d1fb69ef11a4",
                progress);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            // get() blocks until the foreground request completes or throws.
            setForegroundAsync(createForegroundInfo()).get();
        } catch (Throwable ignore) {
            // без foreground-режима докачиваем как обычный воркер
        }
        // Same file, path and digest as downloadReasoner, but with no progress listener because no
        // screen is attached.
        File dest = new File(getApplicationContext().getFilesDir(),
                "reasoner.gguf");
        FileDownloader.DownloadResult r = FileDownloader.downloadVerified(
                new RangedUrlSource(modelUrl(getApplicationContext(),
                        "/static/models/reasoner-qwen35-4b-q4km.gguf")),
                dest,
                "00fe7986ff5f6b463e62455821146049db6f9313603938a70800d1fb69ef11a4",
                null);
        // IO_FAILED asks WorkManager for a later rerun; every other outcome besides the two
        // successes ends the work as failed, with no retry.
        switch (r) {
            case DOWNLOADED:
            case INSTALLED_ALREADY:
                return ListenableWorker.Result.success();
            case IO_FAILED:
                return ListenableWorker.Result.retry();
            default:
                return ListenableWorker.Result.failure();
        }
    }

    /**
     * Fixed ID so each run posts and replaces the same notification.
     */
    private static final int NOTIF_ID = 4711;
    private static final String NOTIF_CHANNEL = "veldetra-model";

    /**
     * Creating a channel with an existing ID does not duplicate it, so this can run on every
     * doWork.
     */
    public final ForegroundInfo createForegroundInfo() {
        Context ctx = getApplicationContext();
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(
                    NOTIF_CHANNEL,
                    ctx.getString(R.string.setup_notif_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder
                builder = new NotificationCompat.Builder(ctx, NOTIF_CHANNEL)
                .setContentTitle(ctx.getString(R.string.setup_notif_title))
                .setContentText(ctx.getString(R.string.setup_notif_text))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true);
        Notification n = builder.build();
        // From API 34 the data-sync foreground type is passed explicitly; older versions use the
        // constructor without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new ForegroundInfo(NOTIF_ID, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(NOTIF_ID, n);
    }
}
