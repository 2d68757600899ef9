/*
 * Holds the schema's SQL statements, grouped by version as string arrays, and flattens a range of
 * versions into one ordered list that SchemaMigrator.migrate runs in a single transaction.
 * stepsForVersion maps a version number to its array. collectMigrations walks the versions upward,
 * so each version's statements come after those of every earlier version. This order matters
 * because the v2 change_log table references node(id) from v1.
 */
package app.memory2;

import java.util.ArrayList;
import java.util.List;

// SQL-шаги миграции схемы по версиям; см. {@link SchemaMigrator}.

public abstract class SchemaSql {

	// v1: исходная схема.
	public static final String[] schemaV1 = {
			"CREATE TABLE raw_item ( " + "id INTEGER PRIMARY KEY, " + "source TEXT NOT NULL, " + "source_pkg TEXT, "
					+ "external_id TEXT, " + "received_at INTEGER NOT NULL, "
					+ "body TEXT, "
					+ "durability INTEGER NOT NULL, " + "recoverable INTEGER NOT NULL, "
					+ "sensitivity INTEGER NOT NULL, " + "half_life_d INTEGER NOT NULL, "
					+ "is_secret INTEGER NOT NULL DEFAULT 0, " // у секретного письма тело не хранится
					+ "expires_at INTEGER, "
					+ "CHECK (is_secret = 0 OR body IS NULL), " + "UNIQUE (source, external_id))",

			"CREATE INDEX idx_raw_expires ON raw_item(expires_at)", "CREATE INDEX idx_raw_recv ON raw_item(received_at DESC)",

			"CREATE TABLE node ( " + "id INTEGER PRIMARY KEY, " + "type TEXT NOT NULL, "
					+ "content TEXT NOT NULL, " + "own_framing TEXT, " + "confidence REAL NOT NULL, "
					+ "origin TEXT NOT NULL, " // derived|asserted
					+ "evidence_count INTEGER NOT NULL DEFAULT 0, "
					+ "altitude INTEGER NOT NULL, "
					+ "status TEXT NOT NULL, " + "half_life_d INTEGER NOT NULL, "
					+ "valid_from INTEGER, valid_to INTEGER, " + "last_verified INTEGER, "
					+ "dirty INTEGER NOT NULL DEFAULT 0, " + "created_at INTEGER NOT NULL, "
					+ "updated_at INTEGER NOT NULL, " + "CHECK (confidence >= 0.0 AND confidence <= 1.0), "
					+ "CHECK (origin IN ('derived','asserted')), "
					+ "CHECK (status IN ('active','dormant','satisfied','abandoned')))",

			"CREATE INDEX idx_node_dirty ON node(dirty)", "CREATE INDEX idx_node_alt ON node(altitude)",
			"CREATE INDEX idx_node_stale ON node(last_verified)", "CREATE INDEX idx_node_type ON node(type)",

			"CREATE TABLE intent_scalars ( " + "node_id INTEGER PRIMARY KEY REFERENCES node(id) ON DELETE CASCADE, "
					+ "horizon_d INTEGER NOT NULL, " + "commitment REAL NOT NULL, "
					+ "CHECK (commitment >= 0.0 AND commitment <= 1.0))",

			"CREATE TABLE edge ( " + "id INTEGER PRIMARY KEY, "
					+ "src INTEGER NOT NULL REFERENCES node(id) ON DELETE CASCADE, "
					+ "dst INTEGER NOT NULL REFERENCES node(id) ON DELETE CASCADE, " + "type TEXT NOT NULL, "
					+ "weight REAL NOT NULL DEFAULT 1.0, " + "valid_from INTEGER, valid_to INTEGER, "
					+ "created_at INTEGER NOT NULL, " + "CHECK (src <> dst), "
					+ "UNIQUE (src, dst, type))",

			"CREATE INDEX idx_edge_src ON edge(src, type)", "CREATE INDEX idx_edge_dst ON edge(dst, type)",

			"CREATE TABLE provenance ( " + "node_id INTEGER NOT NULL REFERENCES node(id) ON DELETE CASCADE, "
					+ "raw_id INTEGER NOT NULL REFERENCES raw_item(id) ON DELETE CASCADE, "
					+ "PRIMARY KEY (node_id, raw_id))",

			"CREATE INDEX idx_prov_raw ON provenance(raw_id)",

			"CREATE TABLE embedding ( " + "owner_kind TEXT NOT NULL, " + "owner_id INTEGER NOT NULL, "
					+ "dim INTEGER NOT NULL, " + "model_ver TEXT NOT NULL, " + "vec BLOB NOT NULL, "
					+ "PRIMARY KEY (owner_kind, owner_id), " + "CHECK (owner_kind IN ('node','raw')))",

			"CREATE TABLE coverage ( " + "domain TEXT PRIMARY KEY, " + "level REAL NOT NULL, "
					+ "updated_at INTEGER NOT NULL, " + "CHECK (level >= 0.0 AND level <= 1.0))",

			"CREATE TABLE meta (k TEXT PRIMARY KEY, v TEXT NOT NULL)" };

