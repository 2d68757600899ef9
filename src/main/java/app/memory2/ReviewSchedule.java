package app.memory2;

/**
 * Правило «пора пересмотреть узел» по его стадии пересмотра и времени последней сверки.
 */
public abstract class ReviewSchedule {
    /** Интервалы пересмотра в днях по стадиям 1/2/3 (стадия 3 и выше не пересматривается). */
    public static final int[] REVIEW_INTERVAL_DAYS = {7, 21, 63};

    /**
     * Надо ли пересмотреть узел сейчас. Узел с {@code dirty} — нет; стадия 0 и ниже — да;
     * стадия 3 и выше — нет; иначе — да, если с {@code lastVerified} прошёл интервал своей стадии.
     */
    public static boolean isReviewDue(boolean dirty, int reviewStage, long lastVerified, long now) {
        if (dirty) return false;
        if (reviewStage <= 0) return true;
        if (reviewStage >= 3) return false;
        long intervalDays = REVIEW_INTERVAL_DAYS[Math.min(reviewStage, REVIEW_INTERVAL_DAYS.length) - 1];
        // 86400000 мс в сутках
        return now - lastVerified >= intervalDays * 86400000L;
    }
}
