/*
 * Tests the storage layer on a freshly migrated SQLite store: schema versions, raw-item dedup and
 * secret handling, node updates and validity, edges, provenance dirty marking, embedding search
 * and person rows. open checks that migrate returns 0 on the fresh store, and later returns 2 on
 * an already migrated one, so it reports the version found before migrating. close releases the
 * database after each test.
 */
package app.memory2;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {
    private SqliteDatabase db;

    @Before public void open() {
        db = SqliteDatabase.open(RuntimeEnvironment.getApplication());
        assertEquals(0, SchemaMigrator.migrate(db));
    }

    @After public void close() { db.close(); }

    @Test public void migratesToVersionTwoOnceAndRefusesNewerDatabase() {
        assertEquals(2, SchemaMigrator.getUserVersion(db));
        assertEquals(2, SchemaMigrator.migrate(db));
        // No steps exist for version 3, and a database already marked 3 makes migrate throw
        // instead of running.
        try { SchemaSql.stepsForVersion(3); fail(); } catch (IllegalStateException expected) {}
        SchemaMigrator.setUserVersion(db, 3);
        try { SchemaMigrator.migrate(db); fail(); } catch (IllegalStateException expected) {}
    }

    @Test public void rawItemsDedupOnSourceKeyAndSecretKeepsNoBody() {
        long a = RawItemDao.insertRawItem(db, "chat", null, "x1", 1000, "hello", 1, 1, 1, 30, false);
        // The same source and key return the first row's id even with a new time and body.
        assertEquals(a, RawItemDao.insertRawItem(db, "chat", null, "x1", 2000, "other", 1, 1, 1, 30, false));
        // A row with the secret flag keeps a NULL body and is refused as provenance for a node.
        long secret = RawItemDao.insertRawItem(db, "chat", null, "x2", 1000, "pin 1234", 1, 1, 1, 30, true);
        long node = NodeStore.insert(db, NodeStore.newBuilder("fact", "f").build(), 1);
        assertFalse(ProvenanceDao.addProvenance(db, node, secret));
        try (Database.RowCursor c = db.query("SELECT body FROM raw_item WHERE id = ?", secret)) {
            assertTrue(c.next());
            assertTrue(c.isNull("body"));
        }
    }

    @Test public void nodeWithEdgesAndProvenanceSpreadsDirtyAndSupersedes() {
        long raw = RawItemDao.insertRawItem(db, "chat", null, "r", 1000, "body", 1, 1, 1, 0, false);
        long a = NodeStore.insert(db, NodeStore.newBuilder("fact", "a").build(), 5);
        long b = NodeStore.insert(db, NodeStore.newBuilder("fact", "b").build(), 5);
        long c = NodeStore.insert(db, NodeStore.newBuilder("fact", "c").build(), 5);
        assertTrue(ProvenanceDao.addProvenance(db, a, raw));
        EdgeTable.upsertEdge(db, a, b, "supports", 0.7, 5);
        EdgeTable.upsertEdge(db, b, c, "contradicts", 0.7, 5);
        // Two nodes are marked: a through provenance and b through its supports edge, while c
        // behind a contradicts edge stays clean.
        assertEquals(2, ProvenanceDao.markDirtyClosure(db, raw));
        assertTrue(NodeStore.findById(db, b).dirty);
        assertFalse(NodeStore.findById(db, c).dirty);
        NodeStore.markClean(db, b, 6);
        assertFalse(NodeStore.findById(db, b).dirty);

        // Superseding gives a validTo of 9 and adds an edge, so three edges exist; findActive at
        // 10 drops a, while findAll still returns all three.
        EdgeTable.supersedeEdge(db, a, c, 9);
        assertEquals(Long.valueOf(9), NodeStore.findById(db, a).validTo);
        assertEquals(2, NodeStore.findActive(db, 10).size());
        assertEquals(3, NodeStore.findAll(db).size());
        assertEquals(3, EdgeTable.listEdges(db).size());
    }

    @Test public void replaceNodeLeavesAssertedNodeAndUpsertInsertsNew() {
        long id = NodeStore.insert(db, NodeStore.newBuilder("fact", "x").withOrigin("asserted").build(), 1);
        NodeStore.NodeRecord n = NodeStore.findById(db, id);
        // An asserted node is left alone, so confidence stays at the builder's 0.5, while update
        // changes it regardless of origin.
        assertFalse(NodeStore.updateUnlessAsserted(db, n.toBuilder().withOrigin("derived").withConfidence(0.1).build(), 2));
        assertEquals(0.5, NodeStore.findById(db, id).confidence, 0);
        assertTrue(NodeStore.update(db, n.toBuilder().withConfidence(0.1).build(), 2));
        assertEquals(0.1, NodeStore.findById(db, id).confidence, 0);
        // An existing record keeps its id, and a new builder gets a fresh id.
        assertEquals(id, NodeStore.upsertNode(db, NodeStore.findById(db, id), 3));
        assertNotEquals(id, NodeStore.upsertNode(db, NodeStore.newBuilder("fact", "y").build(), 3));
    }

    @Test public void nearestEmbeddingsByCosineWithinModel() {
        Embeddings.save(db, "node", 1, "m1", new float[]{1, 0});
        Embeddings.save(db, "node", 2, "m1", new float[]{1, 1});
        Embeddings.save(db, "node", 3, "m1", new float[]{0, 0});
        Embeddings.save(db, "node", 4, "m2", new float[]{1, 0});
        Embeddings.save(db, "node", 5, "m1", new float[]{1, 0, 0});
        // Query {2, 0} in model m1 returns id 1 (cosine 1), then id 2 (≈0.71); the zero vector,
        // the m2 row and the three-value vector are left out.
        List<Embeddings.ScoredMatch> near = Embeddings.findSimilar(db, "node", "m1", new float[]{2, 0}, 5);
        assertEquals(2, near.size());
        assertEquals(1, near.get(0).ownerId);
        assertEquals(2, near.get(1).ownerId);
        assertArrayEquals(new float[]{1, 1}, Embeddings.findRecord(db, "node", 2).vector, 0f);
    }

    @Test public void personRowUpsertKeepsNameWhenNewOneIsNull() {
        long node = NodeStore.insert(db, NodeStore.newBuilder("person", "мама").build(), 1);
        PersonDao.upsertPerson(db, node, "мама", "Ольга", 1);
        // A null name keeps "Ольга" while the role changes to "мать".
        PersonDao.upsertPerson(db, node, "мать", null, 2);
        PersonDao.setStatus(db, node, "всё хорошо", 3);
        PersonDao.PersonRecord p = PersonDao.findPerson(db, node);
        assertEquals("мать", p.role);
        assertEquals("Ольга", p.name);
        assertEquals("всё хорошо", p.status);
        // askedAt returns the time passed to setStatus for the "status" field.
        assertEquals(3, PersonDao.askedAt(db, node, "status"));
    }
}
