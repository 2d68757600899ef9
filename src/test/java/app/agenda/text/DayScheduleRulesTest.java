/*
 * Checks DaySchedule and SummaryFilter against hand-built days in UTC. Helpers turn clock times
 * into epoch millis on one fixed day and build a schedule from them. The tests then compare
 * titles, flags and the generated sentences with exact expected strings. A last test checks
 * TextSimilarity on two phrase pairs.
 */
package app.agenda.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The day shape the morning read stands on, and the gate its text must pass. */
public class DayScheduleRulesTest {
    private static final ZoneId UTC = ZoneOffset.UTC;
    /**
     * Midnight of the fixed day in UTC. Every meeting is an offset from it, and passing UTC to the
     * summary calls keeps the printed times equal to those offsets.
     */
    private static final long DAY = LocalDate.of(2026, 12, 16).atStartOfDay(UTC).toInstant().toEpochMilli();

    private static DaySchedule.Meeting at(int hour, int min, String title) {
        // Example: at(10, 10, ...) is DAY + 610 * 60 000 ms.
        return new DaySchedule.Meeting(DAY + (hour * 60L + min) * 60_000L, title);
    }

    private static DaySchedule day(DaySchedule.Meeting... meetings) {
        // The second argument is 06:00 of the same day, earlier than every meeting built here.
        return DaySchedule.build(Arrays.asList(meetings), DAY + 6 * 3_600_000L, UTC);
    }

    @Test public void scheduleKeepsTodayOnceAndFindsTheWindow() {
        // The expected titles show the cleaning. The trimmed, differently cased duplicate of the
        // 09:00 title is dropped, and so are the meeting from the day before and the blank one.
        // The rest are ordered by time.
        DaySchedule s = day(at(13, 0, "Обед с Олей"), at(9, 0, "Планёрка"), at(10, 10, "Ревью"),
                at(9, 0, " планёрка "), new DaySchedule.Meeting(DAY - 3_600_000L, "Вчера"), at(11, 0, " "));
        assertEquals(List.of("Планёрка", "Ревью", "Обед с Олей"), s.titles);
        assertFalse(s.backToBack);
        assertEquals("обычный", DaySchedule.describeDensity(s));
        // The expected gaps fit one-hour meetings: 09:00–10:00, 10:10–11:10, then 13:00. That
        // leaves windows of 10 min and 1 h 50 min.
        assertEquals("День обычный, между делами есть окно в 1 ч 50 мин.", DaySchedule.buildSummarySentence(s));
        assertEquals("Сегодня три встречи: Планёрка, Ревью и Обед с Олей. Первая в 09:00, последняя в 13:00."
                + " Самое длинное окно — 1 ч 50 мин между 11:10 и 13:00.", DaySchedule.buildDetailedSummary(s, UTC));

        // The same reckoning gives gaps of 10 and 5 min, so this day counts as back-to-back.
        DaySchedule tight = day(at(9, 0, "А"), at(10, 10, "Б"), at(11, 15, "В"));
        assertTrue(tight.backToBack);
        assertEquals("День плотный, встречи идут подряд.", DaySchedule.buildSummarySentence(tight));
        assertNull(DaySchedule.buildSummarySentence(day()));
        assertEquals("Сегодня одна встреча — Ревью в 10:10.", DaySchedule.buildDetailedSummary(day(at(10, 10, "Ревью")), UTC));
    }

    @Test public void filterRejectsTimesTitlesAndWrongDayLoad() {
        DaySchedule s = day(at(9, 0, "Релиз мобильного клиента"), at(13, 0, "Стоматолог"));
        assertTrue(SummaryFilter.isAcceptable("Возьми паузу в окне после обеда.", s, UTC, 220, 1));
        assertFalse(SummaryFilter.isAcceptable("В 09:00 и в 13:00 будь собран.", s, UTC, 220, 1));
        assertFalse(SummaryFilter.isAcceptable("Мобильный релиз и стоматолог — держись.", s, UTC, 220, 1));
        assertTrue(SummaryFilter.isAcceptable("Мобильный релиз и стоматолог — держись.", s, UTC, 220, 2));
        // The two meetings are four hours apart, so text calling the day dense or back-to-back is
        // rejected.
        assertFalse(SummaryFilter.isAcceptable("Плотный день, береги силы.", s, UTC, 220, 1));
        assertFalse(SummaryFilter.isAcceptable("Встречи идут подряд.", s, UTC, 220, 1));
        assertFalse(SummaryFilter.isAcceptable("Короткий текст.", s, UTC, 10, 1));
        // Meetings at 09:00 and 10:00 leave no gap under the one-hour reckoning, so advice to find
        // a window fails.
        assertFalse(SummaryFilter.isAcceptable("Найди окно для себя.", day(at(9, 0, "А"), at(10, 0, "Б")), UTC, 220, 1));
    }

    /** A rejected motif is found again by its keywords, never by filler words alone. */
    @Test public void similarTextsShareKeywordsNotFillerWords() {
        assertTrue(TextSimilarity.isSimilar("Сегодня выспаться", "Очень важно выспаться"));
        assertFalse(TextSimilarity.isSimilar("Сегодня очень важно, чтобы выспаться", "Сегодня очень важно, чтобы позавтракать"));
    }
}
