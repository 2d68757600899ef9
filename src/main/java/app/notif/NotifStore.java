package app.notif;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.marks.MarkClassifier;
import app.marks.MarkClassifierKt;
import app.sms.SmsPrefs;
import sms.ReadStateResolver;

/**
 * File-backed store of classified notifications, kept as a single JSON array in
 * {@code notif_store.json}. {@link #relabel} re-runs the classifier over stored entries without
 * re-capturing.
 */
public abstract class NotifStore {

    private static final String FILE = "notif_store.json";

    /** Adds an entry, collapsing related ones, and keeps at most 300 entries. */
    public static synchronized void add(Context c, NotifEntry n) {
        // 7 days is 604,800,000 ms. Load applies read overrides, so this save writes the resolved
        // read flags back to the file.
        final List<NotifEntry> all = NotifRules.groupRelated(load(c), n, System.currentTimeMillis(),
                7L * 24L * 60L * 60L * 1000L, 300);
        save(c, all);
    }

    /** Marks the entries for this platform sbnKey read. No-op when unchanged. */
    public static synchronized void markRead(Context c, String sbnKey) {
        final List<NotifEntry> all = load(c);
        if (NotifRules.markReadBySbnKey(all, sbnKey)) {
            save(c, all);
        }
    }

    /** All stored entries, with the read overrides applied. */
    public static synchronized List<NotifEntry> load(Context c) {
        final List<NotifEntry> out = new ArrayList<>();
        final File f = new File(c.getFilesDir(), FILE);
        if (!f.exists()) return out;
        try {
            final byte[] buf = new byte[(int) f.length()];
            try (FileInputStream in = new FileInputStream(f)) { in.read(buf); }
            final JSONArray arr = new JSONArray(new String(buf, "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                final NotifEntry n = new NotifEntry();
                n.pkg = o.optString("pkg");
                n.appName = o.optString("app");
                n.title = o.optString("title");
                n.text = o.optString("text");
                // The has() check keeps an absent bigText null, matching save, which omits it when
                // null. Other strings read back as "" when missing.
                n.bigText = o.has("bigText") ? o.optString("bigText") : null;
                n.date = o.optLong("date");
                // The "other" default matches what save writes for a null label.
                n.label = o.optString("label", "other");
                n.read = o.optBoolean("read", false);
                n.sbnKey = o.has("sbnKey") ? o.optString("sbnKey") : null;
                out.add(n);
            }
            // Overrides are applied only after every entry has parsed.
            final Set<String> overrides = new SmsPrefs(c).getReadOverrides();
            if (!overrides.isEmpty()) {
                for (NotifEntry n : out) {
                    n.read = ReadStateResolver.resolve(n.read, n.dedupKey(), overrides);
                }
            }
        } catch (Exception ignored) { /* unreadable store: return what was parsed */ }
        // After a parse error this returns the entries read so far, with no overrides applied.
        return out;
    }

    /**
     * Re-runs the classify model over every stored entry, rewriting its label, and persists the
     * result.
     */
    public static synchronized void relabel(Context c) {
        final List<NotifEntry> all = load(c);
        final MarkClassifier.Model model = MarkClassifierKt.loadModel(c);
        for (NotifEntry n : all) {
            // Example: title "Hi" and text "there" give "Hi there". After load, title is never
            // null, so the space is always present.
            String body = (n.title == null ? "" : n.title + " ") + (n.text == null ? "" : n.text);
            n.label = MarkClassifierKt.classifyWithModel(model, n.appName, body);
        }
        // This also persists the override-resolved read flags that load produced.
        save(c, all);
    }

    /**
     * One-off migration: when the {@code notif_store.v4} marker is absent, deletes the old store
     * and creates the marker.
     */
    public static synchronized void migrateStore(Context c) {
        final File marker = new File(c.getFilesDir(), "notif_store.v4");
        if (marker.exists()) return;
        // The store is deleted before the marker is created. If creating the marker fails, the
        // delete runs again on the next call.
        new File(c.getFilesDir(), FILE).delete();
        try { marker.createNewFile(); } catch (Exception ignored) {}
    }

    /**
     * Badge count: stored entries labelled important, unread, and not covered by a read override.
     */
    public static int getUnreadImportantCount(Context c) {
        // Overrides count twice here: load already resolves read, and the count also skips keys
        // found in the set.
        final int n = NotifRules.countUnreadImportant(load(c), new SmsPrefs(c).getReadOverrides());
        Log.i("SampleBadge", "notif unreadImportant=" + n);
        return n;
    }

    /**
     * Writes all entries to {@code notif_store.json}; failures are ignored.
     */
    public static void save(Context c, List<NotifEntry> all) {
        try {
            final JSONArray arr = new JSONArray();
            for (NotifEntry n : all) {
                final JSONObject o = new JSONObject();
                o.put("pkg", n.pkg == null ? "" : n.pkg);
                o.put("app", n.appName == null ? "" : n.appName);
                o.put("title", n.title == null ? "" : n.title);
                o.put("text", n.text == null ? "" : n.text);
                if (n.bigText != null) o.put("bigText", n.bigText);
                o.put("date", n.date);
                o.put("label", n.label == null ? "other" : n.label);
                o.put("read", n.read);
                if (n.sbnKey != null) o.put("sbnKey", n.sbnKey);
                arr.put(o);
            }
            final File f = new File(c.getFilesDir(), FILE);
            // This overwrites the file in place with the full array.
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(arr.toString().getBytes("UTF-8"));
            }
        } catch (Exception ignored) { /* best-effort persist */ }
    }
}
