/*
 * Merges near-duplicate derived nodes into one preferred node per cluster. consolidateByTokens
 * groups active derived nodes whose word sets have a Jaccard overlap of at least 0.6.
 * consolidateByEmbedding runs that pass first, then groups the remaining nodes by cosine
 * similarity of at least 0.87, using embeddings that are cached per model. Every cluster of two or
 * more goes to mergeGroup, which picks the best member with isPreferred and moves the others'
 * provenance and edges onto it. Both passes add to one ConsolidateStats.
 */
package app.memory;

import app.changelog.ChangeLog;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import app.memory2.Database;
import app.memory2.EdgeTable;
import app.memory2.Embeddings;
import app.memory2.NodeStore;
import app.memory2.ProvenanceDao;

/**
 * Консолидация выводов: находим кластеры derived-узлов по близости описаний;
 * внутри каждого кластера выбираем ПРЕДПОЧИТАЕМЫЙ (больше свидетельств > выше
 * confidence > развёрнутее); остальным: свидетельства подкладываются к нему,
 * рёбра перенаправляются.
 */
public abstract class Consolidator {
    public static final class ConsolidateStats {
        public int clusters, merged;
        @Override public String toString() {
            return "Consolidate{кластеров=" + clusters + ", слито=" + merged + "}";
        }
    }

    /**
     * Возвращает, какой узел лучше (больше свидетельств > выше confidence > длиннее).
     */
    public static boolean isPreferred(NodeStore.NodeRecord a, NodeStore.NodeRecord b) {
        // Evidence count decides first, then confidence, then content length, with null content
        // counted as 0. For example, a node with evidence 3 beats one with evidence 2 whatever
        // their confidence. A full tie returns false.
        if (a.evidenceCount != b.evidenceCount) return a.evidenceCount > b.evidenceCount;
        if (a.confidence != b.confidence) return a.confidence > b.confidence;
        int la = a.content == null ? 0 : a.content.length();
        int lb = b.content == null ? 0 : b.content.length();
        return la > lb;
    }

    /**
     * Консолидация по перекрытию слов (Jaccard не ниже 0.6).
     */
    public static ConsolidateStats consolidateByTokens(Database db, long now) {
        ConsolidateStats stats = new ConsolidateStats();
        // nodes and tokens are parallel lists: index k in both refers to the same node, and group
        // entries hold these indices.
        List nodes = new ArrayList();
        List tokens = new ArrayList();
        for (NodeStore.NodeRecord node : NodeStore.findActive(db, now)) {
            if (node.validTo != null) continue;
            if (!"derived".equals(node.origin)) continue; // сливаются только derived-узлы
            Set toks = tokenize(node.content);
            // Tokens form a set, so repeated words count once; "a a a" is a single token and is
            // skipped.
            if (toks.size() < 3) continue; // меньше трёх слов — нечего сравнивать
            nodes.add(node);
            tokens.add(toks);
        }
        boolean[] taken = new boolean[nodes.size()];
        // Clustering is greedy and not transitive: each unclaimed node i seeds a group and takes
        // every later unclaimed node similar to i itself, not to the other members. Example:
        // {a,b,c,d} against {a,b,c,e} shares 3 words out of 5, a Jaccard of 0.6, so the two join.
        for (int i = 0; i < nodes.size(); i++) {
            if (taken[i]) continue;
            List group = new ArrayList();
            group.add(Integer.valueOf(i));
            for (int j = i + 1; j < nodes.size(); j++) {
                if (taken[j]) continue;
                if (jaccard((Set) tokens.get(i), (Set) tokens.get(j)) >= 0.60D) {
                    group.add(Integer.valueOf(j));
                    taken[j] = true;
                }
            }
            taken[i] = true;
            if (group.size() < 2) continue;
            stats.clusters = stats.clusters + 1;
            mergeGroup(db, nodes, group, now);
            // A cluster of n nodes absorbs n-1 duplicates into its preferred node.
            stats.merged = stats.merged + (group.size() - 1);
        }
        return stats;
    }

    /**
     * Основная фаза консолидации: сначала по словам, затем по эмбеддингам.
     */
    public static ConsolidateStats consolidateByEmbedding(Database db, TextEmbedder embedder, long now) {
        // The returned counts include the token pass's clusters and merges; without an embedder,
        // only that pass runs.
        ConsolidateStats stats = consolidateByTokens(db, now);
        if (embedder == null) return stats;

        String modelId = embedder.getModelId();
        List nodes = new ArrayList();
        List vectors = new ArrayList();
        // Nodes are re-read after the token pass, so this list reflects whatever state its merges
        // left.
        for (NodeStore.NodeRecord node : NodeStore.findActive(db, now)) {
            if (node.validTo != null) continue;
            if (!"derived".equals(node.origin)) continue;
            if (node.content == null || tokenize(node.content).size() < 3) continue;

            float[] vector = getEmbedding(db, embedder, modelId, node);
            if (vector == null) continue;
            nodes.add(node);
            vectors.add(vector);
        }

        boolean[] taken = new boolean[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            if (taken[i]) continue;
            List group = new ArrayList();
            group.add(Integer.valueOf(i));
            for (int j = i + 1; j < nodes.size(); j++) {
                if (taken[j]) continue;
                // This uses the same greedy seeding as the token pass, but membership needs a
                // cosine similarity to the seed of at least 0.87.
                if (TextEmbedder.cosineSimilarity((float[]) vectors.get(i), (float[]) vectors.get(j)) >= 0.87D) {
                    group.add(Integer.valueOf(j));
                    taken[j] = true;
                }
            }
            taken[i] = true;
            if (group.size() < 2) continue;
            stats.clusters = stats.clusters + 1;
            mergeGroup(db, nodes, group, now);
            stats.merged = stats.merged + (group.size() - 1);
        }
        return stats;
    }

