/*
 * Turns text into float vectors tagged with a model id, and compares vectors by cosine similarity.
 */
package app.memory;

/** Источник векторов для текста. */
public interface TextEmbedder {
    float[] embed(String text);
    /** Идентификатор модели, которой построены векторы. */
    String getModelId();

    static double cosineSimilarity(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length) return 0;
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += (double) a[i] * b[i];
            normA += (double) a[i] * a[i];
            normB += (double) b[i] * b[i];
        }
        // Returns 0 for null inputs, unequal lengths or any zero vector; otherwise the result lies
        // in [-1, 1].
        if (normA == 0 || normB == 0) return 0;
        return dot / (Math.sqrt(normA) * Math.sqrt(normB));
    }
}
