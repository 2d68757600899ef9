package io.veldetra.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.changelog.ReceiptWindow;
import app.memory.PiiDetector;
import app.memory.ProfileKeywords;
import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.ProvenanceDao;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;

/**
 * Что Линкеон о тебе понял: действующие узлы локального профиля с их уверенностью, опорой на
 * записи и причиной, по которой узел остаётся на телефоне. Всё читается с устройства.
 */
public class TrustSurfaceActivity extends Activity {

    public LinearLayout list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroller = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int p = dp(20);
        list.setPadding(p, p, p, p);
        scroller.addView(list);
        setContentView(scroller);
    }

    @Override
    public void onResume() {
        super.onResume();
        list.removeAllViews();
        addText("Что Линкеон о тебе понял", 22, dp(10));
        addText("Догадки о тебе с опорой на записи. Уверенность честная, всё на устройстве.", 15, dp(16));
        final TextView loading = addText("Загружаю…", 14, 0);
        new Thread(() -> {
            List<String[]> rows = loadRows();
            runOnUiThread(() -> showRows(loading, rows));
        }).start();
    }

    /** Title and detail line of each active node, or null when the store can't be read. */
    public final List<String[]> loadRows() {
        long now = System.currentTimeMillis();
        List<String[]> rows = new ArrayList<>();
        try {
            Database db = SqliteDatabase.open(this);
            try {
                SchemaMigrator.migrate(db);
                DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM);
                ProfileKeywords keywords = ProfileKeywords.fromDatabase(db);
                for (NodeStore.NodeRecord n : NodeStore.findActive(db, now)) {
                    int records = ProvenanceDao.getRawForNode(db, n.id).size();
                    long last = ReceiptWindow.lastReceivedAt(db, n.id);
                    String detail = "уверенность " + Math.round(n.confidence * 100) + "%"
                            + " · записей: " + records
                            + (last > 0 ? " · последняя " + date.format(new Date(last)) : "")
                            + (ReceiptWindow.isWithinYear(last, now) ? "" : " · давно без подтверждения");
                    // Why the node never leaves the phone, when it doesn't.
                    String kept = PiiDetector.describeNode(n, keywords);
                    if (kept != null) detail += "\n" + kept;
                    rows.add(new String[] {n.content, detail});
                }
            } finally {
                db.close();
            }
        } catch (Exception e) {
            return null;
        }
        return rows;
    }

    public final void showRows(TextView loading, List<String[]> rows) {
        if (isFinishing()) return;
        if (rows == null) {
            loading.setText("Не удалось прочитать профиль");
            return;
        }
        if (rows.isEmpty()) {
            loading.setText("Пока ничего: профиль собирается ночью из твоих записей.");
            return;
        }
        list.removeView(loading);
        for (String[] row : rows) {
            addText("•  " + row[0], 17, dp(2));
            addText(row[1], 13, dp(10));
        }
    }

    public final TextView addText(String text, int size, int bottom) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(size);
        t.setPadding(0, 0, 0, bottom);
        list.addView(t);
        return t;
    }

    public final int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
