/*
 * Builds a settings screen in code, with no XML layout: showSetupScreen clears one vertical
 * LinearLayout and refills it from the current file and download state on every resume and after
 * each action. The screen shows one section, the local model. A download runs on a plain thread
 * started by startDownload. It records progress in static volatile fields and posts updates to
 * whichever instance is in shown, so a recreated screen picks the download up. Launched with the
 * extra action=setground, onResume sets the wallpaper and finishes instead.
 */
package io.veldetra.app;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher3.R;

import java.io.File;

/**
 * Экран настройки локальной модели: скачивание с прогрессом и удаление.
 * С action=setground вместо этого ставит тёмные обои.
 */
public class ModelSetupActivity extends Activity {

    /**
     * Root container; every add* helper appends to it and showSetupScreen empties it first.
     */
    public LinearLayout layout;

    /**
     * These fields are shared between the UI thread and the download thread, hence volatile. They
     * belong to the class, so a screen recreated during a download (a rotation) shows it and
     * starts no second one.
     */
    public static volatile boolean downloading = false;
    /**
     * Which model the running download is for; addModelSection shows progress only in the section
     * whose isGemma matches.
     */
    public static volatile boolean gemma = false;

    /**
     * Ranges 0 to 100 when the total is known and stays 0 when it is not.
     */
    public static volatile int percent = 0;

    /**
     * Whole mebibytes, truncated: 5,000,000 bytes gives 4.
     */
    public static volatile long downloadedMb = 0;

    /** The screen resumed last, which the download reports to; null once it is destroyed. */
    public static volatile ModelSetupActivity shown;

