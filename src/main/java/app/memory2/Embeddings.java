package app.memory2;

import app.memory2.Database.RowCursor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Хранилище и поиск эмбеддингов по любой таблице-владельцу.
 * Векторы: little-endian float32, размерность хранится в столбце {@code dim}, модель в {@code model_ver},
 * поиск — cosine полным перебором.
 *
 * <p>Полный перебор по {@code embedding} в рамках {@code owner_kind}+{@code model_ver}.
 */
public abstract class Embeddings {
    public final static class EmbeddingRecord {
        public final String ownerKind;
        public final long ownerId;
        public final String modelVer;
        public final float[] vector;

        public EmbeddingRecord(String ownerKind, long ownerId, String modelVer, float[] vector) {
            this.ownerKind = ownerKind;
            this.ownerId = ownerId;
            this.modelVer = modelVer;
            this.vector = vector;
        }
    }

    /** Найденный владелец и его косинусное сходство с запросом. */
    public final static class ScoredMatch {
        public final long ownerId;
        public final double score;

        public ScoredMatch(long ownerId, double score) {
            this.ownerId = ownerId;
            this.score = score;
        }

        @Override
        public String toString() {
            return ownerId + ":" + score;
        }
    }

    public static final Comparator<ScoredMatch> SCORE_ORDER = new ScoreComparator();

    /**
     * Сохранить (или заменить) эмбеддинг владельца. {@code INSERT OR REPLACE}.
     *
     * @throws IllegalArgumentException при пустом векторе
     */
    public static void save(Database db, String ownerKind, long ownerId, String modelVer, float[] vector) {
        if (vector == null || vector.length == 0) {
            throw new IllegalArgumentException("пустой вектор для " + ownerKind + "/" + ownerId);
        }
        db.insert(
                "INSERT OR REPLACE INTO embedding (owner_kind, owner_id, dim, model_ver, vec) VALUES (?,?,?,?,?)",
                ownerKind, ownerId, vector.length, modelVer, encodeVector(vector)
        );
    }

    /** Прочитать эмбеддинг владельца или {@code null}, если его нет. */
    public static EmbeddingRecord findRecord(Database db, String ownerKind, long ownerId) {
        try (RowCursor cur = db.query(
                "SELECT dim, model_ver, vec FROM embedding WHERE owner_kind=? AND owner_id=?",
                ownerKind, ownerId
        )) {
            if (!cur.next()) {
                return null;
            }
            int dim = (int) cur.getLong("dim");
            return new EmbeddingRecord(ownerKind, ownerId, cur.getString("model_ver"), decodeVector(cur.getBlob("vec"), dim));
        }
    }

    /**
     * Поиск семантически ближайших владельцев вида {@code ownerKind} в рамках одной {@code model_ver}.
     *
     * <p>Отсекает векторы другой размерности, чем запрос, и нулевые (cosine по ним некорректен).
     * Сортировка — по убыванию cosine, при равном значении по возрастанию {@code ownerId}.
     * Возвращает не более {@code limit} совпадений.
     */
    public static List<ScoredMatch> findSimilar(
            Database db,
            String ownerKind,
            String modelVer,
            float[] query,
            int limit
    ) {
        List<ScoredMatch> matches = new ArrayList<>();
        if (limit <= 0 || modelVer == null || query == null || query.length == 0) {
            return matches;
        }
        double queryNorm = norm(query);
        if (queryNorm == 0.0) {
            return matches;
        }

        try (RowCursor cur = db.query(
                "SELECT owner_id, dim, vec FROM embedding WHERE owner_kind=? AND model_ver=?",
                ownerKind, modelVer
        )) {
            while (cur.next()) {
                int dim = (int) cur.getLong("dim");
                if (dim != query.length) {
                    continue;
                }
                float[] vector = decodeVector(cur.getBlob("vec"), dim);
                double vectorNorm = norm(vector);
                if (vectorNorm == 0.0) {
                    continue;
                }
                double score = dotProduct(query, vector) / (vectorNorm * queryNorm);
                matches.add(new ScoredMatch(cur.getLong("owner_id"), score));
            }
        }
        Collections.sort(matches, SCORE_ORDER);
        if (matches.size() > limit) {
            return new ArrayList<>(matches.subList(0, limit));
        }
        return matches;
    }

    public static double dotProduct(float[] a, float[] b) {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++) {
            sum += (double) a[i] * (double) b[i];
        }
        return sum;
    }

    public static double norm(float[] vector) {
        return Math.sqrt(dotProduct(vector, vector));
    }

    /** Упаковать вектор в little-endian float32. */
    public static byte[] encodeVector(float[] vector) {
        ByteBuffer buffer = ByteBuffer.allocate(vector.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float component : vector) {
            buffer.putFloat(component);
        }
        return buffer.array();
    }

    /**
     * Распаковать BLOB обратно в float[]; {@code dim} берётся из отдельного столбца БД.
     * Если длина BLOB не равна {@code dim * 4}, бросает {@link IllegalStateException}.
     */
    public static float[] decodeVector(byte[] blob, int dim) {
        if (blob == null || blob.length != dim * 4) {
            throw new IllegalStateException("битый вектор: dim=" + dim + ", байт=" + (blob == null ? -1 : blob.length));
        }
        ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        float[] vector = new float[dim];
        for (int i = 0; i < dim; i++) {
            vector[i] = buffer.getFloat();
        }
        return vector;
    }

    private static final class ScoreComparator implements Comparator<ScoredMatch> {
        @Override
        public int compare(ScoredMatch a, ScoredMatch b) {
            int byScore = Double.compare(b.score, a.score);
            if (byScore != 0) return byScore;
            return Long.compare(a.ownerId, b.ownerId);
        }
    }
}
