/*
 * Reads and writes memory-graph nodes and their per-node intent scalar pair through Database.
 * Every row becomes an immutable NodeRecord through readRecord, and list queries go through
 * readAll, which closes the cursor. Writes take a caller-supplied nowMillis instead of reading the
 * clock: insert stamps both timestamps with it, while the update methods stamp only updated_at.
 * Booleans are stored as 0/1 integers, and nullable timestamps travel as Long. NodeBuilder and
 * NodeRecord.toBuilder convert in both directions, so a record can be read, changed and passed
 * back to upsertNode.
 */
package app.memory2;

import app.memory2.Database.RowCursor;

import java.util.ArrayList;
import java.util.List;

/** Хранилище узлов графа памяти (таблицы {@code node} и {@code intent_scalars}). */
public abstract class NodeStore {
    /**
     * Selects every column with *, so it relies on the table having every column that readRecord
     * reads by name; the other two queries list those columns explicitly.
     */
    private static final String SELECT_ALL = "SELECT * FROM node ORDER BY id";
    /**
     * The comparison with now is strict: with valid_to=1000, a node is returned at now=999 but not
     * at now=1000. A NULL valid_to means the node has no end.
     */
    private static final String SELECT_ACTIVE = "SELECT id, type, content, own_framing, confidence, origin, evidence_count, altitude, status, half_life_d, valid_from, valid_to, last_verified, dirty, created_at, updated_at FROM node WHERE valid_to IS NULL OR valid_to > ? ORDER BY id";
    private static final String SELECT_NODE = "SELECT id, type, content, own_framing, confidence, origin, evidence_count, altitude, status, half_life_d, valid_from, valid_to, last_verified, dirty, created_at, updated_at FROM node WHERE id=?";

    /** Все узлы графа в порядке id. */
    public static List<NodeRecord> findAll(Database db) {
        // The query result is handed to readAll, which takes ownership of the cursor and closes
        // it.
        return readAll(db.query(SELECT_ALL));
    }

    /** Только применимые сейчас узлы (valid_to IS NULL OR valid_to > ?). */
    public static List<NodeRecord> findActive(Database db, long nowMillis) {
        return readAll(db.query(SELECT_ACTIVE, nowMillis));
    }

    /** Один узел по id или {@code null}, если его нет. */
    public static NodeRecord findById(Database db, long id) {
        // Only the first row is read, and try-with-resources closes the cursor whether or not a
        // row was found.
        try (RowCursor cur = db.query(SELECT_NODE, id)) {
            return cur.next() ? readRecord(cur) : null;
        }
    }

    /** Прочитать все строки курсора в узлы; курсор закрывается. */
    public static List<NodeRecord> readAll(RowCursor cur) {
        List<NodeRecord> result = new ArrayList<>();
        // Closing happens both after the last row and when readRecord throws partway through.
        try (RowCursor c = cur) {
            while (c.next()) {
                result.add(readRecord(c));
            }
        }
        return result;
    }

    /**
     * record.id, record.createdAt and record.updatedAt are ignored. The id column is not in the
     * statement, and both timestamps come from nowMillis.
     */
    public static long insert(Database db, NodeRecord record, long nowMillis) {
        return db.insert(
                "INSERT INTO node (type, content, own_framing, confidence, origin, evidence_count, altitude, status, half_life_d, valid_from, valid_to, last_verified, dirty, created_at, updated_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                record.type, record.content, record.ownFraming, record.confidence, record.origin,
                record.evidenceCount, record.altitude, record.status, record.halfLifeDays,
                record.validFrom, record.validTo, record.lastVerified, record.dirty ? 1 : 0,
                nowMillis, nowMillis
        );
    }

    /** Полное обновление без проверки origin. */
    public static boolean update(Database db, NodeRecord record, long nowMillis) {
        // created_at is left unchanged and origin is overwritten freely. The result is true only
        // when at least one row has record.id.
        return db.executeUpdate(
                "UPDATE node SET type=?, content=?, own_framing=?, confidence=?, origin=?, evidence_count=?, altitude=?, status=?, half_life_d=?, valid_from=?, valid_to=?, last_verified=?, dirty=?, updated_at=? WHERE id=?",
                record.type, record.content, record.ownFraming, record.confidence, record.origin,
                record.evidenceCount, record.altitude, record.status, record.halfLifeDays,
                record.validFrom, record.validTo, record.lastVerified, record.dirty ? 1 : 0,
                nowMillis, record.id
        ) > 0;
    }

