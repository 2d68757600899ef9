package app.memory2;

import java.util.ArrayList;
import java.util.List;

/**
 * Методы таблицы рёбер хранилища (edge).
 *
 * Методы:
 *   listEdges          — все рёбра
 *   findEdgeId         — ищет существующее ребро по (src, dst, type)
 *   upsertEdge         — создание или обновление веса существующего ребра
 *   queryEdges         — параметризованный запрос рёбер с маппингом в EdgeRow
 *   supersedeEdge      — supersedes edge + soft-delete старого узла (транзакция)
 */
public abstract class EdgeTable {

    /**
     * Все рёбра, в порядке id.
     */
    public static List<EdgeRow> listEdges(Database db) {
        // This relies on SELECT * returning every column that queryEdges reads by name.
        return queryEdges(db, "SELECT * FROM edge ORDER BY id");
    }

    /** Ищет существующее ребро по (src, dst, type). */
    public static Long findEdgeId(Database db, long src, long dst, String type) {
        try (Database.RowCursor row = db.query("SELECT id FROM edge WHERE src = ? AND dst = ? AND type = ?",
                src, dst, type)) {
            // Returns null, not 0, when no edge matches. If several rows share the triple, only
            // the first is returned.
            return row.next() ? row.getLong("id") : null;
        }
    }

    /**
     * Обновляет вес существующего ребра (src, dst, type) или создаёт новое.
     *
     * @param src    исходное id узла
     * @param dst    конечное id узла
     * @param type   тип ребра
     * @param weight вес ребра
     * @param now    время создания
     * @return id ребра
     */
    public static long upsertEdge(Database db, long src, long dst, String type, double weight, long now) {
        // The lookup and the write are separate statements. They are atomic only when the caller
        // wraps them in a transaction, as supersedeEdge does.
        Long existing = findEdgeId(db, src, dst, type);
        if (existing != null) {
            // Only the weight changes. valid_from, valid_to and created_at keep their values.
            db.executeUpdate("UPDATE edge SET weight = ? WHERE id = ?", weight, existing);
            return existing;
        }
        // A new edge gets valid_from = created_at = now, and valid_to is left NULL.
        return db.insert("INSERT INTO edge (src,dst,type,weight,valid_from,created_at)"
                + " VALUES (?,?,?,?,?,?)", src, dst, type, weight, now, now);
    }

    /**
     * Параметризованный запрос рёбер — общий маппинг колонок в EdgeRow.
     */
    public static List<EdgeRow> queryEdges(Database db, String sql, Object... args) {
        List<EdgeRow> out = new ArrayList<EdgeRow>();
        try (Database.RowCursor c = db.query(sql, args)) {
            while (c.next()) {
                out.add(new EdgeRow(c.getLong("id"), c.getLong("src"), c.getLong("dst"),
                        c.getString("type"), c.getDouble("weight"),
                        c.isNull("valid_from") ? null : c.getLong("valid_from"),
                        c.isNull("valid_to") ? null : c.getLong("valid_to"),
                        c.getLong("created_at")));
            }
        }
        return out;
    }

    /**
     * помечает узел oldId заменённым newId.
     *
     * Создаёт {@code newId -supersedes-> oldId} ребро и soft-deletes
     * oldId (ставит его valid_to) — всё в одной транзакции.
     */
    public static long supersedeEdge(Database db, long oldId, long newId, long now) {
        return (Long) db.runInTransaction(() -> {
            // The edge points from newId to oldId. Calling this again for the same pair reuses the
            // edge and resets its weight to 1.0.
            long id = upsertEdge(db, newId, oldId, "supersedes", 1.0, now);
            // COALESCE keeps any existing valid_to, so an already-ended node keeps its first end
            // time. updated_at always moves to now.
            db.executeUpdate("UPDATE node SET valid_to = COALESCE(valid_to, ?), updated_at = ? WHERE id = ?",
                    now, now, oldId);
            return id; // lambda returns Object (Long boxed)
        });
    }

    /**
     * Ребро как значение — {@code src -type(weight)-> dst}.
     */
    public static final class EdgeRow {
        public final long id;
        public final long sourceId;
        public final long targetId;
        public final String type;
        public final double weight;
        public final Long validFrom;
        public final Long validTo;
        public final long createdAt;

        public EdgeRow(long id, long sourceId, long targetId, String type, double weight,
                Long validFrom, Long validTo, long createdAt) {
            this.id = id;
            this.sourceId = sourceId;
            this.targetId = targetId;
            this.type = type;
            this.weight = weight;
            this.validFrom = validFrom;
            this.validTo = validTo;
            this.createdAt = createdAt;
        }

        @Override
        public String toString() {
            return "Edge{" + sourceId + " -" + type + "(" + weight + ")-> " + targetId + "}";
        }
    }
}