	/**
	 * Текущая версия схемы.
	 */
	public static final int SCHEMA_VERSION = 2;

	// v2: журнал изменений узлов.
	public static final String[] schemaV2 = {
			"CREATE TABLE change_log ( "
					+ "id           INTEGER PRIMARY KEY, "
					+ "node_id      INTEGER NOT NULL REFERENCES node(id) ON DELETE CASCADE, "
					+ "kind         TEXT    NOT NULL, "
					+ "before_conf  REAL, "
					+ "after_conf   REAL, "
					+ "related_node INTEGER, "
					+ "at           INTEGER NOT NULL, "
					+ "seen         INTEGER NOT NULL DEFAULT 0, "
					+ "CHECK (kind IN ('appeared','strengthened','weakened',"
					+ "                 'superseded','closed','contested')))",
			"CREATE INDEX idx_change_unseen ON change_log(seen, at)",
			"CREATE INDEX idx_change_node ON change_log(node_id)" };


	/**
	 * Все шаги миграции версий (fromExclusive .. toInclusive] по порядку.
	 */
	public static List<String> collectMigrations(int fromExclusive, int toInclusive) {
		// Each call makes a new list and copies the statements into it one by one, so the static
		// arrays are not exposed through the result.
		List<String> sql = new ArrayList<>();
		// Versions run from fromExclusive+1 up to toInclusive; if fromExclusive >= toInclusive the
		// loop is skipped and the list is empty. Example: (0, 2) visits v1 then v2 and yields the
		// 17 v1 statements followed by the 3 v2 statements, 20 in all; (1, 2) yields only the 3 v2
		// statements.
		for (int v = fromExclusive + 1; v <= toInclusive; v++) {
			// Statements keep their array order, so each table is created before the indexes
			// listed after it.
			for (String s : stepsForVersion(v))
				sql.add(s);
		}
		return sql;
	}

	/**
	 * Шаги одной версии схемы: v1 = {@link SchemaSql#schemaV1}, v2 = {@link SchemaSql#schemaV2}; для другой версии — ошибка.
	 */
	public static String[] stepsForVersion(int version) {
		// Each supported version maps to exactly one array. If SCHEMA_VERSION is raised without a
		// matching branch here, collectMigrations sends the new number into the branch below.
		if (version == 1)
			return schemaV1;
		if (version == 2)
			return schemaV2;
		// Any other number lands here, for example 0 when collectMigrations gets a negative
		// fromExclusive, or 3.
		diagnostics.UnexpectedValue.fail("нет шагов миграции для версии ", version);
		// The compiler treats the preceding call as one that may return, so the method still needs
		// this return to compile.
		return null;
	}
}
