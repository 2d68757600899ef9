package app.memory2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Реализация {@link Database} поверх {@link SQLiteDatabase}.
 *
 * Записи идут через {@code compileStatement → SQLiteStatement → bind → execute};
 * значения биндятся через {@code bindLong/bindDouble/bindBlob/bindString/bindNull}
 * по типу Object. Запросы передают значения строками в {@code rawQuery}.
 *
 * Параметр — {@code ?}, индекс 1-based (1-я {@code ?} = 1). {@code null} → {@code bindNull}.
 */
public final class SqliteDatabase implements Database {

    public final SQLiteDatabase db;

    public SqliteDatabase(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Открывает (создаёт) БД профиля «profile.db» в {@code files/} приложения.
     */
    public static SqliteDatabase open(Context context) {
        File dbFile = new File(context.getFilesDir(), "profile.db");
        // The file sits in the app's private files directory and is created there if it is
        // missing.
        return new SqliteDatabase(SQLiteDatabase.openOrCreateDatabase(dbFile, null));
    }

    @Override
    public void execSql(String sql) {
        db.execSQL(sql);
    }

    /** executeUpdate/insert идут через compileStatement/bind: значения биндятся
     *  типизированно, без интерполяции в SQL. Возвращает affected-rows для UPDATE/DELETE. */
    @Override
    public int executeUpdate(String sql, Object... args) {
        android.database.sqlite.SQLiteStatement st = db.compileStatement(sql);
        try {
            // The statement is closed in finally, even when binding or execution throws.
            bindArgs(st, args);
            return st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    @Override
    public RowCursor query(String sql, Object... args) {
        // Значения передаются строками в rawQuery — без интерполяции сырых объектов в SQL.
        String[] strArgs = new String[args.length];
        // Every argument reaches SQLite as text. A Boolean becomes "true" or "false" here, not the
        // 1 or 0 that bindArgs writes.
        for (int i = 0; i < args.length; i++) strArgs[i] = args[i] == null ? null : String.valueOf(args[i]);
        return new SqliteCursor(db.rawQuery(sql, strArgs));
    }

    @Override
    public long insert(String sql, Object... args) {
        android.database.sqlite.SQLiteStatement st = db.compileStatement(sql);
        try {
            bindArgs(st, args);
            // executeInsert returns the new rowid, or -1 when no row was inserted, for example
            // when INSERT OR IGNORE meets an existing key.
            return st.executeInsert();
        } finally {
            st.close();
        }
    }

    @Override
    public void beginTransaction() {
        db.beginTransaction();
    }

    @Override
    public void commit() {
        // Marking the transaction successful before endTransaction is what keeps the changes.
        // Without it, endTransaction rolls back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void rollback() {
        // endTransaction без setTransactionSuccessful = rollback.
        db.endTransaction();
    }

    @Override
    public void close() {
        db.close();
    }

    /** Биндит args в SQLiteStatement по типу Object (общий для executeUpdate и insert). */
    public static void bindArgs(android.database.sqlite.SQLiteStatement st, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            int idx = i + 1; // 1-based
            Object a = args[i];
            if (a == null) st.bindNull(idx);
            else if (a instanceof byte[]) st.bindBlob(idx, (byte[]) a);
            else if (a instanceof Double || a instanceof Float) st.bindDouble(idx, ((Number) a).doubleValue());
            else if (a instanceof Number) st.bindLong(idx, ((Number) a).longValue());
            else if (a instanceof Boolean) st.bindLong(idx, ((Boolean) a) ? 1 : 0);
            else st.bindString(idx, String.valueOf(a));
        }
    }

    /** Обёртка android Cursor → {@link RowCursor}. */
    public static final class SqliteCursor implements RowCursor {
        public final Cursor c;
        public SqliteCursor(Cursor c) { this.c = c; }

        /**
         * A new cursor starts before the first row, so the first call moves onto row one.
         */
        @Override public boolean next() { return c.moveToNext(); }
        @Override public long getLong(String col) { return c.getLong(idx(col)); }
        @Override public double getDouble(String col) { return c.getDouble(idx(col)); }
        @Override public String getString(String col) { return c.getString(idx(col)); }
        @Override public byte[] getBlob(String col) { return c.getBlob(idx(col)); }
        @Override public boolean isNull(String col) { return c.isNull(idx(col)); }
        @Override public void close() { c.close(); }

        public final int idx(String col) {
            // getColumnIndexOrThrow ловит опечатку в имени колонки.
            return c.getColumnIndexOrThrow(col);
        }
    }
}
