package app.glance.notify;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Собирает содержимое домашнего виджета: текущая погода + лента событий. Только чистая логика. */
public abstract class ForecastFormatter {

    /** Готовое содержимое виджета. */
    public static final class WidgetContent {
        public final String title;
        public final String text;

        public WidgetContent(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    /** Запись ленты: время (мс, 0 = без времени), заголовок, место и признак «сейчас». */
    public static final class HourEntry {
        public final long time;
        public final String title;
        public final String place;
        public final boolean current;

        public HourEntry(long time, String title, String place, boolean current) {
            this.time = time;
            this.title = title == null ? "" : title;
            this.place = place == null ? "" : place;
            this.current = current;
        }
    }

    /**
     * Контент виджета: заголовок (погода) и текст (одно ближайшее событие + до двух следующих).
     *
     * @param events  события на сегодня
     * @param hours   записи по часам
     * @param weather текущая погода либо null
     * @param now     текущий момент, мс
     * @param zone    часовой пояс для времени
     */
    public static WidgetContent buildWidget(List<HourEntry> events, List<HourEntry> hours,
                                            CurrentWeather weather, long now, TimeZone zone) {

        // Without weather the title falls back to a fixed word, so the widget title is never
        // empty.
        String title = weather != null ? weather.describe() : "Сейчас";

        List<String> lines = new ArrayList<>();
        // Ближайшее предстоящее событие из первого списка (одна строка).
        HourEntry e = nearestEntry(events, now);
        if (e != null) {
            lines.add(formatLine(e, zone));
        }

        // Следующие записи из второго списка (до двух) после текущего времени.
        List<HourEntry> future = filterUpcoming(hours, now);
        // Sorting is needed because filterUpcoming keeps input order and only the first two are
        // shown. Untimed entries sort last, so they appear only when fewer than two timed ones
        // remain.
        sortByTime(future);
        for (int i = 0; i < future.size() && i < 2; i++) {
            lines.add(formatLine(future.get(i), zone));
        }

        // With no event and no upcoming hours, a fixed "all done" text replaces an empty body.
        String text = lines.isEmpty() ? "На сегодня всё" : String.join("\n", lines);
        return new WidgetContent(title, text);
    }

    /** Время "HH:mm" в часовом поясе зоны (фолбэк — Asia/Yekaterinburg). */

    public static String formatTime(long millis, TimeZone zone) {

        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits ASCII.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);

        // A null zone falls back to Asia/Yekaterinburg, not to the device zone.
        f.setTimeZone(zone != null ? zone : TimeZone.getTimeZone("Asia/Yekaterinburg"));

        return f.format(new Date(millis));

    }

    /**
     * Форматирует запись: «HH:mm  Заголовок» (время с двумя пробелами); записи без времени (time=0)
     * пишутся без времени и начинаются с заголовка.
     */
    public static String formatLine(HourEntry e, TimeZone zone) {

        String time = e.time == 0 ? "" : formatTime(e.time, zone);

        StringBuilder sb = new StringBuilder();

        // Example: "09:05  Standup · Room 4"; the same entry without a time gives "Standup · Room
        // 4".
        if (!time.isEmpty()) sb.append(time).append("  ");

        sb.append(e.title);

        if (!e.place.isEmpty()) sb.append(" · ").append(e.place);

        return sb.toString();
    }

    /**
     * Ближайшая ещё не прошедшая запись: с наименьшим временем, записи без времени (time=0) — последними;
     * при равенстве остаётся первая.
     */
    public static HourEntry nearestEntry(List<HourEntry> list, long now) {
        HourEntry last = null;

        for (HourEntry e : nonNullList(list)) {
            long t = e.time;
            // An entry exactly at now counts as upcoming. Untimed entries are never skipped as
            // past.
            if (t != 0 && t < now) continue; // уже прошло
            // Strict < keeps the first of equal-time entries. An untimed entry wins only when no
            // timed one qualifies.
            if (last == null || sortTimeKey(e) < sortTimeKey(last)) last = e;
        }

        return last;
    }

    public static List<HourEntry> nonNullList(List<HourEntry> list) {
        return list != null ? list : Collections.<HourEntry>emptyList();
    }

    /** Время записи для сортировки: записи без времени (time=0) — в самый конец. */
    public static long sortTimeKey(HourEntry e) {
        // Mapping 0 to Long.MAX_VALUE puts untimed entries after every real timestamp.
        return e.time == 0 ? Long.MAX_VALUE : e.time;
    }

    public static void sortByTime(List<HourEntry> list) {

        Collections.sort(list, new Comparator<HourEntry>() {

            @Override

            public int compare(HourEntry a, HourEntry b) {

                // Long.compare avoids the overflow that subtracting MAX_VALUE keys would cause.
                // Collections.sort is stable, so equal keys keep their input order.
                return Long.compare(sortKey(a), sortKey(b));

            }

        });

    }

    public static long sortKey(HourEntry e) {

        return sortTimeKey(e);

    }

    public static List<HourEntry> filterUpcoming(List<HourEntry> list, long now) {
        List<HourEntry> out = new ArrayList<>();

        for (HourEntry e : nonNullList(list)) {
            long t = e.time;
            // This uses the same past test as nearestEntry, so both lists agree on what is
            // upcoming.
            if (t != 0 && t < now) continue; // уже прошло
            out.add(e); // время ещё впереди; записи без времени (t==0) — тоже доступны
        }

        return out;
    }
}
