/*
 * Shows a scrolling, full-screen list of pending interview questions inside the shared sheet
 * layout. Each resume calls loadContent, which puts a placeholder on screen and then, on a
 * background thread, opens and migrates the database, recomputes topic coverage and reads the
 * pending questions. The result is posted back to the UI thread and drawn by renderList, where a
 * null list stands for a failed load. InterviewViews draws the questions and calls back into
 * loadContent after a save, so the list reloads; its pending callback is cleared on each load and
 * on pause.
 */
package io.veldetra.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.launcher3.R;

import java.util.List;

import app.backup.SheetUi;

import app.memory2.Database;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;
import app.memory2.TopicClassifier;

/**
 * Full-screen interview screen: shows the pending question list, which is
 * built off the main thread and rebuilt whenever the question views report
 * a change.
 */
public class InterviewActivity extends Activity {

    /**
     * Holds the header and question views; loadContent and renderList clear and refill it while
     * the ScrollView and the sheet stay in place.
     */
    private LinearLayout content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the display on while the interview is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = toPx(18);
        // The sides, top and bottom use different padding; at density 2 that is 36 px on the
        // sides, 12 px on top and 56 px at the bottom.
        content.setPadding(pad, toPx(6), pad, toPx(28));
        scroll.addView(content);
        // Wrap the scroll view in the shared sheet layout.
        setContentView(SheetUi.wrapInSheet(this, scroll, 0xFF0F0F18, 0xFF79798F));
        SheetUi.styleFullSheet(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreate rebuilds the list every time the screen returns to
        // the foreground.
        loadContent();
    }

    /** Off the main thread: build the question list, then render it. */
    private void loadContent() {
        // Cleared before the old views are removed, matching the same call in onPause.
        InterviewViews.clearPendingCallback();
        content.removeAllViews();
        TextView loading = new TextView(this);
        loading.setText("…");
        loading.setTextColor(0xFF79798F);
        loading.setTextSize(15f);
        loading.setPadding(0, toPx(20), 0, 0);
        content.addView(loading);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<InterviewManager.Question> questions;
                try {
                    Database db = SqliteDatabase.open(InterviewActivity.this);
                    try {
                        SchemaMigrator.migrate(db);
                        // Runs on the same open connection before pendingQuestions, so the
                        // questions are read after coverage has been recomputed.
                        TopicClassifier.recomputeCoverage(
                                db, System.currentTimeMillis());
                        questions = InterviewManager.pendingQuestions(db);
                    } finally { db.close(); }
                } catch (Throwable e) {
                    // Any failure shows the "unavailable" note instead of the list.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // The isFinishing check skips drawing when the activity is closing by
                            // the time the thread finishes.
                            if (!isFinishing()) renderList(null);
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (!isFinishing()) renderList(questions);
                    }
                });
            }
        }).start();
    }

    /**
     * Draws the fixed header of eyebrow, title and note on every call, then either the unavailable
     * note or the question section.
     */
    private void renderList(List<InterviewManager.Question> questions) {
        content.removeAllViews();
        TextView eyebrow = new TextView(this);
        eyebrow.setText(getString(R.string.profile_talk_eyebrow));
        eyebrow.setTextColor(0xFF8B83F5);
        eyebrow.setTextSize(11.5f);
        eyebrow.setLetterSpacing(0.12f);
        content.addView(eyebrow);
        TextView title = new TextView(this);
        title.setText(getString(R.string.profile_talk_title));
        title.setTextColor(0xFFECECF6);
        title.setTextSize(26f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, toPx(8), 0, toPx(8));
        content.addView(title);
        TextView note = new TextView(this);
        note.setText(getString(R.string.profile_talk_note));
        note.setTextColor(0xFFB7B7CE);
        note.setTextSize(14f);
        // Adds 2 dp of extra space between lines with a multiplier of 1, so line height changes
        // only by that addition.
        note.setLineSpacing(toPx(2), 1f);
        content.addView(note);

        // Null is passed only by the failure branch in loadContent.
        if (questions == null) {
            TextView failed = new TextView(this);
            failed.setText(getString(R.string.profile_talk_unavailable));
            failed.setTextColor(0xFF79798F);
            failed.setTextSize(13.5f);
            failed.setPadding(0, toPx(22), 0, 0);
            content.addView(failed);
            return;
        }
        // The callback reloads the whole list.
        InterviewViews.buildInterviewSection(this, content, questions,
                new InterviewViews.OnSavedListener() {
                    @Override public void onSaved() {
                        loadContent();
                    }
                });
    }

    @Override public void onPause() {
        super.onPause();
        // Keeps the callback registered through buildInterviewSection from staying pending while
        // the activity is paused.
        InterviewViews.clearPendingCallback();
    }

    private int toPx(int dp) {
        // The same dp-to-pixel rounding as the backup screen: 18 dp at density 3 gives 54 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
