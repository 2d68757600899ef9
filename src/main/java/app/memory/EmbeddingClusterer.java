package app.memory;

import app.memory2.Database;
import app.memory2.Embeddings;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Greedy cosine-similarity clustering of raw items via embeddings.
 *
 * <p>Each item is embedded through the supplied {@link TextEmbedder}; embeddings
 * are cached via {@link Embeddings} under the kind {@code "raw"}. The
 * algorithm is single-pass greedy: for each unassigned seed, pull eligible
 * neighbours and require {@code >= minClusterSize}.
 */
public abstract class EmbeddingClusterer {

    /**
     * Greedy clustering.
     *
     * @param embedder model — embedder.getModelId() is stored with cached embeddings
     */
    public static List cluster(Database db,
                                    List items,
                                    TextEmbedder embedder,
                                    ClusterConfig config) {
        // Items with no vector are dropped here, either past the cap or because the embedder
        // returned null. They never appear in any cluster, and all indices below refer to this
        // list.
        List embedded = embedItems(db, items, embedder, config);
        final List clusters = new ArrayList<>();
        // Marks items already placed, so each item ends up in at most one cluster.
        final boolean[] used = new boolean[embedded.size()];

        for (int i = 0; i < embedded.size(); i++) {
            // Seeds are taken in list order, so an earlier seed claims shared neighbours first and
            // the result depends on input order.
            if (used[i]) continue;
            // Collect neighbours of i into a candidate list together with scores.
            List<int[]> neighbours = new ArrayList<>();
            // Each entry: {itemIndex, scoreScaled}  (score*10000, int comparison)
            for (int j = i + 1; j < embedded.size(); j++) {
                // Only later items are candidates, so an earlier item that failed to seed a
                // cluster is never pulled into a later one.
                if (used[j]) continue;
                double score = TextEmbedder.cosineSimilarity(
                        ((EmbeddedItem) embedded.get(i)).vector, ((EmbeddedItem) embedded.get(j)).vector);
                if (score >= config.threshold) {
                    // Scores are kept with four decimals, e.g. 0.61237 becomes 6124. Scores closer
                    // than 0.0001 tie, and the lower index goes first.
                    neighbours.add(new int[]{j, (int) Math.round(score * 10000)});
                }
            }
            // The seed counts toward the minimum: with 3, it needs two neighbours at or above
            // threshold. Otherwise it stays unclustered for good.
            if (neighbours.size() + 1 < config.minClusterSize) continue;

            // Sort neighbours by score descending, cap cluster at maxClusterSize.
            neighbours.sort(new Comparator<int[]>() {
                public int compare(int[] a, int[] b) {
                    int cmp = Integer.compare(b[1], a[1]);   // descending score
                    if (cmp != 0) return cmp;
                    return Integer.compare(a[0], b[0]);
                }
            });

            List<Cascade.RawItem> cluster = new ArrayList<>();
            cluster.add(((EmbeddedItem) embedded.get(i)).item);
            used[i] = true;
            for (int[] pair : neighbours) {
                // The cap includes the seed: with 6, only the five best neighbours join. The rest
                // stay unused and can seed or join later clusters.
                if (cluster.size() >= config.maxClusterSize) break;
                cluster.add(((EmbeddedItem) embedded.get(pair[0])).item);
                used[pair[0]] = true;
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    /**
     * Embed items, using the embedding cache when possible. Skips items if
     * the configured maxEmbeddings cap is hit.
     */
    public static List embedItems(Database db,
                                        List items,
                                        TextEmbedder embedder,
                                        ClusterConfig config) {
        final List out = new ArrayList<>();
        final String modelId = embedder.getModelId();
        int embedCount = 0;

        for (Cascade.RawItem item : (List<Cascade.RawItem>) items) {
            float[] vec = null;
            Embeddings.EmbeddingRecord cached =
                    Embeddings.findRecord(db, "raw", item.id);
            // A cached vector is reused only if stored under the current model id. Otherwise the
            // item is embedded again.
            if (cached != null && modelId.equals(cached.modelVer)) {
                vec = cached.vector;
            } else if (embedCount < config.maxEmbeddings) {
                vec = embedder.embed(item.body);
                embedCount++;
                if (vec != null) {
                    // Null results are not cached, so those items are retried on the next call.
                    Embeddings.save(db, "raw", item.id, modelId, vec);
                }
            }
            if (vec != null) {
                out.add(new EmbeddedItem(item, vec));
            }
        }
        return out;
    }

    public static final class EmbeddedItem {
        public final Cascade.RawItem item;
        public final float[] vector;
        public EmbeddedItem(Cascade.RawItem item, float[] vector) {
            this.item = item;
            this.vector = vector;
        }
    }

    public static final class ClusterConfig {
        /** Cosine similarity threshold. */
        public double threshold = 0.55;
        /** Minimum cluster size (smaller clusters are skipped). */
        public int minClusterSize = 3;
        /** Maximum cluster size (lower-scoring extra neighbours stay unassigned). */
        public int maxClusterSize = 6;
        /** Safety cap on per-call embedding generation. */
        public int maxEmbeddings = 200;

        public static ClusterConfig defaults() { return new ClusterConfig(); }
    }
}
