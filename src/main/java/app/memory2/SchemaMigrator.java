package app.memory2;

import java.util.List;

public abstract class SchemaMigrator {

	public static int migrate(Database db) {
		// foreign_keys включается до любой транзакции (внутри транзакции pragma ничего не делает).
		db.execSql("PRAGMA foreign_keys = ON");
		int uv = getUserVersion(db);
		if (uv == SchemaSql.SCHEMA_VERSION) return uv;
		// A file newer than the code is refused instead of being downgraded.
		if (uv > SchemaSql.SCHEMA_VERSION) IllegalStates.fail("БД новее кода: user_version=", uv, ", ожидалось <= " + SchemaSql.SCHEMA_VERSION);
		List<String> steps = SchemaSql.collectMigrations(uv, SchemaSql.SCHEMA_VERSION);
		db.runInTransaction(() -> {
			for (String s : steps)
				db.execSql(s);
				return null;
		});
		// Reached only after the transaction returns, so a step that throws leaves the old
		// version.
		setUserVersion(db, SchemaSql.SCHEMA_VERSION);
		return uv;
	}
	public static int getUserVersion(Database db) {
		try (Database.RowCursor c = db.query("PRAGMA user_version")) {
			return c.next() ? (int) c.getLong("user_version") : 0;
		}
	}
	public static void setUserVersion(Database db, int v) {
		db.execSql("PRAGMA user_version = " + v);
	}
}
