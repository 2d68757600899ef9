/*
 * Finds the first date in Russian text and returns its UTC midnight in milliseconds. parseDate
 * tries the numeric "dd.mm.yyyy" form first, then a day followed by a Russian month stem with an
 * optional year. Month stems are mapped to indexes by monthIndex, and every result is built by
 * dateToUtcMillis, which returns null for impossible dates. When the year is missing, nowMs
 * decides between the current and the previous year.
 */
package app.memory;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Парсинг русских дат из текста: "28 ноября", "3 мая 2021", "01.12.2023". */
public abstract class RussianDateParser {

    /**
     * Order matters, because monthIndex takes the first stem that is a prefix: "марта" hits "март"
     * (index 2) before it could reach "ма", while "мая" only matches "ма" (index 4).
     */
    public static final String[] monthNames = {
        "январ", "феврал", "март", "апрел", "ма", "июн", "июл",
        "август", "сентябр", "октябр", "ноябр", "декабр"
    };

    // "28 ноября", "28 ноября 2024", "3 марта 2021" и прочие прилагательные/продолжения до конца слова.
    public static final Pattern dayMonthPattern = Pattern.compile(
        "\\b(\\d{1,2})\\s+(январ|феврал|март|апрел|ма[йя]|июн|июл|август|сентябр|октябр|ноябр|декабр)[а-яё]*(?:\\s+(\\d{4}))?",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    // "01.12.2023", "1.12.2023"
    public static final Pattern numericDatePattern = Pattern.compile("\\b(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})\\b");

    /** Находит первую дату в тексте и возвращает её как millis UTC-полуночи. */
    public static Long parseDate(String content, long nowMs) {
        if (content == null || content.isEmpty()) return null;

        Matcher numericMatcher = numericDatePattern.matcher(content);
        if (numericMatcher.find()) {
            // Day and month are not range-checked here. A numeric match returns at once, even when
            // dateToUtcMillis yields null (for example "31.02.2023"), so the textual form is never
            // tried.
            int year = Integer.parseInt(numericMatcher.group(3));
            int month = Integer.parseInt(numericMatcher.group(2)) - 1;
            int day = Integer.parseInt(numericMatcher.group(1));
            return dateToUtcMillis(year, month, day);
        }

        Matcher textMatcher = dayMonthPattern.matcher(content);
        if (!textMatcher.find()) return null;

        int day = Integer.parseInt(textMatcher.group(1));
        int month = monthIndex(textMatcher.group(2).toLowerCase(Locale.ROOT));
        if (month < 0 || day < 1 || day > 31) return null;

        if (textMatcher.group(3) != null) {
            return dateToUtcMillis(Integer.parseInt(textMatcher.group(3)), month, day);
        }

        // Год не указан: берём текущий, но если дата ещё не наступила - прошлый год.
        Calendar now = newUtcCalendar();
        now.setTimeInMillis(nowMs);
        int currentYear = now.get(Calendar.YEAR);
        Long candidate = dateToUtcMillis(currentYear, month, day);
        // Example: with nowMs on 10 March 2024, "28 ноября" gives 28 Nov 2024, which is in the
        // future, so the result is 28 Nov 2023. A null candidate, such as 29 February in a
        // non-leap year, is returned as null.
        if (candidate != null && candidate > nowMs) {
            candidate = dateToUtcMillis(currentYear - 1, month, day);
        }
        return candidate;
    }

    public static int monthIndex(String lowercaseNominative) {
        for (int i = 0; i < monthNames.length; i++) {
            if (lowercaseNominative.startsWith(monthNames[i])) return i;
        }
        return -1;
    }

    public static Long dateToUtcMillis(int year, int month, int day) {
        if (month < 0 || month > 11 || day < 1) return null;
        Calendar calendar = newUtcCalendar();
        // clear() zeroes the milliseconds and every other field, so the result is exactly
        // midnight.
        calendar.clear();
        calendar.setLenient(false);  // иначе 31 февраля молча переползёт на начало марта
        calendar.set(year, month, day, 0, 0, 0);
        try {
            // In non-lenient mode, out-of-range fields throw here rather than in set().
            return calendar.getTimeInMillis();
        } catch (IllegalArgumentException invalidDate) {
            return null;
        }
    }

    public static Calendar newUtcCalendar() {
        return new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    }
}
