package io.veldetra.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.launcher3.R;

import java.util.ArrayList;
import java.util.List;

import app.backup.SheetUi;

import app.changelog.Assertions;
import app.changelog.ChangeLog;
import app.changelog.ReceiptWindow;

import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;

/**
 * Shows how the profile moved: the unseen changes in the local store.
 *
 * Two parts:
 *
 *   1. "New since last time": facts that appeared during the last week.
 *   2. The other recent changes, listed one by one.
 *
 * No backend, no account: this reads the local store.
 */
public class NightlyActivity extends Activity {

  public LinearLayout container;

  /** Month names, indexed by Calendar.MONTH (0-based). */
  public static final int[] monthNames = new int[] {
      R.string.profile_month_01, R.string.profile_month_02, R.string.profile_month_03,
      R.string.profile_month_04, R.string.profile_month_05, R.string.profile_month_06,
      R.string.profile_month_07, R.string.profile_month_08, R.string.profile_month_09,
      R.string.profile_month_10, R.string.profile_month_11, R.string.profile_month_12
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);

    container = new LinearLayout(this);
    container.setOrientation(LinearLayout.VERTICAL);
    int padH = dp(18);
    container.setPadding(padH, dp(6), padH, dp(28));
    scroll.addView(container);

    // Wrap the scroll view in the shared sheet chrome.
    setContentView(SheetUi.wrapInSheet(this, scroll,
        0xFF0F0F18, 0xFF79798F));
    SheetUi.styleSheet(this);
  }

  @Override public void onResume() {
    super.onResume();
    reload();
  }

  /** Load the changes off the main thread, then repaint. */
  public final void reload() {
    // Each onResume starts a fresh load. The placeholder replaces whatever was painted before.
    container.removeAllViews();
    TextView loading = new TextView(this);
    loading.setText("…");
    loading.setTextColor(0xFF79798F);
    loading.setTextSize(15);
    loading.setPadding(0, dp(20), 0, 0);
    container.addView(loading);

    new Thread(new Runnable() { public void run() {
      final List<ChangeLog.Change> learned = new ArrayList<ChangeLog.Change>();
      final List<ChangeLog.Change> recent  = new ArrayList<ChangeLog.Change>();
      String failure = null;
      try {
        Database db = SqliteDatabase.open(NightlyActivity.this);
        try {
          // Runs on every open, before any query, so the tables read below exist in the expected
          // shape.
          SchemaMigrator.migrate(db);
          learned.addAll(queryAppearedChanges(db, 20));
          recent.addAll(queryShiftedChanges(db, 30));

          // Opening the surface acknowledges what it showed, so the next open shows
          // only what arrived after this.
          List<ChangeLog.Change> shown = new ArrayList<ChangeLog.Change>(learned);
          shown.addAll(recent);
          // Both lists are marked seen before showResult removes duplicates and blank labels, so
          // rows that never get a card are acknowledged as well. Marking also happens when the
          // activity is already finishing.
          if (!shown.isEmpty()) ChangeLog.markAllSeen(db, shown);
        } finally { db.close(); }
      } catch (final Throwable t) {
        // Any failure, including an Error, ends up as text on screen. A Throwable with no message
        // shows the literal "null" after the colon.
        failure = t.getClass().getSimpleName() + ": " + t.getMessage();
      }
      // This is an effectively final copy, so the UI runnable can capture it.
      final String error = failure;
      runOnUiThread(new Runnable() { public void run() {
        // The result may arrive after the user has left. A finishing activity is not repainted.
        if (isFinishing()) return;
        showResult(learned, recent, error);
      }});
    }}).start();
  }

  /** Paint the header, then the two parts. */
  public final void showResult(List<ChangeLog.Change> learned, List<ChangeLog.Change> recent,
                          String error) {
    container.removeAllViews();
    addHeader();

    if (error != null) {
      addMessage(getString(R.string.profile_read_failed, error), 0xFFB7B7CE);
      return;
    }

    // The same fact can show up in both parts; it is shown once.
    java.util.Set<String> seen = new java.util.HashSet<String>();
    // Order matters: learned runs first and fills the shared set, so a label present in both parts
    // keeps its "new" card and the shifted duplicate is dropped.
    learned = filterUnique(learned, seen);
    recent  = filterUnique(recent, seen);

    // This is tested after the duplicate and blank-label filtering, so rows that all get no card
    // still show the empty message.
    if (learned.isEmpty() && recent.isEmpty()) {
      addMessage(getString(R.string.profile_nightly_empty), 0xFFB7B7CE);
      return;
    }

    // New facts lead, the other changes follow. An empty part is left out.
    if (!learned.isEmpty()) {
      addSectionHeader(getString(R.string.profile_nightly_sec_learned));
      for (final ChangeLog.Change ch : learned) addLearnedCard(ch);
    }
    if (!recent.isEmpty()) {
      addSectionHeader(getString(R.string.profile_nightly_sec_shifted));
      for (final ChangeLog.Change ch : recent) addShiftedCard(ch);
    }
  }

  /** Card for a newly learned fact, with a button to reject it. */
  public final void addLearnedCard(final ChangeLog.Change ch) {
    final LinearLayout card = createCard();

    TextView badge = new TextView(this);
    badge.setText(getString(R.string.profile_nightly_badge_new));
    badge.setTextColor(0xFF3FBBA4);
    badge.setTextSize(11.5f);
    card.addView(badge);

    TextView title = new TextView(this);
    String content = ch.label == null ? "" : ch.label;
    title.setText(collapseText(content));
    title.setTextColor(0xFFECECF6);
    title.setTextSize(15);
    title.setLineSpacing(dp(2), 1.0f);
    title.setPadding(0, dp(8), 0, 0);
    card.addView(title);

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    alp.topMargin = dp(12);
    actions.setLayoutParams(alp);

    TextView rejectButton = createButton(getString(R.string.profile_nightly_reject),
        0x22FFFFFF, 0xFFB7B7CE, false, new android.view.View.OnClickListener() {
      // This captures this card and node id, so the click removes exactly the card it belongs to.
      public void onClick(android.view.View v) { rejectChange(ch.nodeId, card); }});
    actions.addView(rejectButton);
    card.addView(actions);
    container.addView(card);
  }

  /** Removes the card and withdraws the node in the background. */
  public final void rejectChange(final long nodeId, final LinearLayout card) {
    // The card disappears at once, before the background write. If opening, migrating or
    // weakening throws, the card comes back in its place and no toast shows.
    final int at = container.indexOfChild(card);
    container.removeView(card);
    new Thread(new Runnable() { public void run() {
      boolean withdrawn = false;
      try {
        Database db = SqliteDatabase.open(NightlyActivity.this);
        try {
          SchemaMigrator.migrate(db);
          long now = System.currentTimeMillis();
          Assertions.weaken(db, nodeId, now);
          withdrawn = true;
        } finally { db.close(); }
      } catch (Throwable ignored) {}
      final boolean done = withdrawn;
      runOnUiThread(new Runnable() { public void run() {
        if (isFinishing()) return;
        if (!done) { container.addView(card, Math.min(at, container.getChildCount())); return; }
        android.widget.Toast.makeText(NightlyActivity.this,
            getString(R.string.profile_nightly_rejected_toast),
            android.widget.Toast.LENGTH_SHORT).show();
      }});
    }}).start();
  }

  /** Card for a changed fact: kind, label, detail line and provenance. */
  public final void addShiftedCard(ChangeLog.Change ch) {
    LinearLayout card = createCard();

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);

    TextView kind = new TextView(this);
    kind.setText(labelForKind(ch.kind));
    kind.setTextColor(colorForKind(ch.kind));
    kind.setTextSize(12.5f);
    kind.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    kind.setPadding(0, 0, dp(10), 0);
    row.addView(kind);

    TextView label = new TextView(this);
    String content = ch.label == null ? "" : ch.label;
    label.setText(collapseText(content));
    label.setTextColor(0xFFECECF6);
    label.setTextSize(14.5f);
    label.setLineSpacing(dp(2), 1.0f);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
    label.setLayoutParams(lp);
    row.addView(label);

    card.addView(row);

    // Detail line: per kind.
    String detail = buildDetail(ch);
    if (detail != null) {
      TextView det = new TextView(this);
      det.setText(detail);
      det.setTextColor(0xFF79798F);
      det.setTextSize(12f);
      det.setPadding(0, dp(4), 0, 0);
      card.addView(det);
    }

    // Month and year of the revision; left out when ReceiptWindow.isWithinYear holds.
    long nowMs = System.currentTimeMillis();
    // For "appeared" rows the revision is the change time; for shifted rows it is
    // ReceiptWindow.lastReceivedAt for the node. The provenance line is added only when the
    // revision is outside that window.
    String prov = ReceiptWindow.isWithinYear(ch.revision, nowMs)
        ? null : formatProvenance(ch.revision);
    if (prov != null) {
      TextView provView = new TextView(this);
      provView.setText(prov);
      provView.setTextColor(0xFF79798F);
      provView.setTextSize(11.5f);
      provView.setPadding(0, dp(4), 0, 0);
      card.addView(provView);
    }

    container.addView(card);
  }

  /** The related node's text for superseded and contested rows, else the confidence
   *  change; null when neither is known. */
  public final String buildDetail(ChangeLog.Change ch) {
    // superseded and contested rows show the related node's text when it was resolved. Otherwise
    // they fall through to the confidence pair.
    if ("superseded".equals(ch.kind) && ch.source != null)
      return getString(R.string.profile_change_to, collapseText(ch.source));
    if ("contested".equals(ch.kind) && ch.source != null)
      return getString(R.string.profile_change_contests, collapseText(ch.source));
    if (ch.beforeConf != null && ch.afterConf != null)
      return String.format(java.util.Locale.US,
          getString(R.string.profile_change_conf), ch.beforeConf, ch.afterConf);
    return null;
  }

  /** Drop rows without a label and rows whose trimmed label was already seen. */
  public final List<ChangeLog.Change> filterUnique(List<ChangeLog.Change> rows, java.util.Set<String> seen) {
    List<ChangeLog.Change> out = new ArrayList<ChangeLog.Change>();
    for (ChangeLog.Change ch : rows) {
      // Keys are trimmed but case-sensitive, and the first row with a key wins. A null or blank
      // label never produces a card.
      String key = ch.label == null ? null : ch.label.trim();
      if (key == null || key.isEmpty()) continue;
      if (seen.add(key)) out.add(ch);
    }
    return out;
  }

  /** Visual card body: collapse any run of whitespace and clamp the text with an
   *  ellipsis. */
  private static final int LABEL_MAX_CHARS = 160;

  public static String collapseText(String raw) {
    if (raw == null) return "";
    // Newlines and tabs count as whitespace too, so a multi-line label becomes one line. With
    // LABEL_MAX_CHARS = 160, a 200-char label becomes 160 chars plus "…".
    String s = raw.replaceAll("\\s+", " ").trim();
    if (s.length() > LABEL_MAX_CHARS) s = s.substring(0, LABEL_MAX_CHARS) + "…";
    return s;
  }

  public final int dp(int v) {
    // Rounds to the nearest pixel. At density 2.75, dp(18) = 49.5, which rounds to 50.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  /** Eyebrow, title, note. */
  public final void addHeader() {
    TextView eyebrow = new TextView(this);
    eyebrow.setText(getString(R.string.profile_nightly_eyebrow));
    eyebrow.setTextColor(0xFF8B83F5);
    eyebrow.setTextSize(11.5f);
    eyebrow.setLetterSpacing(0.12f);
    container.addView(eyebrow);

    TextView title = new TextView(this);
    title.setText(getString(R.string.profile_nightly_title));
    title.setTextColor(0xFFECECF6);
    title.setTextSize(26);
    title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    title.setPadding(0, dp(8), 0, dp(8));
    container.addView(title);

    TextView note = new TextView(this);
    note.setText(getString(R.string.profile_nightly_note));
    note.setTextColor(0xFFB7B7CE);
    note.setTextSize(14);
    note.setLineSpacing(dp(2), 1.0f);
    container.addView(note);
  }

  public final void addSectionHeader(String text) {
    TextView h = new TextView(this);
    h.setText(text);
    h.setTextColor(0xFFECECF6);
    h.setTextSize(17);
    h.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    h.setPadding(0, dp(24), 0, dp(10));
    container.addView(h);
  }

  public final int colorForKind(String kind) {
    // A null kind matches none of the literals and gets the default purple.
    if ("appeared".equals(kind) || "strengthened".equals(kind)) return 0xFF3FBBA4;
    if ("weakened".equals(kind) || "closed".equals(kind)) return 0xFF79798F;
    return 0xFF8B83F5;
  }

  public final String labelForKind(String kind) {
    if (kind == null) return getString(R.string.profile_kind_default);
    switch (kind) {
      case "appeared": return getString(R.string.profile_kind_appeared);
      case "strengthened": return getString(R.string.profile_kind_strengthened);
      case "weakened": return getString(R.string.profile_kind_weakened);
      case "contested": return getString(R.string.profile_kind_contested);
      case "superseded": return getString(R.string.profile_kind_superseded);
      case "closed": return getString(R.string.profile_kind_closed);
      // Unknown kinds are shown as their raw string rather than a resource.
      default: return kind;
    }
  }

  public final void addMessage(String text, int color) {
    TextView m = new TextView(this);
    m.setText(text);
    m.setTextColor(color);
    m.setTextSize(14.5f);
    m.setLineSpacing(dp(2), 1.0f);
    m.setPadding(0, dp(20), 0, 0);
    container.addView(m);
  }

  /** Low chrome: a rounded card that holds one change. */
  public final LinearLayout createCard() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(0xFF181824);
    bg.setCornerRadius(dp(14));
    card.setBackground(bg);
    int p = dp(14);
    card.setPadding(p, p, p, p);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = dp(10);
    card.setLayoutParams(lp);
    return card;
  }

  public final TextView createButton(String label, int bg, int fg, boolean filled,
                                android.view.View.OnClickListener listener) {
    TextView b = new TextView(this);
    b.setText(label);
    b.setTextColor(fg);
    b.setTextSize(13);
    b.setTypeface(filled ? android.graphics.Typeface.DEFAULT_BOLD
        : android.graphics.Typeface.DEFAULT);
    GradientDrawable bgd = new GradientDrawable();
    bgd.setColor(bg);
    bgd.setCornerRadius(dp(18));
    // Only outlined (non-filled) buttons get the 1 dp border.
    if (!filled) bgd.setStroke(dp(1), 0x33FFFFFF);
    b.setBackground(bgd);
    b.setPadding(dp(16), dp(7), dp(16), dp(7));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.rightMargin = dp(8);
    b.setLayoutParams(lp);
    b.setOnClickListener(listener);
    return b;
  }

  /** Month and year of the given time, with the month name from the resources;
   *  null for a non-positive time. */
  public final String formatProvenance(long unixMs) {
    // Zero or a negative time yields null, which the caller treats as no provenance line.
    if (unixMs <= 0) return null;
    java.util.Calendar cal = java.util.Calendar.getInstance();
    cal.setTimeInMillis(unixMs);
    return getString(R.string.profile_provenance,
        getString(monthNames[cal.get(java.util.Calendar.MONTH)]),
        cal.get(java.util.Calendar.YEAR));
  }

  /** "New since last time" rows: unseen "appeared" changes of the last week, joined to
   *  the node's current content. Rows without content are skipped. */
  public final List<ChangeLog.Change> queryAppearedChanges(Database db, int limit) {
    List<ChangeLog.Change> out = new ArrayList<ChangeLog.Change>();
    try (Database.RowCursor rows = db.query(
        "SELECT c.id id, c.node_id node_id, c.at at, n.content content"
        + " FROM change_log c JOIN node n ON n.id = c.node_id"
        + " WHERE c.kind = ? AND c.seen = 0 AND c.at >= ? AND n.valid_to IS NULL"
        + " ORDER BY c.at DESC, c.id DESC LIMIT ?",
        "appeared", System.currentTimeMillis() - 7L * 24 * 3600 * 1000, limit)) {
      while (rows.next()) {
        ChangeLog.Change ch = new ChangeLog.Change();
        ch.id = rows.getLong("id");
        ch.nodeId = rows.getLong("node_id");
        ch.kind = "appeared";
        ch.at = rows.getLong("at");
        ch.revision = rows.getLong("at");
        ch.label = rows.getString("content");
        // Blank content is skipped after LIMIT is applied, so fewer than limit rows can come back
        // even when more qualify.
        if (ch.label != null && !ch.label.trim().isEmpty()) out.add(ch);
      }
    }
    return out;
  }

  /** The review list: unseen changes other than "appeared" and "superseded", labelled
   *  from their own nodes. */
  public final List<ChangeLog.Change> queryShiftedChanges(Database db, int limit) {
    List<ChangeLog.Change> out = new ArrayList<ChangeLog.Change>();
    try (Database.RowCursor rows = db.query(
        "SELECT id, node_id, kind, before_conf, after_conf, related_node, at, seen"
        + " FROM change_log WHERE seen = 0 AND kind NOT IN (?, ?)"
        + " ORDER BY at DESC, id DESC LIMIT ?",
        "appeared", "superseded", limit)) {
      while (rows.next()) {
        ChangeLog.Change ch = new ChangeLog.Change();
        ch.id = rows.getLong("id");
        ch.nodeId = rows.getLong("node_id");
        ch.kind = rows.getString("kind");
        ch.beforeConf = rows.isNull("before_conf") ? null : rows.getDouble("before_conf");
        ch.afterConf = rows.isNull("after_conf") ? null : rows.getDouble("after_conf");
        ch.relatedNode = rows.isNull("related_node") ? null : rows.getLong("related_node");
        ch.at = rows.getLong("at");
        ch.seen = rows.getLong("seen") != 0;
        out.add(ch);
      }
    }

    // Resolve labels after the cursor is closed.
    for (ChangeLog.Change ch : out) {
      // Each row costs separate lookups: the node, its last receipt time, and the related node
      // when set. A node that is no longer found leaves a null label, and filterUnique later drops
      // that row.
      NodeStore.NodeRecord node = NodeStore.findById(db, ch.nodeId);
      ch.label = node == null ? null : node.content;
      ch.revision = ReceiptWindow.lastReceivedAt(db, ch.nodeId);
      if (ch.relatedNode != null) {
        NodeStore.NodeRecord rel = NodeStore.findById(db, ch.relatedNode);
        ch.source = rel == null ? null : rel.content;
      }
    }
    return out;
  }
}