    /**
     * Сливает группу в предпочитаемый узел: переносит к нему свидетельства и рёбра
     * остальных.
     */
    public static void mergeGroup(Database db, List nodes, List group, long now) {
        // preferred — лучший; остальные становятся его свидетельствами.
        NodeStore.NodeRecord keep = (NodeStore.NodeRecord) nodes.get(((Integer) group.get(0)).intValue());
        // Because preference is strict, the earlier member stays on a full tie, so the first group
        // entry wins ties.
        for (int i = 1; i < group.size(); i++) {
            NodeStore.NodeRecord candidate = (NodeStore.NodeRecord) nodes.get(((Integer) group.get(i)).intValue());
            if (isPreferred(candidate, keep)) keep = candidate;
        }
        // Each non-surviving member has its provenance copied, its edges superseded to the
        // survivor, and the change logged. Afterwards evidence_count is recomputed from the
        // survivor's provenance rows rather than summed, so it matches what getRawForNode returns.
        for (Iterator it = group.iterator(); it.hasNext();) {
            NodeStore.NodeRecord other = (NodeStore.NodeRecord) nodes.get(((Integer) it.next()).intValue());
            // Ids are compared rather than references, which skips the survivor itself.
            if (other.id == keep.id) continue;
            // свидетельства дубля — к сохранённому узлу
            List raws = ProvenanceDao.getRawForNode(db, other.id);
            for (Iterator rit = raws.iterator(); rit.hasNext();) {
                // Every raw item behind the duplicate is linked to the survivor as well.
                ProvenanceDao.addProvenance(db, keep.id, ((Long) rit.next()).longValue());
            }
            // рёбра дубля — к победителю
            EdgeTable.supersedeEdge(db, other.id, keep.id, now);
            // замена дубля победителем — в журнал изменений
            ChangeLog.recordSuperseded(db, keep.id, other.id, now);
        }
        // пересчёт evidence_count победителя (из таблицы provenance, не из счётчика)
        db.executeUpdate("UPDATE node SET evidence_count = ?, updated_at = ? WHERE id = ?",
            Integer.valueOf(ProvenanceDao.getRawForNode(db, keep.id).size()), Long.valueOf(now), Long.valueOf(keep.id));
    }

    /**
     * Эмбеддинг узла: из кэша, если он посчитан той же моделью, иначе считается
     * заново и сохраняется.
     */
    public static float[] getEmbedding(Database db, TextEmbedder embedder, String modelId, NodeStore.NodeRecord node) {
        // The cache is keyed by entity kind "node" and node id. It is reused only when its stored
        // modelVer equals the current model id, so switching models forces a fresh embedding.
        Embeddings.EmbeddingRecord cached = Embeddings.findRecord(db, "node", node.id);
        if (cached != null && modelId.equals(cached.modelVer)) return cached.vector;
        float[] vector = embedder.embed(node.content);
        // A null vector is not saved, and the caller then leaves the node out of embedding
        // clustering.
        if (vector != null) Embeddings.save(db, "node", node.id, modelId, vector);
        return vector;
    }

    /**
     * Токенизация для грубых кластеров (без стоп-листа — чисто отсечь явное).
     */
    public static Set tokenize(String text) {
        Set result = new HashSet();
        if (text == null) return result;
        // Everything except letters, digits and the plain space becomes a space, tabs and newlines
        // included. Example: "Кот, кот!" becomes "кот  кот " and yields {кот}.
        String clean = text.toLowerCase().replaceAll("[^\\p{L}\\p{N} ]", " ");
        String[] words = clean.split("\\s+");
        for (String w : words) {
            // Splitting can produce an empty first element when the text starts with a separator;
            // that element is dropped here.
            if (!w.isEmpty()) result.add(w);
        }
        return result;
    }

    /**
     * Считает долю общих слов между описаниями; кластер = высокое совпадение.
     */
    public static double jaccard(Set a, Set b) {
        // An empty set on either side gives 0, so such a pair never reaches the threshold.
        if (a.isEmpty() || b.isEmpty()) return 0.0D;
        int common = 0;
        for (Iterator it = a.iterator(); it.hasNext();) if (b.contains(it.next())) common++;
        // The union comes from inclusion-exclusion: for example 4 + 4 - 3 = 5, which gives a ratio
        // of 3/5.
        int union = a.size() + b.size() - common;
        return union == 0 ? 0.0D : (double) common / (double) union;
    }
}
