package app.memory2;

/**
 * Тонкий интерфейс SQL-хранилища: DDL, INSERT, UPDATE/DELETE, SELECT и транзакции.
 *
 * Параметры используют нотацию `?`-плейсхолдеров: аргументы Object[]
 * привязываются по порядку.
 */
public interface Database extends AutoCloseable {

    /** Выполнить один UPDATE/DELETE-оператор с аргументами, привязанными к плейсхолдерам.
     *  Возвращает число затронутых строк. */
    int executeUpdate(String sql, Object... args);

    /** Выполнить DDL-оператор — без аргументов, без строк результата. */
    void execSql(String sql);

    /** Выполнить запрос, привязав аргументы. Возвращает курсор по строкам результата. */
    RowCursor query(String sql, Object... args);

    /**
     * Execute an INSERT with args. Возвращает id вставленной строки.
     */
    long insert(String sql, Object... args);

    /** Закрыть соединение с БД. */
    @Override
    void close();

    /** Начать транзакцию. Должна завершиться commit или rollback. */
    void beginTransaction();

    /** Завершить транзакцию, сохранив изменения. */
    void commit();

    /** Завершить транзакцию, откатив изменения. */
    void rollback();

    /**
     * Тело транзакции для runInTransaction.
     */
    interface TransactionBody {
        /**
         * The result type is Object, so callers cast it, as supersedeEdge does with Long. A null
         * result is passed through as is.
         */
        Object run();
    }

    /**
     * begin transaction + run body + commit on success;
     * при RuntimeException/Error — rollback и проброс.
     *
     * Результат body возвращается вызывающему.
     */
    default Object runInTransaction(TransactionBody body) {
        // Begin is called outside the try, so a failure to begin does not trigger a rollback of a
        // transaction that never started.
        beginTransaction();
        try {
            Object result = body.run();
            commit();
            return result;
        } catch (RuntimeException | Error e) {
            // Откатить и пробросить.
            rollback();
            // After the rollback, the same exception object is rethrown unchanged, so callers see
            // the original failure.
            throw e;
        }
    }

    /**
     * Курсор по строкам результата запроса. Перебор через `next()`, освобождение через `close()`.
     */
    interface RowCursor extends AutoCloseable {
        /** Сдвинуть курсор на одну строку. false, когда строк
         *  не осталось. */
        boolean next();

        long getLong(String col);
        double getDouble(String col);
        String getString(String col);
        byte[] getBlob(String col);
        boolean isNull(String col);

        @Override
        void close();
    }
}