    /**
     * Обновление, защищающее origin='asserted': возвращает {@code false} без обновления, если новый
     * origin='asserted', и не обновляет строку, если её текущий origin в БД='asserted'.
     */
    public static boolean updateUnlessAsserted(Database db, NodeRecord record, long nowMillis) {
        // Writing origin 'asserted' is refused here, before the database is touched. The WHERE
        // clause below then skips rows whose stored origin is already 'asserted'.
        if ("asserted".equals(record.origin)) {
            return false;
        }
        // A false result means either that no row has this id or that the stored row is asserted,
        // and the caller cannot tell which.
        return db.executeUpdate(
                "UPDATE node SET type=?, content=?, own_framing=?, confidence=?, origin=?, evidence_count=?, altitude=?, status=?, half_life_d=?, valid_from=?, valid_to=?, last_verified=?, dirty=?, updated_at=? WHERE id=? AND origin <> ?",
                record.type, record.content, record.ownFraming, record.confidence, record.origin,
                record.evidenceCount, record.altitude, record.status, record.halfLifeDays,
                record.validFrom, record.validTo, record.lastVerified, record.dirty ? 1 : 0,
                nowMillis, record.id, "asserted"
        ) > 0;
    }

    /** Сбросить флаг dirty. */
    public static boolean markClean(Database db, long id, long nowMillis) {
        // Clearing the flag also moves updated_at to nowMillis.
        return setDirty(db, id, false, nowMillis);
    }

    public static boolean setDirty(Database db, long id, boolean dirty, long nowMillis) {
        // updated_at is set even when the stored dirty value already equals the new one.
        return db.executeUpdate(
                "UPDATE node SET dirty=?, updated_at=? WHERE id=?",
                dirty ? 1 : 0, nowMillis, id
        ) > 0;
    }

    /** Обновить узел с известным id или вставить новый; возвращает id узла. */
    public static long upsertNode(Database db, NodeRecord record, long nowMillis) {
        // Short-circuit order matters. An id of 0 or less goes straight to insert. A positive id
        // whose update matches no row also falls through to insert, whose SQL omits the id column,
        // so record.id is not reused there.
        return record.id > 0 && update(db, record, nowMillis) ? record.id : insert(db, record, nowMillis);
    }

    /** Создать построитель узла с дефолтами. */
    public static NodeBuilder newBuilder(String type, String content) {
        return new NodeBuilder(type, content);
    }

    /**
     * evidence_count, altitude and half_life_d are read as long and narrowed to int. dirty is true
     * for any nonzero value. The three timestamp columns that may be NULL go through
     * readNullableLong.
     */
    public static NodeRecord readRecord(RowCursor cur) {
        return new NodeRecord(
                cur.getLong("id"),
                cur.getString("type"),
                cur.getString("content"),
                cur.getString("own_framing"),
                cur.getDouble("confidence"),
                cur.getString("origin"),
                (int) cur.getLong("evidence_count"),
                (int) cur.getLong("altitude"),
                cur.getString("status"),
                (int) cur.getLong("half_life_d"),
                readNullableLong(cur, "valid_from"),
                readNullableLong(cur, "valid_to"),
                readNullableLong(cur, "last_verified"),
                cur.getLong("dirty") != 0,
                cur.getLong("created_at"),
                cur.getLong("updated_at")
        );
    }

    public static Long readNullableLong(RowCursor cur, String column) {
        // The NULL check comes first because getLong returns a primitive long, which cannot
        // express a missing value.
        if (cur.isNull(column)) {
            return null;
        }
        return cur.getLong(column);
    }

    /**
     * Сохранить (или заменить) горизонт и commitment узла в {@code intent_scalars} и обновить
     * {@code updated_at} узла.
     */
    public static void saveIntentScalars(Database db, long nodeId, int horizonDays, double commitment, long nowMillis) {
        // INSERT OR REPLACE replaces an existing row that conflicts on a unique key instead of
        // failing. The two statements run separately, and this method opens no transaction.
        db.insert(
                "INSERT OR REPLACE INTO intent_scalars (node_id, horizon_d, commitment) VALUES (?,?,?)",
                nodeId, horizonDays, commitment
        );
        // The affected-row count is ignored, so a nodeId with no node row still leaves the
        // intent_scalars row written.
        db.executeUpdate("UPDATE node SET updated_at=? WHERE id=?", nowMillis, nodeId);
    }

    /** Прочитать пару {@code intent_scalars} для узла или {@code null}, если записи нет. */
    public static IntentScalars findIntentScalars(Database db, long nodeId) {
        // Returns null when the node has no intent_scalars row. horizon_d is narrowed from long to
        // int.
        try (RowCursor cur = db.query("SELECT horizon_d, commitment FROM intent_scalars WHERE node_id=?", nodeId)) {
            if (!cur.next()) {
                return null;
            }
            return new IntentScalars((int) cur.getLong("horizon_d"), cur.getDouble("commitment"));
        }
    }

    public static final class IntentScalars {
        public final int horizonDays;
        public final double commitment;

        public IntentScalars(int horizonDays, double commitment) {
            this.horizonDays = horizonDays;
            this.commitment = commitment;
        }
    }

