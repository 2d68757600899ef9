package app.memory2;

import java.util.Locale;

/**
 * Таблица suppression: нормализованные тексты, которые подавлены.
 *
 * Методы:
 *   createSuppressionTable — создаёт таблицу если не существует
 *   normalize              — нормализует content к ключу (trim/lowercase/collapse-ws)
 *   isSuppressed           — true, если текст подавлен
 *   addSuppression         — добавляет запись в подавление (INSERT OR IGNORE)
 */
public abstract class SuppressionTable {

    /** SQL: создать таблицу suppression если её ещё нет. */
    public static void createSuppressionTable(Database db) {
        db.execSql("CREATE TABLE IF NOT EXISTS suppression (norm TEXT PRIMARY KEY, sample TEXT NOT NULL, created_at INTEGER NOT NULL)");
    }

    /**
     * Нормализует content к ключу подавления (trim+lower+collapse-ws+strip-trailing).
     * Общий для addSuppression и isSuppressed — ключи гарантированно совпадают.
     */
    public static String normalize(String content) {
        // A null input gives an empty key, which both callers treat as "nothing to suppress".
        if (content == null) return "";
        String s = content.trim().toLowerCase(Locale.ROOT);
        s = s.replaceAll("\\s+", " ");
        // For example, "  Hello   World!! " becomes "hello world": trimmed, lowercased, spaces
        // collapsed, trailing punctuation stripped.
        s = s.replaceAll("[\\s.!?;,…]+$", "");
        return s;
    }

    /**
     * Возвращает, подавлен ли текст.
     *
     * @param content текст содержимого узла
     * @return true если подавлен
     */
    public static boolean isSuppressed(Database db, String content) {
        String norm = normalize(content);
        // An empty key never matches, and the table is not touched.
        if (norm.isEmpty()) return false;
        createSuppressionTable(db);
        try (Database.RowCursor row = db.query("SELECT 1 FROM suppression WHERE norm = ? LIMIT 1", norm)) {
            return row.next();
        }
    }

    /**
     * Добавляет запись в подавление. OR IGNORE: повторное подавление того же текста
     * идемпотентно (сохраняется первый sample и created_at).
     *
     * @param content   текст содержимого узла-источника
     * @param createdAt время создания записи
     */
    public static void addSuppression(Database db, String content, long createdAt) {
        String norm = normalize(content);
        // content is non-null past this point, because null normalizes to empty and returns above.
        // So content.trim() below cannot throw.
        if (norm.isEmpty()) return;
        createSuppressionTable(db);
        // sample keeps the trimmed original wording, not the key.
        db.insert("INSERT OR IGNORE INTO suppression (norm, sample, created_at) VALUES (?, ?, ?)",
                norm, content.trim(), createdAt);
    }
}