    /**
     * Set only when a section renders a running download; updateProgressText does nothing while it
     * is null.
     */
    public TextView progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the empty container is made here; content comes from onResume, so returning to the
        // screen refreshes the state.
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(20);
        layout.setPadding(pad, pad, pad, pad);
        setContentView(layout);
    }

    @Override
    public void onDestroy() {
        // Compared first so an older screen being destroyed does not clear the reference a newer
        // one set.
        if (shown == this) shown = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the action check, so even the wallpaper-only launch briefly becomes the
        // progress target.
        shown = this;

        if ("setground".equals(getIntent().getStringExtra("action"))) {
            applyDarkWallpaper();
            finish();
            return;
        }
        showSetupScreen();
    }

    public final void applyDarkWallpaper() {
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Math.max keeps both sides at least 1, since createBitmap rejects a zero size.
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, dm.widthPixels),
                    Math.max(1, dm.heightPixels), Bitmap.Config.ARGB_8888);
            bmp.eraseColor(0xFF0F0F18);
            android.app.WallpaperManager wm =
                    android.app.WallpaperManager.getInstance(this);
            wm.setBitmap(bmp);
            // Kept in its own try so that, after the wallpaper is already set, a failure here
            // still ends in the success toast.
            try {
                wm.forgetLoadedWallpaper();
            } catch (Throwable ignore) {
            }
            bmp.recycle();
            showToast(getString(R.string.setup_dark_ground_restored));
        } catch (Throwable t) {
            // String.valueOf turns a missing message into the text null rather than failing.
            showToast(getString(R.string.setup_wallpaper_failed, String.valueOf(t.getMessage())));
        }
    }

    public final void showSetupScreen() {
        layout.removeAllViews();

        addTitle(getString(R.string.setup_model_title));
        addBodyText(getString(R.string.setup_model_body));

        File gemmaModel = new File(getFilesDir(), "e2b.litertlm");
        addModelSection(
                getString(R.string.setup_model_local_title),
                getString(R.string.setup_model_local_desc),
                gemmaModel,
                true);

    }

    public final void addModelSection(String title, String desc,
                                      File model, boolean isGemma) {
        addTitle(title);
        addBodyText(desc);

        // While this section's model downloads, the progress line replaces the download and delete
        // buttons, so neither can be pressed again.
        if (downloading && gemma == isGemma) {
            progressView = new TextView(this);
            progressView.setTextSize(15);
            // The first text uses the keep-screen string; later updates switch to
            // setup_model_progress.
            progressView.setText(getString(
                    R.string.setup_model_progress_keep_screen,
                    percent, downloadedMb));
            layout.addView(progressView);
            return;
        }

        // Any non-empty file counts as installed; size is shown in whole MiB, e.g. 3,500,000,000
        // bytes shows 3337.
        if (model.isFile() && model.length() > 0) {
            addBodyText(getString(R.string.setup_model_installed,
                    model.length() / (1024 * 1024)));
            addButton(getString(R.string.setup_delete),
                    v -> onDeleteClicked(model, isGemma, v));
            return;
        }

        addButton(getString(R.string.setup_download_wifi), v -> onDownloadClicked(isGemma, v));
    }

    public final void onDownloadClicked(boolean isGemma, View v) {
        startDownload(isGemma);
    }

    public final void startDownload(boolean downloadGemma) {

        // Check and set both happen on the UI thread from a click, so two clicks cannot start two
        // threads.
        if (downloading) {
            return;
        }

        downloading = true;
        gemma = downloadGemma;
        percent = 0;
        downloadedMb = 0;

        // Rebuilds with downloading already true, so the section shows its progress line at once.
        showSetupScreen();

        final Context appCtx = getApplicationContext();
        // The application context keeps the download independent of this activity; this is
        // captured only as a fallback target.
        new Thread(() -> {
            FileDownloader.ProgressListener progress =
                    this::onDownloadProgress;

            FileDownloader.DownloadResult result = downloadGemma
                    ? ModelDownloadWorker.downloadGemma(appCtx, progress)
                    : ModelDownloadWorker.downloadReasoner(appCtx, progress);

            // Cleared before posting the result, so the rebuilt screen shows the installed or
            // download state, not progress.
            downloading = false;
            runOnUiThread(() -> (shown != null ? shown : this).onDownloadFinished(result));
        }, "model-direct-dl").start();
    }

    /**
     * Runs on the download thread. With done=52,428,800 and total=209,715,200 it stores 50 MB and
     * 25 percent; done*100 stays in long arithmetic.
     */
    public final void onDownloadProgress(long done, long total) {
        downloadedMb = done / (1024 * 1024);
        percent = total > 0 ? (int) (done * 100 / total) : 0;
        // shown is read when the task runs, so the update reaches the screen resumed last.
        runOnUiThread(() -> { if (shown != null) shown.updateProgressText(); });
    }

    public final void updateProgressText() {
        if (progressView != null) {
            progressView.setText(getString(R.string.setup_model_progress,
                    percent, downloadedMb));
        }
    }

    /**
     * Any result other than the two successes, null included, shows the failure toast with its
     * printed name.
     */
    public final void onDownloadFinished(FileDownloader.DownloadResult result) {
        if (result == FileDownloader.DownloadResult.DOWNLOADED
                || result == FileDownloader.DownloadResult.INSTALLED_ALREADY) {
            showToast(getString(R.string.setup_model_installed_toast));
        } else {
            showToast(getString(R.string.setup_model_download_failed, String.valueOf(result)));
        }
        showSetupScreen();
    }

    public final void onDeleteClicked(File model, boolean isGemma, View v) {
        deleteFile(model);
        // Also removes the partial file beside it, e.g. e2b.litertlm.part, so a later download
        // starts from zero.
        deleteFile(new File(model.getParentFile(), model.getName() + ".part"));

        // Deleting the reasoner queues the background worker, which downloads reasoner.gguf again.
        if (!isGemma) {
            ModelDownloadWorker.enqueue(this);
        }

        showToast(getString(R.string.setup_deleted));
        showSetupScreen();
    }

    /**
     * A missing file is a no-op; the result of delete is ignored.
     */
    public static void deleteFile(File f) {
        if (f.exists()) {
            f.delete();
        }
    }

    public final void addTitle(String text) {
        TextView title = new TextView(this);
        title.setText(text);
        title.setTextSize(22);
        title.setPadding(0, 0, 0, dpToPx(12));
        layout.addView(title);
    }

    public final void addBodyText(String text) {
        TextView body = new TextView(this);
        body.setText(text);
        body.setTextSize(15);
        body.setPadding(0, 0, 0, dpToPx(16));
        layout.addView(body);
    }

    public final void addButton(String text, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(8);
        button.setLayoutParams(params);
        button.setOnClickListener(onClick);
        layout.addView(button);
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.625 is 52.5, which gives 53.
     */
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
