/*
 * Treats two texts as similar when the cosine similarity of their embeddings reaches thr, and
 * answers false for any null input or any thrown error.
 */
package app.memory;

public abstract class SimilarityCheck {
    public static boolean isSimilar(TextEmbedder emb, String a, String b, double thr) {
        if (emb == null || a == null || b == null) return false;
        try { return TextEmbedder.cosineSimilarity(emb.embed(a), emb.embed(b)) >= thr; }
        catch (Throwable t) { return false; }
    }
}
