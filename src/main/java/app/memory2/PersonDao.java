/*
 * Stores people keyed by node id, the questions asked about their fields, and pending person
 * mentions that are not yet tied to a node, in the tables person, person_asked and person_pending.
 * Most methods call ensureSchema first, while markAnswered relies on setStatus and setAttitude
 * having done so. setStatus and setAttitude update the person row and then mark that field as
 * answered in person_asked, whereas markAsked counts how many times a field was asked.
 * findPersonsByRole and namesForRole filter the result of listPersons in memory, and findPending
 * scans the result of listPending.
 */
package app.memory2;

import java.util.ArrayList;
import java.util.List;

/**
 * Хранилище людей: таблицы person, person_asked и person_pending.
 */
public abstract class PersonDao {

    public static void upsertPerson(Database d, long nodeId, String role, String name, long now) {
        ensureSchema(d);
        // On conflict the role is always overwritten, but COALESCE keeps the old name when the new
        // one is null. status and attitude are not touched.
        d.insert("INSERT INTO person (node_id, role, name) VALUES (?, ?, ?) "
                + "ON CONFLICT(node_id) DO UPDATE SET role = excluded.role, "
                + "name = COALESCE(excluded.name, person.name)", nodeId, role, name);
    }

    public static void setStatus(Database d, long nodeId, String status, long at) {
        ensureSchema(d);
        // If there is no person row, the UPDATE changes nothing, but markAnswered still records
        // the answer.
        d.executeUpdate("UPDATE person SET status = ?, status_at = ? WHERE node_id = ?",
                status, at, nodeId);
        markAnswered(d, nodeId, "status", at);
    }

    public static void setAttitude(Database d, long nodeId, String attitude, long at) {
        ensureSchema(d);
        d.executeUpdate("UPDATE person SET attitude = ?, attitude_at = ? WHERE node_id = ?",
                attitude, at, nodeId);
        markAnswered(d, nodeId, "attitude", at);
    }

    public static PersonRecord findPerson(Database d, long nodeId) {
        ensureSchema(d);
        try (Database.RowCursor c = d.query(
                "SELECT node_id, role, status, attitude, name FROM person "
                        + "WHERE node_id = ?", nodeId)) {
            // Returns null when no person row exists for this node.
            if (!c.next()) return null;
            PersonRecord r = new PersonRecord();
            r.id = c.getLong("node_id");
            r.role = c.getString("role");
            r.status = c.isNull("status") ? null : c.getString("status");
            r.attitude = c.isNull("attitude") ? null : c.getString("attitude");
            r.name = c.isNull("name") ? null : c.getString("name");
            return r;
        }
    }

    public static List<PersonRecord> listPersons(Database d) {
        ensureSchema(d);
        List<PersonRecord> out = new ArrayList<>();
        try (Database.RowCursor c = d.query(
                "SELECT node_id, role, status, attitude, name FROM person ORDER BY node_id")) {
            while (c.next()) {
                PersonRecord r = new PersonRecord();
                r.id = c.getLong("node_id");
                r.role = c.getString("role");
                r.status = c.isNull("status") ? null : c.getString("status");
                r.attitude = c.isNull("attitude") ? null : c.getString("attitude");
                r.name = c.isNull("name") ? null : c.getString("name");
                out.add(r);
            }
        }
        return out;
    }

