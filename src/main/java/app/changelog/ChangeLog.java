/*
 * Every write goes through insertChange, which stores a new row as unseen. The record helpers fix
 * the kind and which confidences are null, and the mark methods return how many rows their UPDATE
 * touched.
 */
package app.changelog;

import app.memory2.Database;

import java.util.Iterator;
import java.util.List;

// Records node changes in the change_log table; afterwards only the seen flag of a row is updated.
public abstract class ChangeLog {
    public static final class Change {
        public long id;
        public long nodeId;
        public String kind;
        public Double beforeConf;
        public Double afterConf;
        public Long relatedNode;
        public long at;
        public boolean seen;
        public String label;
        public String source;
        public long revision;

        @Override
        public String toString() {
            // The delta appears only when both confidences are set: closing node 7 from 0.8 gives
            // "closed#7 0.80→0.00", while a superseded row prints just "superseded#7".
            String delta = beforeConf != null && afterConf != null
                    ? String.format(" %.2f→%.2f", beforeConf, afterConf)
                    : "";
            return kind + "#" + nodeId + delta;
        }
    }

    public static void recordAppeared(Database db, long nodeId, double afterConfidence, long now) {
        insertChange(db, nodeId, "appeared", null, afterConfidence, null, now);
    }

    public static void recordClosed(Database db, long nodeId, double beforeConfidence, long now) {
        insertChange(db, nodeId, "closed", beforeConfidence, 0.0, null, now);
    }

    public static int markAllSeen(Database db, List unseen) {
        int count = 0;
        // The list is raw, so each element is cast to Change and any other type throws. An empty
        // list gives 0, and each element costs one UPDATE.
        for (Iterator it = unseen.iterator(); it.hasNext(); ) {
            Change change = (Change) it.next();
            count += db.executeUpdate("UPDATE change_log SET seen = 1 WHERE id = ?", Long.valueOf(change.id));
        }
        return count;
    }

    public static int markNodeSeen(Database db, long nodeId) {
        // The seen = 0 filter means the count covers only rows newly marked.
        return db.executeUpdate("UPDATE change_log SET seen = 1 WHERE node_id = ? AND seen = 0",
                Long.valueOf(nodeId));
    }

    public static void insertChange(Database db, long nodeId, String kind, Double beforeConf, Double afterConf,
            Long relatedNode, long at) {
        // Boxed confidences and relatedNode let callers leave them null, as recordAppeared and
        // recordSuperseded do.
        db.insert("INSERT INTO change_log (node_id, kind, before_conf, after_conf, related_node, at, seen) VALUES (?,?,?,?,?,?,0)",
                Long.valueOf(nodeId), kind, beforeConf, afterConf, relatedNode, Long.valueOf(at));
    }

    public static void recordSuperseded(Database db, long newNode, long oldNode, long now) {
        insertChange(db, newNode, "superseded", null, null, Long.valueOf(oldNode), now);
    }
}
