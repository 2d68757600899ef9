package app.memory2;

import java.util.ArrayList;
import java.util.List;

/**
 * Покрытие доменов жизненной карты (таблица coverage).
 *
 * Методы:
 *   loadCoverage  — загружает строки покрытия
 *   saveCoverage  — INSERT OR REPLACE по ключу domain
 *   CoverageRow   — неизменный снимок строки покрытия
 */
public abstract class CoverageTable {

    /**
     * Одна строка покрытия как значение.
     */
    public static final class CoverageRow {
        public final String domain;     // навигационный домен, напр. "work"
        /**
         * Not clamped by saveCoverage. Values written by recomputeCoverage stay within 0..1.
         */
        public final double level;      // покрытие 0..1
        public final long updatedAt;

        public CoverageRow(String domain, double level, long updatedAt) {
            this.domain = domain;
            this.level = level;
            this.updatedAt = updatedAt;
        }
    }

    /** Известные навигационные домены. Coverage writer отклоняет что угодно другое. */
    public static final java.util.List<String> CATEGORIES =
            java.util.Arrays.asList("work","family","leisure","health","money","social");

    /** загрузить покрытие: наименее покрытые домены первыми. */
    public static List<CoverageRow> loadCoverage(Database db) {
        List<CoverageRow> out = new ArrayList<CoverageRow>();
        // Least-covered domains come first. Ties are ordered by domain name, so the order is
        // stable.
        try (Database.RowCursor row = db.query("SELECT domain, level, updated_at FROM coverage ORDER BY level ASC, domain ASC")) {
            while (row.next()) {
                out.add(new CoverageRow(row.getString("domain"),
                        row.getDouble("level"), row.getLong("updated_at")));
            }
        }
        return out;
    }

    /**
     * Записывает покрытие домена: INSERT OR REPLACE по ключу domain.
     * domain is rejected when not member of CATEGORIES.
     */
    public static void saveCoverage(Database db, String domain, double level, long now) {
        // An unknown domain returns without writing anything. No exception reaches the caller.
        if (!CATEGORIES.contains(domain)) {
            diagnostics.Warnings.warn("неизвестный домен покрытия: ", domain);
            return;
        }
        // REPLACE overwrites both the level and updated_at of the domain's existing row.
        db.insert("INSERT OR REPLACE INTO coverage (domain, level, updated_at) VALUES (?,?,?)",
                domain, level, now);
    }
}
