/*
 * Checks the list rules behind the notification store: how groupRelated merges a fresh entry into
 * existing ones, and how countUnreadImportant and markReadBySbnKey act on entries. The entry
 * factory builds entries that differ only in key, title, date and read flag, all labelled
 * important, so each assertion isolates one rule.
 */
package app.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Grouping, caps and counts of the notification store. */
public class NotifRulesTest {
    private static NotifEntry entry(String sbnKey, String title, long date, boolean read) {
        NotifEntry n = new NotifEntry();
        n.pkg = "p"; n.title = title; n.text = "t"; n.sbnKey = sbnKey; n.date = date; n.read = read;
        n.label = "important";
        return n;
    }

    @Test
    public void groupCollapsesSameKeyKeepsReadDropsStaleReadAndCaps() {
        List<NotifEntry> existing = new ArrayList<>();
        existing.add(entry("k1", "a", 900, true));
        existing.add(entry("k2", "b", 10, true));   // read and older than the window
        existing.add(entry("k3", "c", 10, false));  // unread entries never age out
        existing.add(entry("k4", "d", 950, false));
        NotifEntry fresh = entry("k1", "a2", 1000, false);
        // With now 1000 and window 500, k1 collapses into fresh, k2 is read and older than 1000
        // minus 500 so it drops, and unread k3 stays however old; the cap of 3 then keeps fresh
        // first, followed by c and d, and fresh is expected to come out read.
        List<NotifEntry> out = NotifRules.groupRelated(existing, fresh, 1000, 500, 3);
        assertEquals(3, out.size());
        assertTrue(out.get(0) == fresh && fresh.read);
        assertEquals("c", out.get(1).title);
        assertEquals("d", out.get(2).title);
    }

    @Test
    public void unreadImportantSkipsReadOverridesAndOtherLabels() {
        NotifEntry a = entry("k1", "a", 1, false);
        NotifEntry b = entry("k2", "b", 2, false);
        NotifEntry c = entry("k3", "c", 3, false);
        c.label = "other";
        // b is left out through its dedupKey in the override set and c through its label, so only
        // a counts.
        assertEquals(1, NotifRules.countUnreadImportant(List.of(a, b, c), Set.of(b.dedupKey())));
        assertTrue(NotifRules.markReadBySbnKey(List.of(a), "k1"));
        // A null override set is accepted here; a, marked read by its sbnKey just above, no longer
        // counts.
        assertEquals(0, NotifRules.countUnreadImportant(List.of(a), null));
    }
}