    /**
     * An immutable snapshot of one node row. Nullable columns are boxed Long values so that SQL
     * NULL stays null.
     */
    public static final class NodeRecord {
        public final long id;
        public final String type;
        public final String content;
        public final String ownFraming;
        public final double confidence;
        public final String origin;
        public final int evidenceCount;
        public final int altitude;
        public final String status;
        public final int halfLifeDays;
        public final Long validFrom;
        public final Long validTo;
        public final Long lastVerified;
        public final boolean dirty;
        public final long createdAt;
        public final long updatedAt;

        public NodeRecord(long id, String type, String content, String ownFraming,
                   double confidence, String origin, int evidenceCount, int altitude,
                   String status, int halfLifeDays, Long validFrom, Long validTo,
                   Long lastVerified, boolean dirty, long createdAt, long updatedAt) {
            this.id = id;
            this.type = type;
            this.content = content;
            this.ownFraming = ownFraming;
            this.confidence = confidence;
            this.origin = origin;
            this.evidenceCount = evidenceCount;
            this.altitude = altitude;
            this.status = status;
            this.halfLifeDays = halfLifeDays;
            this.validFrom = validFrom;
            this.validTo = validTo;
            this.lastVerified = lastVerified;
            this.dirty = dirty;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
        }

        /**
         * Copies every field, including id, so a record built from this builder keeps its id and
         * makes upsertNode update rather than insert.
         */
        public NodeBuilder toBuilder() {
            NodeBuilder builder = new NodeBuilder(type, content);
            builder.id = id;
            builder.ownFraming = ownFraming;
            builder.confidence = confidence;
            builder.origin = origin;
            builder.evidenceCount = evidenceCount;
            builder.altitude = altitude;
            builder.status = status;
            builder.halfLifeDays = halfLifeDays;
            builder.validFrom = validFrom;
            builder.validTo = validTo;
            builder.lastVerified = lastVerified;
            builder.dirty = dirty;
            builder.createdAt = createdAt;
            builder.updatedAt = updatedAt;
            return builder;
        }
    }

    public static final class NodeBuilder {
        /**
         * Has no setter and is set only by toBuilder. The default of 0 makes upsertNode insert.
         */
        private long id;
        private String type;
        private String content;
        private String ownFraming;
        /**
         * These defaults apply only to builders created through the constructor: confidence 0.5,
         * origin "derived" and status "active". The default origin passes the guard in
         * updateUnlessAsserted.
         */
        private double confidence = 0.5;
        private String origin = "derived";
        private int evidenceCount;
        private int altitude;
        private String status = "active";
        private int halfLifeDays;
        private Long validFrom;
        private Long validTo;
        private Long lastVerified;
        private boolean dirty;
        /**
         * Both timestamps are carried into the record, but insert and the update methods take
         * their timestamps from nowMillis instead.
         */
        private long createdAt;
        private long updatedAt;

        public NodeBuilder(String type, String content) {
            this.type = type;
            this.content = content;
        }

        public NodeBuilder withOwnFraming(String ownFraming) {
            this.ownFraming = ownFraming;
            return this;
        }

        public NodeBuilder withConfidence(double confidence) {
            this.confidence = confidence;
            return this;
        }

        public NodeBuilder withOrigin(String origin) {
            this.origin = origin;
            return this;
        }

        public NodeBuilder withEvidenceCount(int evidenceCount) {
            this.evidenceCount = evidenceCount;
            return this;
        }

        public NodeBuilder withAltitude(int altitude) {
            this.altitude = altitude;
            return this;
        }

        public NodeBuilder withStatus(String status) {
            this.status = status;
            return this;
        }

        public NodeBuilder withHalfLifeDays(int halfLifeDays) {
            this.halfLifeDays = halfLifeDays;
            return this;
        }

        public NodeBuilder withValidFrom(Long validFrom) {
            this.validFrom = validFrom;
            return this;
        }

        public NodeBuilder withValidTo(Long validTo) {
            this.validTo = validTo;
            return this;
        }

        public NodeBuilder withLastVerified(Long lastVerified) {
            this.lastVerified = lastVerified;
            return this;
        }

        public NodeBuilder withDirty(boolean dirty) {
            this.dirty = dirty;
            return this;
        }

        public NodeBuilder withCreatedAt(long createdAt) { this.createdAt = createdAt; return this; }
        public NodeBuilder withUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; return this; }
        /** Колонки блокировки в схеме нет: флаг ничего не меняет. */
        public NodeBuilder withLocked(boolean locked) { return this; }

        /**
         * No field is validated, so type and content may still be null here.
         */
        public NodeRecord build() {
            return new NodeRecord(
                    id, type, content, ownFraming, confidence, origin,
                    evidenceCount, altitude, status, halfLifeDays,
                    validFrom, validTo, lastVerified, dirty,
                    createdAt, updatedAt
            );
        }
    }
}