    /** Все люди с заданной ролью (сравнение без регистра и пробелов по краям). */
    public static List<PersonRecord> findPersonsByRole(Database d, String role) {
        List<PersonRecord> out = new ArrayList<>();
        // A null role gives an empty list.
        if (role == null) return out;
        // Locale.ROOT keeps case folding the same on every locale; " Мама " and "мама" both become
        // "мама" and match.
        String want = role.trim().toLowerCase(java.util.Locale.ROOT);
        for (PersonRecord r : listPersons(d)) {
            if (r.role != null && r.role.trim().toLowerCase(java.util.Locale.ROOT).equals(want)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Непустые имена всех людей с этой ролью. */
    public static java.util.List<String> namesForRole(Database d, String role) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (PersonRecord r : findPersonsByRole(d, role)) {
            // Names are trimmed and blank names are skipped. The same name from two people appears
            // twice.
            if (r.name != null && !r.name.trim().isEmpty()) out.add(r.name.trim());
        }
        return out;
    }

    public static final class PersonRecord {
        public long id;
        public String role;
        public String status;
        public String attitude;
        public String name;

        public boolean hasStatus() {
            // A status made only of whitespace counts as absent.
            return status != null && !status.trim().isEmpty();
        }

        public boolean hasAttitude() {
            return attitude != null && !attitude.trim().isEmpty();
        }
    }

    public static void markAsked(Database d, long nodeId, String field, long now) {
        ensureSchema(d);
        // A first ask inserts a row with asked_times at its default of 1, and each later ask adds
        // one. Asking three times therefore gives 3, and answered_at is left unchanged.
        d.insert("INSERT INTO person_asked (node_id, field, asked_at) VALUES (?, ?, ?) "
                + "ON CONFLICT(node_id, field) DO UPDATE SET asked_at = excluded.asked_at, "
                + "asked_times = person_asked.asked_times + 1", nodeId, field, now);
    }

    public static void bumpPendingAsked(Database d, long pendingId, long now) {
        ensureSchema(d);
        // Pending asked_times starts at 0, so the first bump makes it 1. An unknown id updates
        // nothing.
        d.executeUpdate("UPDATE person_pending SET asked_at = ?, asked_times = asked_times + 1 "
                + "WHERE id = ?", now, pendingId);
    }

    public static long askedAt(Database d, long nodeId, String field) {
        ensureSchema(d);
        try (Database.RowCursor c = d.query(
                "SELECT asked_at AS v FROM person_asked WHERE node_id = ? AND field = ?",
                nodeId, field)) {
            // Returns 0 when the field was never asked, so callers can treat 0 as "never".
            return c.next() ? c.getLong("v") : 0L;
        }
    }

    public static int askedTimes(Database d, long nodeId, String field) {
        ensureSchema(d);
        try (Database.RowCursor c = d.query(
                "SELECT asked_times AS v FROM person_asked WHERE node_id = ? AND field = ?",
                nodeId, field)) {
            // Returns 0 when there is no row; the cast to int narrows the stored count.
            return c.next() ? (int) c.getLong("v") : 0;
        }
    }

    /** Отмечает в person_asked время ответа на поле. */
    public static void markAnswered(Database d, long nodeId, String field, long now) {
        // With no prior ask, the new row takes asked_at = now and the default asked_times of 1, so
        // an answer counts as one ask. On conflict only answered_at changes.
        d.insert("INSERT INTO person_asked (node_id, field, asked_at, answered_at) "
                + "VALUES (?, ?, ?, ?) ON CONFLICT(node_id, field) DO UPDATE SET "
                + "answered_at = excluded.answered_at", nodeId, field, now, now);
    }

    /**
     * Because of IF NOT EXISTS, repeated calls leave existing tables and data unchanged, even
     * though all three statements run on every call.
     */
    public static void ensureSchema(Database d) {
        d.execSql("CREATE TABLE IF NOT EXISTS person ("
                + " node_id INTEGER PRIMARY KEY REFERENCES node(id) ON DELETE CASCADE,"
                + " role TEXT NOT NULL, status TEXT, status_at INTEGER,"
                + " attitude TEXT, attitude_at INTEGER, name TEXT)");
        d.execSql("CREATE TABLE IF NOT EXISTS person_asked ("
                + " node_id INTEGER NOT NULL, field TEXT NOT NULL, asked_at INTEGER NOT NULL,"
                + " asked_times INTEGER NOT NULL DEFAULT 1, answered_at INTEGER,"
                + " PRIMARY KEY (node_id, field))");
        d.execSql("CREATE TABLE IF NOT EXISTS person_pending ("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT, role TEXT NOT NULL,"
                + " raw_id INTEGER NOT NULL, status TEXT, attitude TEXT, snippet TEXT,"
                + " at INTEGER NOT NULL, asked_at INTEGER, asked_times INTEGER NOT NULL DEFAULT 0)");
    }

    /** Добавляет отложенную запись, если для (role, raw_id) её ещё нет. */
    public static void addPendingIfAbsent(Database d, String role, long rawId,
                                          String status, String attitude, String snippet,
                                          long now) {
        ensureSchema(d);
        // Duplicates are avoided only by this lookup on (role, raw_id) before the insert; when a
        // row exists, nothing is written.
        try (Database.RowCursor c = d.query(
                "SELECT id FROM person_pending WHERE role = ? AND raw_id = ?", role, rawId)) {
            if (c.next()) return;
        }
        d.insert("INSERT INTO person_pending (role, raw_id, status, attitude, snippet, at) "
                + "VALUES (?, ?, ?, ?, ?, ?)", role, rawId, status, attitude, snippet, now);
    }

    public static List<PendingRecord> listPending(Database d) {
        ensureSchema(d);
        List<PendingRecord> out = new ArrayList<>();
        try (Database.RowCursor c = d.query(
                "SELECT id, role, raw_id, status, attitude, snippet, asked_at, asked_times "
                        + "FROM person_pending ORDER BY at DESC, id DESC")) {
            while (c.next()) {
                PendingRecord p = new PendingRecord();
                p.id = c.getLong("id");
                p.role = c.getString("role");
                p.rawId = c.getLong("raw_id");
                p.status = c.isNull("status") ? null : c.getString("status");
                p.attitude = c.isNull("attitude") ? null : c.getString("attitude");
                p.snippet = c.isNull("snippet") ? null : c.getString("snippet");
                // A null asked_at is reported as 0, matching the "never asked" value that askedAt
                // uses.
                p.askedAt = c.isNull("asked_at") ? 0L : c.getLong("asked_at");
                p.askedTimes = (int) c.getLong("asked_times");
                out.add(p);
            }
        }
        return out;
    }

    public static PendingRecord findPending(Database d, long id) {
        // Loads every pending row and returns the first with a matching id, or null if none
        // matches.
        for (PendingRecord p : listPending(d)) if (p.id == id) return p;
        return null;
    }

    public static void deletePending(Database d, long id) {
        ensureSchema(d);
        // Deleting an id that does not exist has no effect.
        d.executeUpdate("DELETE FROM person_pending WHERE id = ?", id);
    }

    public static final class PendingRecord {
        public long id;
        public String role;
        public long rawId;
        public String status;
        public String attitude;
        public String snippet;
        public int askedTimes;
        public long askedAt;
    }
}
