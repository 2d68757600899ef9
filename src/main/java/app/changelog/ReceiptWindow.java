package app.changelog;

import app.memory2.Database;

// One-year check anchored on when the evidence for a node was received.
public abstract class ReceiptWindow {
    /** True if {@code lastReceivedAt} is set and at most one year before {@code now}. */
    public static boolean isWithinYear(long lastReceivedAt, long now) {
        // 0 means no receipt and always fails; the one-year bound is inclusive.
        return lastReceivedAt > 0 && (now - lastReceivedAt) <= WINDOW_MS;
    }

    /** True if the node's newest receipt is at most one year before {@code now}. */
    public static boolean hasRecentReceipt(Database db, long nodeId, long now) {
        return isWithinYear(lastReceivedAt(db, nodeId), now);
    }

    /** Most recent receipt timestamp for a node, or 0 if none. */
    public static long lastReceivedAt(Database db, long nodeId) {
        try (Database.RowCursor rs = db.query(
                "SELECT MAX(r.received_at) mx FROM provenance p " +
                "JOIN raw_item r ON r.id = p.raw_id " +
                "WHERE p.node_id = ? AND r.body IS NOT NULL", nodeId)) {
            // MAX over no rows still yields one row holding NULL, hence the null check.
            if (rs.next() && !rs.isNull("mx"))
                return rs.getLong("mx");
        }
        return 0;
    }
    /**
     * 31,536,000,000 ms; the long literal keeps the product from overflowing int.
     */
    private static final long WINDOW_MS = 365L * 24 * 3600 * 1000;
}
