/*
 * Every accessor reads through one SharedPreferences instance; saveScanCounts writes four values
 * in one edit, and addReadOverride writes back a copied, extended override set.
 */
package app.sms;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps the private "veldetra_sms" preferences. They hold read overrides plus the last scan's
 * counts and spam snippet.
 */
public final class SmsPrefs {
    private static final String PREFS = "veldetra_sms";
    private static final String KEY_READ_OVERRIDES = "read_overrides";
    private static final String KEY_LAST_SNIPPET = "lastSpamSnippet";

    public final SharedPreferences prefs;

    public SmsPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns a copy because the set from getStringSet must not be modified in place; a missing
     * key gives an empty set.
     */
    public final Set<String> readStringSet(String key) {
        return new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
    }


    public boolean isReadOverride(String key) {
        return readStringSet(KEY_READ_OVERRIDES).contains(key);
    }

    /**
     * apply updates memory at once and writes to disk in the background; adding a key already
     * present leaves the set unchanged.
     */
    public void addReadOverride(String key) {
        Set<String> s = readStringSet(KEY_READ_OVERRIDES);
        s.add(key);
        prefs.edit().putStringSet(KEY_READ_OVERRIDES, s).apply();
    }

    public Set<String> getReadOverrides() {
        return readStringSet(KEY_READ_OVERRIDES);
    }

    /**
     * 0 until the first scan saves counts.
     */
    public int getUnreadImportantCount() {
        return prefs.getInt("unreadImportantCount", 0);
    }

    public void saveScanCounts(int spam, int important, int unreadImportant, String snippet) {
        prefs.edit()
                .putInt("spamCount", spam)
                .putInt("importantCount", important)
                .putInt("unreadImportantCount", unreadImportant)
                .putString(KEY_LAST_SNIPPET, snippet != null ? snippet : "")
                .apply();
    }
}
