package app.memory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.memory2.Database;
import app.memory2.NodeStore;
import app.memory2.ProvenanceDao;

/**
 * Ревизия выводов: derived-узлы перепроверяются по их свидетельствам.
 *
 * Принцип: НЕ стирать, а размечать. Совпал → confirmed (last_verified=now).
 * Нашёлся кандидат замены → запись в revision_diff, сам узел не переписывается.
 * Сырьё не трогаем.
 */
public abstract class Reviser {
    /**
     * Считает результаты ревизии для отчёта: сколько выводов пересмотрено и как.
     */
    public static final class ReviseStats {
        public int checked, confirmed, replaced, closed, kept, diffs, tooSimilar, untouched;
        public boolean budgetExceeded;

        @Override
        public String toString() {
            return "Revise{рассмотрено=" + checked + ", подтверждено=" + confirmed
                + ", заменено=" + replaced + ", закрыто=" + closed + ", удержано=" + kept
                + ", diff=" + diffs + ", asserted не тронуто=" + untouched
                + (budgetExceeded ? ", БЮДЖЕТ ИСЧЕРПАН" : "") + "}";
        }
    }

    /**
     * Отбирает действующие derived-узлы: сначала dirty, затем давно (или никогда)
     * не проверенные.
     */
    public static List findDerivedNodeIds(Database db, int limit) {
        List ids = new ArrayList();
        // Only current (valid_to IS NULL) derived nodes are taken. Dirty ones come first, then the
        // ones verified longest ago, and id breaks ties so repeated runs pick the same order.
        try (Database.RowCursor cur = db.query(
            "SELECT id FROM node WHERE valid_to IS NULL AND origin = ? "
            + "ORDER BY dirty DESC, last_verified ASC, id ASC LIMIT ?", "derived", limit)) {
            while (cur.next()) ids.add(cur.getLong("id"));
        }
        return ids;
    }

    /**
     * Одна полная ревизия: бюджет, утверждения, предложенные по свидетельствам, isBackedBy-проверка,
     * смягчение near-duplicate обновления через тот же similarity primitive.
     */
    public static ReviseStats reviseNodes(Database db, Classifier classifier, Retriever retriever,
                                          TextEmbedder embedder, Budget budget, ReviseOptions options, long now) {
        ReviseStats stats = new ReviseStats();
        // The diff table must exist before insertDiff runs. The CREATE is idempotent, so it is
        // safe to call on every run.
        createDiffTable(db);
        // The batch is capped by batchSize, not by options.limit. With defaults, at most 5 nodes
        // are looked at per run.
        List candidates = findDerivedNodeIds(db, options.batchSize);
        for (Iterator it = candidates.iterator(); it.hasNext();) {
            long id = ((Long) it.next()).longValue();
            NodeStore.NodeRecord node = NodeStore.findById(db, id);
            if (node == null) continue;
            List raws = loadRawBodies(db, id);
            // A node with no evidence spends no budget and is not counted in checked. Stamping it
            // moves it to the back of the queue, so it does not block evidenced nodes.
            if (raws.isEmpty()) {
                // вывод без свидетельств — проверять не по чему; только отмечаем проверку.
                markNodeVerified(db, id, now);
                NodeStore.markClean(db, id, now);
                continue;
            }
            // One budget unit per checked node. On failure the loop stops before this node is
            // stamped, so it stays at the front of the queue for the next run.
            if (!budget.tryAcquire()) { stats.budgetExceeded = true; break; }
            stats.checked = stats.checked + 1;
            List proposed = retriever.proposeClaims(raws);
            String replacement = pickBestMatch(embedder, node.content, proposed);
            if (replacement != null && !replacement.equals(node.content)) {
                // A second unit is needed for the isBackedBy call. If it is missing, the node is
                // still stamped and counted as confirmed, and the loop ends at the check below.
                if (!budget.tryAcquire()) {
                    stats.budgetExceeded = true;
                    replacement = null;
                } else if (!classifier.isBackedBy(replacement, raws)) {
                    replacement = null;
                }
            } else replacement = null;
            // слишком близкая к старому выводу замена не записывается
            if (replacement != null && SimilarityCheck.isSimilar(embedder, node.content, replacement, options.threshold)) {
                replacement = null;
                stats.tooSimilar = stats.tooSimilar + 1;
            }
            // Only a revision_diff row is written; the node's content stays as it was.
            if (replacement != null) {
                insertDiff(db, node.id, node.content, replacement, now);
                stats.diffs = stats.diffs + 1;
            } else {
                stats.confirmed = stats.confirmed + 1;
            }
            // Both outcomes stamp last_verified = now, which sends the node to the end of the next
            // selection order.
            markNodeVerified(db, id, now);
            NodeStore.markClean(db, id, now);
            // The break comes after stamping, so a node whose second budget unit failed is not
            // re-picked first.
            if (stats.budgetExceeded) break;
        }
        return stats;
    }

