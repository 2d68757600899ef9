/*
 * Decides whether summary text fits a DaySchedule. It rejects text that is too long, names the
 * start times of two or more meetings, mentions too many meeting titles, or hints at a day load
 * the schedule does not have. All matching runs on lowercased text with ё folded to е, and a word
 * match only requires the stem to start a word. The load check reuses DaySchedule.describeDensity,
 * so both sides use the same bands.
 */
package app.agenda.text;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Checks a summary text against a day's schedule. Pure logic, no I/O. */
public abstract class SummaryFilter {

    /**
     * Five-letter prefixes of common title words; a title token whose prefix is listed does not
     * count as a topic keyword.
     */
    public static final Set<String> stopStems = new HashSet<>(Arrays.asList(
            "встре", "задач", "делам", "работ", "созво", "звоно", "обсуд", "обсуж",
            "синхр", "стенд", "стату", "плану", "плана", "релиз", "отчет", "проек",
            "совещ", "время", "утром", "вечер", "сегод", "завтр", "недел", "бесед"
    ));

    /**
     * Acceptable iff the summary is not blank, stays within
     * {@link #exceedsLimits(String, DaySchedule, ZoneId, int, int)} and has no day-load hint
     * (density band, "подряд", "окн") contradicting the schedule.
     */
    public static boolean isAcceptable(String summary, DaySchedule schedule, ZoneId zoneId, int maxChars, int maxTopicKeywords) {
        if (summary == null || summary.trim().isEmpty()) {
            return false;
        }
        if (exceedsLimits(summary, schedule, zoneId, maxChars, maxTopicKeywords)) {
            return false;
        }
        return !hasDayLoadHint(summary, schedule);
    }

    /** Limit check with 220 characters and at most one topic keyword. */
    public static boolean isRejected(String summary, DaySchedule schedule, ZoneId zoneId) {
        return exceedsLimits(summary, schedule, zoneId, 220, 1);
    }

    public static boolean exceedsLimits(String summary, DaySchedule schedule, ZoneId zoneId, int maxChars, int maxTopicKeywords) {
        if (summary == null) {
            return true;
        }
        String normalized = normalize(summary);
        // Length is measured on the normalized, trimmed text, and null counts as over the limit.
        // With an empty or null schedule only the length matters.
        if (normalized.trim().length() > maxChars) {
            return true;
        }
        if (schedule == null || schedule.count == 0) {
            return false;
        }
        // More than one meeting start time mentioned.
        int timeHits = 0;
        // Counts schedule entries whose HH:mm appears in the text, so two meetings at the same
        // minute both count from a single mention and cause rejection.
        for (Long start : schedule.startTimes) {
            if (start != null && start > 0 && normalized.contains(formatTime(start, zoneId))) {
                timeHits++;
            }
        }
        if (timeHits > 1) {
            return true;
        }
        // More meeting titles mentioned than maxTopicKeywords.
        int areaHits = 0;
        // A title counts once if any of its keyword stems starts a word in the text; title "Ревью
        // дизайна" yields stems "ревью" and "дизай", and "обсудим дизайн" matches the second.
        for (String title : schedule.titles) {
            if (containsAnyKeyword(normalized, Collections.singletonList(title))) {
                areaHits++;
            }
        }
        return areaHits > maxTopicKeywords;
    }

    /**
     * Expects the summary to be normalized already; titles are normalized here and split on
     * anything but letters and digits, and tokens shorter than five characters are skipped, so
     * every stem is exactly five characters.
     */
    public static boolean containsAnyKeyword(String summary, List<String> titles) {
        if (titles == null) {
            return false;
        }
        for (String title : titles) {
            if (title == null) {
                continue;
            }
            for (String token : normalize(title).split("[^а-яa-z0-9ё]+")) {
                if (token.length() < 5) {
                    continue;
                }
                String stem = token.substring(0, Math.min(5, token.length()));
                if (stopStems.contains(stem)) {
                    continue;
                }
                if (containsWord(summary, stem)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True if the stem occurs at the start of a word. */
    public static boolean containsWord(String normalizedSummary, String stem) {
        // Only the character before a match is checked, so any text may follow the stem;
        // "переговоры" does not match "говор" because 'е' precedes it.
        int from = 0;
        while (true) {
            int index = normalizedSummary.indexOf(stem, from);
            if (index < 0) {
                return false;
            }
            if (index == 0 || !Character.isLetterOrDigit(normalizedSummary.charAt(index - 1))) {
                return true;
            }
            from = index + 1;
        }
    }

    public static String normalize(String summary) {
        return summary.toLowerCase().replace('ё', 'е');
    }

    /**
     * Flags wording that contradicts the schedule: the five-letter start of any other density
     * band, "подряд" when the day is not back-to-back, or "окн" when no window was kept. For
     * example, a dense day with "спокойный" in the text is flagged.
     */
    public static boolean hasDayLoadHint(String summary, DaySchedule schedule) {
        if (summary == null || schedule == null || schedule.count == 0) {
            return false;
        }
        String text = normalize(summary);
        String density = DaySchedule.describeDensity(schedule);
        for (String band : new String[]{"плотный", "обычный", "спокойный"}) {
            if (!band.equals(density) && containsWord(text, band.substring(0, 5))) {
                return true;
            }
        }
        if (!schedule.backToBack && containsWord(text, "подряд")) {
            return true;
        }
        return schedule.longestGapStartMillis <= 0L && containsWord(text, "окн");
    }

    /**
     * Same HH:mm format as DaySchedule.formatTime, so times inside generated sentences are found.
     */
    public static String formatTime(long millis, ZoneId zoneId) {
        LocalTime time = Instant.ofEpochMilli(millis).atZone(zoneId).toLocalTime();
        return String.format("%02d:%02d", time.getHour(), time.getMinute());
    }
}
