/*
 * Each operation loads the node by id and returns a failure value if it is missing. Otherwise it
 * writes the changed or new node, logs a change_log row and marks the node's rows seen. Weakening
 * and asserting both add the old content to the suppression table.
 */
package app.changelog;

import app.memory2.EdgeTable;
import app.memory2.NodeStore;
import app.memory2.ProvenanceDao;
import app.memory2.Database;
import app.memory2.SuppressionTable;

// Manual operations on a node: strengthen (confidence 1.0), weaken (confidence 0,
// content suppressed) and assert (a new node that takes over the old node's
// provenance and supersedes it).
public abstract class Assertions {
    public static boolean strengthen(Database db, long nodeId, long now) {
        NodeStore.NodeRecord node = NodeStore.findById(db, nodeId);
        if (node == null)
            return false;
        // Sets origin to asserted and unlocks the node; toBuilder carries every other field over
        // unchanged.
        NodeStore.update(db, node.toBuilder().withOrigin("asserted").withConfidence(1.0).withUpdatedAt(now).withLocked(false).build(), now);
        // The row keeps the prior confidence, e.g. 0.6→1.0; the markNodeSeen call that follows
        // also flips this new row to seen.
        ChangeLog.insertChange(db, nodeId, "strengthened", node.confidence, 1.0, null, now);
        ChangeLog.markNodeSeen(db, nodeId);
        return true;
    }

    public static boolean weaken(Database db, long nodeId, long now) {
        NodeStore.NodeRecord node = NodeStore.findById(db, nodeId);
        if (node == null)
            return false;
        // A validTo of now closes the node at this instant; it is updated, not deleted.
        NodeStore.update(db,
                node.toBuilder().withValidTo(now).withConfidence(0.0).withUpdatedAt(now).withLocked(false).build(), now);
        SuppressionTable.addSuppression(db, node.content, now);
        ChangeLog.recordClosed(db, nodeId, node.confidence, now);
        ChangeLog.markNodeSeen(db, nodeId);
        return true;
    }

    /**
     * Thin alias of insertAssertion, with the same -1 failure result.
     */
    public static long assertWithEvidence(Database db, long nodeId, String statement, long now) {
        return insertAssertion(db, nodeId, statement, now);
    }

    public static long insertAssertion(Database db, long oldNodeId, String statement, long now) {
        NodeStore.NodeRecord old = NodeStore.findById(db, oldNodeId);
        // A blank statement such as "   " is refused just like null, returning -1 before anything
        // is written.
        if (old == null || statement == null || statement.trim().isEmpty())
            return -1;
        // The new node keeps the old type but takes the trimmed statement as both content and
        // framing; evidence count, altitude and half-life are copied over.
        NodeStore.NodeBuilder builder = NodeStore.newBuilder(old.type, statement.trim());
        NodeStore.NodeRecord fresh = builder
                .withOrigin("asserted")
                .withConfidence(1.0)
                .withEvidenceCount(old.evidenceCount)
                .withAltitude(old.altitude)
                .withStatus("active")
                .withHalfLifeDays(old.halfLifeDays)
                .withOwnFraming(statement.trim())
                .withUpdatedAt(now)
                .build();
        long newId = NodeStore.insert(db, fresh, now);
        // This needs newId, so it must follow insert; the new node inherits every raw item of
        // the old one.
        for (Long rawId : ProvenanceDao.getRawForNode(db, oldNodeId)) {
            ProvenanceDao.addProvenance(db, newId, rawId);
        }
        EdgeTable.supersedeEdge(db, oldNodeId, newId, now);
        SuppressionTable.addSuppression(db, old.content, now);
        ChangeLog.recordSuperseded(db, newId, oldNodeId, now);
        // Only the old node's rows are flipped; the superseded row is keyed to newId, so it stays
        // unseen.
        ChangeLog.markNodeSeen(db, oldNodeId);
        return newId;
    }
}
