package app.memory2;

import java.util.HashSet;
import java.util.Set;

/**
 * Таблица situation_kind: для узла хранится решение «self-ending»
 * (самозавершающийся контекст) и время, когда оно принято.
 *
 * Методы:
 *   createSituationTable   — создаёт таблицу если не существует
 *   recordSituation        — записывает self_ending-решение (INSERT OR IGNORE)
 *   selfEndingNodeIds      — загружает множество self_ending=1 node id
 *   isStale                — вычисляет self-ending-stale из флага и decidedAt (без I/O)
 *   hasSituation           — true, если для узла уже есть запись
 */
public abstract class SituationTable {

    /** SQL: создать таблицу situation_kind если её ещё нет. */
    public static void createSituationTable(Database db) {
        db.execSql("CREATE TABLE IF NOT EXISTS situation_kind ("
                + " node_id INTEGER PRIMARY KEY, self_ending INTEGER NOT NULL, decided_at INTEGER NOT NULL)");
    }

    /**
     * Записывает self-ending-решение для узла-situation.
     * OR IGNORE: первое решение фиксируется постоянно.
     */
    public static void recordSituation(Database db, long nodeId, boolean selfEnding, long decidedAt) {
        // Ensuring the table on every call lets writes work before any explicit setup. The DDL
        // does nothing once the table exists.
        createSituationTable(db);
        // OR IGNORE on the node_id primary key keeps the first decision. A later call with a
        // different flag or time is dropped without error.
        db.insert("INSERT OR IGNORE INTO situation_kind (node_id, self_ending, decided_at) VALUES (?, ?, ?)",
                nodeId, selfEnding ? 1 : 0, decidedAt);
    }

    /**
     * Загружает множество node id, чьё self-ending решение = true.
     */
    public static Set<Long> selfEndingNodeIds(Database db) {
        createSituationTable(db);
        Set<Long> ids = new HashSet<Long>();
        try (Database.RowCursor c = db.query("SELECT node_id FROM situation_kind WHERE self_ending = 1")) {
            while (c.next()) ids.add(c.getLong("node_id"));
        }
        return ids;
    }

    /**
     * Вычисляет, устарел ли situation-узел по флагу self-ending и времени решения.
     * Чистый метод (без I/O).
     *
     * @param isSelfEnding флаг self-ending из situation_kind
     * @param decidedAt    когда принято self-ending-решение
     * @param now          текущее время
     */
    public static boolean isStale(boolean isSelfEnding, long decidedAt, long now) {
        // 45 × 24 × 3600 × 1000 = 3,888,000,000 ms. That is above the int range, so the long
        // literal is what keeps the product from overflowing.
        long SITUATION_TTL = 45L * 24 * 3600 * 1000L; // 45 суток в мс
        // Only self-ending nodes with a positive decidedAt can go stale, and only once their age
        // is strictly greater than the TTL.
        return isSelfEnding && decidedAt > 0 && now - decidedAt > SITUATION_TTL;
    }

    /**
     * Возвращает, есть ли для узла уже записанное self-ending-решение.
     */
    public static boolean hasSituation(Database db, long nodeId) {
        createSituationTable(db);
        try (Database.RowCursor row = db.query("SELECT 1 FROM situation_kind WHERE node_id = ? LIMIT 1",
                nodeId)) {
            // True if any row exists, whether its self_ending value is 1 or 0.
            return row.next();
        }
    }
}
