/*
 * Runs the memory jobs end to end on a migrated SQLite store. Cascade turns saved conversation
 * notes into nodes with provenance, Consolidator merges near-duplicates by embedding, Reviser
 * records diffs and ProfilePrompt builds the profile text. open writes a one-byte model file and
 * opens one LlamaTextGenerator and one LlamaEmbedder on it, which each test shares and close
 * releases. The same generator fills both text-generator slots of Cascade and Reviser. rows reads
 * column "v" from any query, so each assertion compares a flat list of strings.
 */
package app.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.SchemaMigrator;
import app.memory2.SqliteDatabase;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8 (memory pass over raw items through the llama.cpp stand-in) and J9 (profile block). */
@RunWith(RobolectricTestRunner.class)
public class MemoryJobsTest {
    /**
     * A fixed time passed to every job and store call, so results do not depend on the clock.
     */
    private static final long NOW = 1_765_000_000_000L;
    private SqliteDatabase db;
    private LlamaTextGenerator llm;
    private LlamaEmbedder embedder;

    @Before
    public void open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File model = new File(context.getFilesDir(), "reasoner.gguf");
        try (FileOutputStream out = new FileOutputStream(model)) { out.write(1); }
        db = SqliteDatabase.open(context);
        SchemaMigrator.migrate(db);
        // Each test gets a fresh generator and embedder over the same file; close must release
        // them before the database.
        llm = LlamaTextGenerator.create(model.getPath(), 2, 4096);
        embedder = LlamaEmbedder.open(model.getPath(), 2, 512);
    }

    @After
    public void close() throws Exception {
        llm.close();
        embedder.close();
        db.close();
    }

    /**
     * Every query given here must alias its single result column as v, or getString finds nothing.
     */
    private List<String> rows(String sql, Object... args) {
        List<String> out = new ArrayList<>();
        try (Database.RowCursor c = db.query(sql, args)) {
            while (c.next()) out.add(c.getString("v"));
        }
        return out;
    }

    @Test
    public void runConsolidateRevise() {
        MemoryContext.saveConversationNote(db, "c1", 1, "Я люблю ходить в горы.", NOW);
        MemoryContext.saveConversationNote(db, "c1", 2, "Я люблю ходить в горы по выходным.", NOW);
        // A budget of 100 with 0 as the second argument, which MemoryRulesTest.budget shows does
        // not expire.
        Cascade.Result result = Cascade.run(db, llm, llm, embedder, new Budget(100, 0),
                Cascade.Config.defaults(), NOW);
        // Two notes give two preference nodes, each prefixed "Из разговора: " and linked by
        // provenance to raw ids 1 and 2.
        assertEquals(2, result.written);
        assertEquals(List.of("Из разговора: Я люблю ходить в горы.|1|preference",
                        "Из разговора: Я люблю ходить в горы по выходным.|2|preference"),
                rows("SELECT n.content || '|' || p.raw_id || '|' || n.type AS v FROM node n"
                        + " JOIN provenance p ON p.node_id = n.id WHERE n.confidence > 0 ORDER BY n.id"));

        // One merge leaves only the longer sentence valid, with evidence_count 2.
        assertEquals(1, Consolidator.consolidateByEmbedding(db, embedder, NOW).merged);
        assertEquals(List.of("Из разговора: Я люблю ходить в горы по выходным.|2"),
                rows("SELECT content || '|' || evidence_count AS v FROM node WHERE valid_to IS NULL"));

        Reviser.ReviseStats stats = Reviser.reviseNodes(db, llm, llm, null, new Budget(10, 0),
                Reviser.ReviseOptions.defaults(), NOW);
        // Revision yields one unseen diff whose new content is the shorter sentence from the first
        // note.
        assertEquals(1, stats.diffs);
        assertEquals(List.of("Из разговора: Я люблю ходить в горы."),
                rows("SELECT new_content AS v FROM revision_diff WHERE seen = 0"));
    }

    @Test
    public void runsReachADatedCommitmentBehindTwoHundredUndatedOnes() {
        // Two hundred undated commitments are inserted before one intent with a date in its text;
        // two runs with a budget of 10 each still reach it and give it a validTo.
        for (int i = 0; i < 200; i++) {
            NodeStore.insert(db, NodeStore.newBuilder("commitment", "Разобрать дела " + i).withOrigin("derived").build(), NOW);
        }
        long dated = NodeStore.insert(db, NodeStore.newBuilder("intent", "Сдать отчёт 05.03.2025")
                .withOrigin("derived").build(), NOW);
        Cascade.run(db, llm, llm, embedder, new Budget(10, 0), Cascade.Config.defaults(), NOW);
        Cascade.run(db, llm, llm, embedder, new Budget(10, 0), Cascade.Config.defaults(), NOW);
        assertNotNull(NodeStore.findById(db, dated).validTo);
    }

    @Test
    public void classifyFollowsTheTextAndASaidPreferenceIsRecalled() {
        // classify marks a password line as secret and a plain preference as not.
        assertTrue(llm.classify("Пароль от почты: зебра42").secret);
        assertFalse(llm.classify("Люблю плавать по утрам").secret);
        MemoryContext.saveConversationNote(db, "c3", 1, "Люблю плавать по утрам.", NOW);
        Cascade.run(db, llm, llm, embedder, new Budget(100, 0), Cascade.Config.defaults(), NOW);
        // A question that shares words with the note recalls the note's node text.
        assertEquals(List.of("Из разговора: Люблю плавать по утрам."),
                MemoryContext.recallSnippets(db, "Где я люблю плавать?", NOW));
    }

    @Test
    public void lifePassThenProfile() {
        MemoryContext.saveConversationNote(db, "c2", 1, "У моего сына Миши скоро операция."
                + " Мы переезжаем в другой город. Просит говорить с ним коротко.", NOW);
        // The life pass splits the note by sentence into situation and style nodes plus an entity
        // node, and writes a person row with role "сына" and name "Миши", all within a budget of
        // 30.
        Cascade.Result result = Cascade.runLife(db, llm, llm, embedder, new Budget(30, 0),
                Cascade.Config.defaults(), NOW);
        assertFalse(result.budgetExceeded);
        assertEquals(List.of("situation:Из разговора: У моего сына Миши скоро операция.",
                        "situation:Мы переезжаем в другой город.",
                        "style:Просит говорить с ним коротко.", "entity:сына — Миши"),
                rows("SELECT type || ':' || content AS v FROM node ORDER BY id"));
        assertEquals(List.of("сына/Миши"), rows("SELECT role || '/' || name AS v FROM person"));

        String profile = ProfilePrompt.buildProfile(db, "как дела", NOW);
        assertTrue(profile, profile.contains("Мы переезжаем в другой город"));
        assertTrue(profile, profile.contains("— Просит говорить с ним коротко."));
        assertTrue(profile, profile.contains("— сына: что он к нему чувствует — не знаю"));
        // The profile keeps the situation, style and relation lines but leaves out any form of the
        // child's name.
        assertFalse(profile, profile.contains("Миш"));
    }
}
