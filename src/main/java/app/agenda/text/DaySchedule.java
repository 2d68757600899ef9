/*
 * Turns a raw list of meetings into a summary of one calendar day and renders it as Russian text.
 * build filters the input to the day that contains a given instant in a given zone, drops
 * duplicates and sorts by start. It then derives the count, the first and last start times, a
 * back-to-back flag and the longest free window. describeDensity, buildSummarySentence and
 * buildDetailedSummary read the resulting immutable DaySchedule and share the helpers for
 * durations, clock times, number words and the grammatical form of the word for meetings. An empty
 * schedule has count 0 and all times 0, and a time field of 0 means absent.
 */
package app.agenda.text;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DaySchedule {
    /**
     * Indexed by the number itself, 0 through 9; numberWord falls back to digits outside that
     * range.
     */
    public static final String[] NUMBER_WORDS = {
            "ноль", "одна", "две", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"
    };

  /**
   * Number of distinct meetings kept for the day; 0 marks an empty schedule, for which both text
   * builders return null.
   */
  public final int count;
  public final long firstStartMillis;
  /**
   * Holds the start time of the last meeting, not its end; buildDetailedSummary prints it as the
   * last meeting's time.
   */
  public final long lastEndMillis;
  /**
   * Both gap fields stay 0 unless the longest gap between consecutive meetings is at least 45
   * minutes; readers test the start field against 0 to decide whether a window exists.
   */
  public final long longestGapStartMillis;
  public final long longestGapEndMillis;
  /**
   * True only when there are at least three meetings and no two consecutive ones are more than 15
   * minutes apart.
   */
  public final boolean backToBack;
  /**
   * Trimmed titles and their start times, as parallel lists in ascending start order.
   */
  public final List<String> titles;
  public final List<Long> startTimes;

  public DaySchedule(
      int count,
      long firstStartMillis,
      long lastEndMillis,
      long longestGapStartMillis,
      long longestGapEndMillis,
      boolean backToBack,
      List<String> titles,
      List<Long> startTimes) {
    this.count = count;
    this.firstStartMillis = firstStartMillis;
    this.lastEndMillis = lastEndMillis;
    this.longestGapStartMillis = longestGapStartMillis;
    this.longestGapEndMillis = longestGapEndMillis;
    this.backToBack = backToBack;
    // Read-only views over the given lists; build passes lists it has just created and does not
    // keep.
    this.titles = Collections.unmodifiableList(titles);
    this.startTimes = Collections.unmodifiableList(startTimes);
  }

    public static List<String> copyMeetingTitles(DaySchedule schedule) {
        // Returns a mutable copy that callers can edit without affecting the schedule; a null
        // schedule gives an empty list.
        return schedule == null ? new ArrayList<>() : new ArrayList<>(schedule.titles);
    }

    /**
     * millis selects the day: any instant inside it, read in zoneId. A null list yields the empty
     * schedule.
     */
    public static DaySchedule build(List<Meeting> meetings, long millis, ZoneId zoneId) {
        List<Meeting> todayMeetings = new ArrayList<>();
        if (meetings != null) {
            LocalDate today = Instant.ofEpochMilli(millis).atZone(zoneId).toLocalDate();
            Set<String> seen = new HashSet<>();
            for (Meeting meeting : meetings) {
                // Meetings without a positive start or with a blank title are dropped before the
                // day check.
                if (meeting == null || meeting.startMillis <= 0L || meeting.title == null || meeting.title.trim().isEmpty()) {
                    continue;
                }
                LocalDate meetingDay = Instant.ofEpochMilli(meeting.startMillis).atZone(zoneId).toLocalDate();
                if (!today.equals(meetingDay)) {
                    continue;
                }
                // Duplicates share the start and the title, ignoring case and surrounding spaces;
                // the first one wins, so 09:00 "Sync" and 09:00 " sync " keep only the first.
                if (seen.add(meeting.startMillis + "|" + meeting.title.trim().toLowerCase())) {
                    todayMeetings.add(meeting);
                }
            }
        }

        if (todayMeetings.isEmpty()) {
            return new DaySchedule(
                    0,
                    0L,
                    0L,
                    0L,
                    0L,
                    false,
                    new ArrayList<>(),
                    new ArrayList<>());
        }

        // List.sort is stable, so meetings with equal starts keep their input order.
        todayMeetings.sort(Comparator.comparingLong(meeting -> meeting.startMillis));

        List<String> titles = new ArrayList<>();
        List<Long> startTimes = new ArrayList<>();
        for (Meeting meeting : todayMeetings) {
            titles.add(meeting.title.trim());
            startTimes.add(meeting.startMillis);
        }

        // Each meeting is assumed to last one hour.
        boolean backToBack = todayMeetings.size() >= 3;
        long gapStart = 0L;
        long gapEnd = 0L;
        long longestGap = 0L;
        // Walks consecutive pairs, and the gap goes negative when meetings overlap. Example:
        // 09:00, 10:10, 11:00 give gaps of 10 and -10 minutes, so the three meetings stay
        // back-to-back and no window is kept.
        for (int index = 1; index < todayMeetings.size(); index++) {
            long previousEnd = todayMeetings.get(index - 1).startMillis + (60L * 60L * 1000L);
            long nextStart = todayMeetings.get(index).startMillis;
            long gap = nextStart - previousEnd;
            // One gap over 15 minutes clears the flag for the whole day.
            if (gap > 15L * 60L * 1000L) {
                backToBack = false;
            }
            // The strict comparison keeps the earliest of equally long gaps.
            if (gap > longestGap) {
                longestGap = gap;
                gapStart = previousEnd;
                gapEnd = nextStart;
            }
        }

        // Short windows are not reported; starts at 09:00 and 10:40 leave a 40-minute gap, so both
        // fields drop to 0.
        if (longestGap < 45L * 60L * 1000L) {
            gapStart = 0L;
            gapEnd = 0L;
        }

        return new DaySchedule(
                todayMeetings.size(),
                todayMeetings.get(0).startMillis,
                todayMeetings.get(todayMeetings.size() - 1).startMillis,
                gapStart,
                gapEnd,
                backToBack,
                titles,
                startTimes);
    }

    /**
     * Null or at most one meeting is calm, two are always normal, three are dense only when
     * back-to-back, and four or more are always dense.
     */
    public static String describeDensity(DaySchedule schedule) {
        if (schedule == null || schedule.count <= 1) {
            return "спокойный";
        }
        if (schedule.count >= 4 || (schedule.count >= 3 && schedule.backToBack)) {
            return "плотный";
        }
        return "обычный";
    }

    /**
     * Null for no meetings and a fixed sentence for one; otherwise the density word is followed by
     * the back-to-back clause, which wins over a window, or by the window length, or by just a
     * period.
     */
    public static String buildSummarySentence(DaySchedule schedule) {
        if (schedule == null || schedule.count == 0) {
            return null;
        }
        if (schedule.count == 1) {
            return "Сегодня одна встреча.";
        }
        String densityWord = describeDensity(schedule);
        StringBuilder value = new StringBuilder();
        value.append("День ").append(densityWord);
        if (schedule.backToBack) {
            value.append(", встречи идут подряд.");
            return value.toString();
        }
        if (schedule.longestGapStartMillis > 0L) {
            value.append(", между делами есть окно в ").append(formatDuration(schedule.longestGapEndMillis - schedule.longestGapStartMillis)).append('.');
            return value.toString();
        }
        value.append('.');
        return value.toString();
    }

    /**
     * For one meeting this gives its title and time. Otherwise it gives the count, titles, first
     * and last start and then the back-to-back or window clause, with times shown in zoneId.
     */
    public static String buildDetailedSummary(DaySchedule schedule, ZoneId zoneId) {
        if (schedule == null || schedule.count == 0) {
            return null;
        }
        StringBuilder value = new StringBuilder();
        if (schedule.count == 1) {
            return value.append("Сегодня одна встреча — ")
                    .append(schedule.titles.get(0))
                    .append(" в ")
                    .append(formatTime(schedule.firstStartMillis, zoneId))
                    .append('.')
                    .toString();
        }
        // Example: three meetings give "Сегодня три встречи: A, B и C. Первая в …".
        value.append("Сегодня ")
                .append(numberWord(schedule.count))
                .append(' ')
                .append(meetingWord(schedule.count))
                .append(": ")
                .append(joinTitles(schedule.titles))
                .append(". Первая в ")
                .append(formatTime(schedule.firstStartMillis, zoneId))
                .append(", последняя в ")
                .append(formatTime(schedule.lastEndMillis, zoneId))
                .append('.');
        if (schedule.backToBack) {
            value.append(" Идут подряд, без окон.");
        } else if (schedule.longestGapStartMillis > 0L) {
            value.append(" Самое длинное окно — ")
                    .append(formatDuration(schedule.longestGapEndMillis - schedule.longestGapStartMillis))
                    .append(" между ")
                    .append(formatTime(schedule.longestGapStartMillis, zoneId))
                    .append(" и ")
                    .append(formatTime(schedule.longestGapEndMillis, zoneId))
                    .append('.');
        }
        return value.toString();
    }

    /**
     * Up to three titles are joined with commas and " и " before the last; longer lists show the
     * first two and a count of the rest, so five titles give "A, B и ещё 3 встречи". An empty list
     * gives "".
     */
    public static String joinTitles(List<String> titles) {
        if (titles.size() <= 3) {
            StringBuilder value = new StringBuilder();
            for (int index = 0; index < titles.size(); index++) {
                if (index > 0) {
                    value.append(index == titles.size() - 1 ? " и " : ", ");
                }
                value.append(titles.get(index));
            }
            return value.toString();
        }
        int rest = titles.size() - 2;
        return titles.get(0) + ", " + titles.get(1) + " и ещё " + rest + ' ' + meetingWord(rest);
    }

    /**
     * Truncates to whole minutes. Examples: 40 min gives "40 мин", 75 gives "1 ч 15 мин", 90 gives
     * "полтора часа", 150 gives "2,5 часа", 120 gives "два часа" and 300 gives "5 часов".
     */
    public static String formatDuration(long millis) {
        long minutes = millis / 60000L;
        if (minutes < 60L) {
            return minutes + " мин";
        }
        long hours = minutes / 60L;
        long mins = minutes % 60L;
        if (mins == 30L) {
            if (hours == 1L) {
                return "полтора часа";
            }
            return hours + ",5 часа";
        }
        if (mins != 0L) {
            return hours + " ч " + mins + " мин";
        }
        return switch ((int) hours) {
            case 1 -> "час";
            case 2 -> "два часа";
            case 3 -> "три часа";
            case 4 -> "четыре часа";
            default -> hours + " часов";
        };
    }

    /**
     * Zero-padded 24-hour HH:mm in the given zone; SummaryFilter looks for the same format in
     * summaries.
     */
    public static String formatTime(long millis, ZoneId zoneId) {
        LocalTime time = Instant.ofEpochMilli(millis).atZone(zoneId).toLocalTime();
        return String.format("%02d:%02d", time.getHour(), time.getMinute());
    }

    /**
     * Chooses the noun form from the last digits: endings 11 to 14 give "встреч", 1 gives
     * "встреча", 2 to 4 give "встречи", and all others give "встреч"; so 21 gives "встреча", 12
     * gives "встреч" and 3 gives "встречи".
     */
    public static String meetingWord(int count) {
        int mod100 = count % 100;
        int mod10 = count % 10;
        if (mod100 >= 11 && mod100 <= 14) {
            return "встреч";
        }
        if (mod10 == 1) {
            return "встреча";
        }
        if (mod10 >= 2 && mod10 <= 4) {
            return "встречи";
        }
        return "встреч";
    }

    public static String numberWord(int number) {
        return number >= 0 && number < NUMBER_WORDS.length ? NUMBER_WORDS[number] : String.valueOf(number);
    }

  /**
   * Input for build: a start instant in epoch milliseconds and a raw, untrimmed title.
   */
  public static final class Meeting {
    public final long startMillis;
    public final String title;

    public Meeting(long startMillis, String title) {
      this.startMillis = startMillis;
      this.title = title;
    }
  }
}
