package app.notif;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * List logic for the notification store, operating on plain {@code List} views. {@link NotifStore}
 * owns the file IO and delegates to the helpers here.
 */
public abstract class NotifRules {

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Collector-side gate: should this notification be announced? Own notifications, muted
     * packages, ongoing, group-summary and content-less ({@code announce} checked via
     * {@link #isBlank}) notifications are rejected.
     */
    public static boolean shouldAnnounce(String pkg, String ownPkg, String mutedPkg,
                                         boolean ongoing, boolean isGroupSummary, String announce) {
        if (pkg == null || pkg.equals(ownPkg)) return false;
        if (mutedPkg != null && pkg.equals(mutedPkg)) return false;
        if (ongoing) return false;
        if (isGroupSummary) return false;
        // A whitespace-only announce counts as blank and is rejected.
        return !isBlank(announce);
    }

    /**
     * Whether the user should be alerted for this notification. Own notifications, silent
     * importance, call/alarm notifications and notifications labelled "important" are rejected.
     */
    public static boolean shouldAlertUser(String pkg, String ownPkg, boolean isSilentImportance,
                                          String label, String category, boolean isCall) {
        if (pkg == null || pkg.equals(ownPkg)) return false;
        if (isSilentImportance) return false;
        // Any call or alarm notification is rejected, whatever its label.
        if (ActiveNotifKeys.isCallOrAlarm(category, isCall)) return false;
        return !"important".equals(label);
    }

    /**
     * Collapses a freshly received {@code fresh} entry against the current {@code existing} store and
     * returns the updated store, starting with {@code fresh} and capped at {@code max} entries. Read
     * entries older than {@code windowMs} are dropped. An existing entry with the same {@code sbnKey}
     * (or, when {@code fresh} has no {@code sbnKey}, the same package+title+text) is collapsed into
     * {@code fresh}, which inherits its read state.
     */
    public static List<NotifEntry> groupRelated(List<NotifEntry> existing, NotifEntry fresh,
                                                long now, long windowMs, int max) {
        final String pkg = fresh.pkg;
        final String title = fresh.title;
        // Content identity, used only when fresh has no sbnKey.
        final String key = pkg + title + fresh.text;
        final List<NotifEntry> entries = new ArrayList<>();
        // Fresh always comes first, so the result is never empty and the cap includes it.
        entries.add(fresh);
        for (NotifEntry entry : existing) {
            // A future date gives a negative age, so such read entries are kept.
            if (entry.read && (now - entry.date) > windowMs) {
                // Read + stale: trim out of the persisted history. Unread entries are never filtered by
                // age, only by the cap below.
                continue;
            }
            // When fresh has an sbnKey, entries match only on that key and never on content.
            if ((fresh.sbnKey != null && fresh.sbnKey.equals(entry.sbnKey))
                    || (fresh.sbnKey == null && (entry.pkg + entry.title + entry.text).equals(key))) {
                // A later event from the same notification: collapse it, carrying a read flag over
                // to fresh.
                if (entry.read) {
                    fresh.read = true;
                }
            } else {
                entries.add(entry);
                // With max 300 this keeps fresh plus up to 299 older entries. Entries after the
                // break are not examined, so a later matching entry passes on no read flag.
                if (entries.size() >= max) {
                    break;
                }
            }
        }
        return entries;
    }

    /**
     * Marks every entry whose {@code sbnKey} equals {@code sbnKey} as read. Returns whether any entry
     * was newly marked (false for a null key or no match), so the caller knows whether to persist.
     */
    public static boolean markReadBySbnKey(List<NotifEntry> store, String sbnKey) {
        if (sbnKey == null) return false;
        boolean changed = false;
        for (NotifEntry entry : store) {
            // Entries that are already read do not count as a change, so the caller skips the
            // write.
            if (sbnKey.equals(entry.sbnKey) && !entry.read) {
                entry.read = true;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Count of notifications labelled "important" that are still unread, excluding entries whose
     * dedupKey is contained in {@code cancelledOverrides}.
     */
    public static int countUnreadImportant(List<NotifEntry> entries, Set<String> cancelledOverrides) {
        int count = 0;
        for (NotifEntry entry : entries) {
            // The label match is case-sensitive, and a null label never counts.
            if (!"important".equals(entry.label) || entry.read) {
                continue;
            }
            // A null set excludes nothing.
            if (cancelledOverrides != null && cancelledOverrides.contains(entry.dedupKey())) {
                continue;
            }
            count++;
        }
        return count;
    }
}