    /**
     * Выбирает из предложенных утверждений самое близкое к старому выводу по эмбеддингу — кандидат замены.
     * Возвращает содержимое или null.
     */
    public static String pickBestMatch(TextEmbedder embedder, String oldContent, List newBodies) {
        if (newBodies == null || newBodies.isEmpty()) return null;
        // Without an embedder, the first proposed claim is taken unchecked, even when it is blank.
        if (embedder == null) return (String) newBodies.get(0);  // без эмбеддера — первое из предложенных
        String best = null;
        // Starting at -1 lets any real cosine value win. If every body is blank, best stays null.
        double bestEmb = -1.0D;
        try {
            float[] oldVec = embedder.embed(oldContent);
            for (Iterator it = newBodies.iterator(); it.hasNext();) {
                String body = (String) it.next();
                if (body == null || body.trim().isEmpty()) continue;
                double sim = TextEmbedder.cosineSimilarity(oldVec, embedder.embed(body));
                if (sim > bestEmb) { bestEmb = sim; best = body; }
            }
        } catch (Throwable e) {
            return (String) newBodies.get(0);
        }
        // Слишком далёкое свидетельство — не про эту тему.
        return bestEmb >= 0.5D ? best : null;
    }

    /**
     * Создаёт таблицу диффов ревизии, если она ещё не существует.
     */
    public static void createDiffTable(Database db) {
        db.execSql("CREATE TABLE IF NOT EXISTS revision_diff ("
            + "id INTEGER PRIMARY KEY, node_id INTEGER NOT NULL, old_content TEXT NOT NULL, "
            + "new_content TEXT NOT NULL, at INTEGER NOT NULL, seen INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * Вставляет запись дифа пересмотра.
     */
    public static void insertDiff(Database db, long nodeId, String oldContent, String newContent, long now) {
        // seen is always written as 0; markDiffSeen is the only shown path that sets it to 1.
        db.insert("INSERT INTO revision_diff (node_id, old_content, new_content, at, seen) VALUES (?,?,?,?,0)",
            Long.valueOf(nodeId), oldContent, newContent, Long.valueOf(now));
    }

    /**
     * Грузит непустые тела несекретных свидетельств узла (для proposeClaims и isBackedBy).
     */
    public static List loadRawBodies(Database db, long nodeId) {
        List bodies = new ArrayList();
        // Evidence order follows getRawForNode. Raw items that are missing, secret or have a null
        // body are silently left out, so the result can be shorter than the provenance list.
        List rawIds = ProvenanceDao.getRawForNode(db, nodeId);
        for (Iterator it = rawIds.iterator(); it.hasNext();) {
            try (Database.RowCursor cur = db.query("SELECT body FROM raw_item WHERE id = ? AND is_secret = 0 AND body IS NOT NULL", it.next())) {
                if (cur.next()) bodies.add(cur.getString("body"));
            }
        }
        return bodies;
    }

    /**
     * Отмечает узел как проверенный в текущий момент.
     */
    public static void markNodeVerified(Database db, long nodeId, long now) {
        db.executeUpdate("UPDATE node SET last_verified = ?, updated_at = ? WHERE id = ?",
            Long.valueOf(now), Long.valueOf(now), Long.valueOf(nodeId));
    }

    /**
     * Помечает непросмотренный дифф как просмотренный.
     */
    public static int markDiffSeen(Database db, long diffId) {
        createDiffTable(db);
        // The seen = 0 condition makes this return 1 only the first time. It returns 0 for an
        // unknown id or a diff already seen.
        return db.executeUpdate("UPDATE revision_diff SET seen = 1 WHERE id = ? AND seen = 0", Long.valueOf(diffId));
    }

    /**
     * Возвращает непросмотренные пересмотры.
     */
    public static List loadUnseenDiffs(Database db, int limit) {
        createDiffTable(db);
        List list = new ArrayList();
        try (Database.RowCursor cur = db.query(
            "SELECT id, node_id, old_content, new_content, at, seen FROM revision_diff "
            + "WHERE seen = 0 ORDER BY at, id LIMIT ?", limit)) {
            while (cur.next()) {
                RevisionDiff d = new RevisionDiff();
                d.id = cur.getLong("id");
                d.nodeId = cur.getLong("node_id");
                d.oldContent = cur.getString("old_content");
                d.newContent = cur.getString("new_content");
                d.at = cur.getLong("at");
                d.seen = cur.getLong("seen") != 0L;
                list.add(d);
            }
        }
        return list;
    }

    /**
     * Запись о пересмотре вывода из таблицы revision_diff.
     */
    public static final class RevisionDiff {
        public long id;
        public long nodeId;
        public String oldContent;
        public String newContent;
        public long at;
        public boolean seen;
    }

    /**
     * Настройки пересмотра: batchSize, enabled и similarity threshold для смягчения.
     */
    public static final class ReviseOptions {
        public int limit = 20;
        public boolean enabled = true;
        /**
         * reviseNodes reads batchSize as its candidate cap. threshold is the near-duplicate cutoff
         * passed to SimilarityCheck.
         */
        public int batchSize = 5;
        public double threshold = 0.89D;

        /**
         * Возвращает значения пересмотра по умолчанию.
         */
        public static ReviseOptions defaults() { return new ReviseOptions(); }
    }

    /** Сколько грязных действующих derived-узлов возьмёт ближайшая ревизия (не больше limit). */
    public static int queueSize(Database db, int limit) {
        try (Database.RowCursor cur = db.query("SELECT COUNT(*) AS n FROM (SELECT id FROM node"
                + " WHERE valid_to IS NULL AND origin = ? AND dirty = 1 LIMIT ?)", "derived", limit)) {
            return cur.next() ? (int) cur.getLong("n") : 0;
        }
    }
}
