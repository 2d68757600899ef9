package io.veldetra.app;

import app.agenda.text.CalendarEvent;
import app.agenda.text.DaySchedule;
import app.agenda.text.SummaryModeClassifier;
import app.torritor.trip.TripState;
import app.torritor.trip.TripStore;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage of the morning read and the briefing built from it.
 *
 * The read (text, reason, basis, engine, generatedAt, forDate) is kept in a JSON file in the
 * app's files directory. The briefing combines it with a short schedule summary computed on the
 * device from today's events; a read that was consumed once is marked dismissed.
 */
public abstract class MorningReadStore {

    /**
     * store, consumeText and readStored all address this one file in getFilesDir, so each write
     * replaces the whole record.
     */
    private static final String FILE = "morning_read.json";

    /**
     * What the card renders. Any part may be missing.
     *
     * @param summary       schedule summary, or the stored reason when there is no summary
     * @param text          the stored morning read text, or null on a schedule-only card
     * @param basis         event titles behind the card
     * @param basisShown    true when the card carries a stored read, false for the
     *                      schedule-only card
     */
    public static final class Briefing {

        public Briefing(String summary, String text, List<String> basis, boolean basisShown) {
            this.summary = summary;
            this.text = text;
            this.basis = basis;
            this.basisShown = basisShown;
        }

        public final String summary;
        /** The backend's Morning Read text when present. */
        public final String text;
        public final List<String> basis;
        public final boolean basisShown;

        /** Summary and text joined by a space; either one alone when the other is blank. */
        public String toDisplayText() {
            // Whitespace-only text or summary counts as absent.
            if (text != null && !text.trim().isEmpty()) {
                if (summary != null && !summary.trim().isEmpty()) return summary + " " + text;
                return text;
            }
            return summary;
        }
    }

    /** Builds the renderable briefing, or null when there is nothing to show (slot hidden). */
    public static Briefing buildBriefing(Context context) {
        try {
            ZoneId zone = ZoneId.systemDefault();
            long now = System.currentTimeMillis();
            String today = formatDate(now);
            DaySchedule schedule = collectEvents(context, now, zone);
            String summary = DaySchedule.buildSummarySentence(schedule);
            JSONObject stored = readStored(context);
            // live is null when there is no file or the read was dismissed. It is "" when a stored
            // read has no text.
            String live = (stored != null && !stored.optBoolean("dismissed", false))
                    ? stored.optString("text", "") : null;
            // forDate is null only when no file exists. A stored read without forDate gives "".
            String forDate = stored == null ? null : stored.optString("forDate", "");
            String mode = SummaryModeClassifier.classifyMode(live, forDate, today, summary);
            if ("NONE".equals(mode)) return null;
            if ("SHAPE".equals(mode)) {
                return new Briefing(summary, null, DaySchedule.copyMeetingTitles(schedule), false);
            }
            // Without a schedule summary the stored reason takes its place.
            String reason = stored.optString("reason", "");
            // If both summary and reason are blank, summary stays null and toDisplayText shows the
            // text alone.
            if (summary == null) {
                summary = reason.trim().isEmpty() ? null : reason;
            }
            return new Briefing(summary, live, parseBasis(stored, schedule), true);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The non-blank titles stored with the read under "basis"; when there are none, the titles
     * of the schedule's meetings.
     */
    public static List<String> parseBasis(JSONObject stored, DaySchedule schedule) {
        List<String> out = new ArrayList<>();
        JSONArray arr = stored.optJSONArray("basis");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String title = arr.optString(i, "");
                // Whitespace-only titles are dropped. The meeting titles are used only when no
                // stored title survives.
                if (!title.trim().isEmpty()) out.add(title);
            }
        }
        if (out.isEmpty()) out = DaySchedule.copyMeetingTitles(schedule);
        return out;
    }

    /** Yyyy-MM-dd in the device timezone. */
    public static String formatDate(long epochMs) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(epochMs);
        // Calendar.MONTH is zero-based, hence the +1: month index 2 is written as "03".
        return String.format("%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /** Persists a morning read, replacing the stored one. */
    public static void store(Context context, String text, String reason,
                             List<String> basis, String engine, long generatedAt,
                             String forDate) throws IOException, JSONException {
        JSONObject o = new JSONObject();
        o.put("text", text);
        // A null reason or engine is stored as "", so readers always find a string under those
        // keys.
        o.put("reason", reason == null ? "" : reason);
        o.put("basis", new JSONArray(basis == null ? new ArrayList<String>() : basis));
        o.put("engine", engine == null ? "" : engine);
        o.put("generatedAt", generatedAt);
        o.put("forDate", forDate);
        File out = new File(context.getFilesDir(), FILE);
        // The new object has no "dismissed" key and the file is truncated on open, so storing a
        // read also un-dismisses it.
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(o.toString().getBytes("UTF-8"));
        }
    }

    /** forDate of the stored read (dismissed or not), or "" when none. */
    public static String storedForDate(Context context) {
        try {
            JSONObject stored = readStored(context);
            return stored == null ? "" : stored.optString("forDate", "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Returns the un-dismissed morning read text and marks it dismissed, or null. */
    public static String consumeText(Context context) {
        try {
            JSONObject stored = readStored(context);
            if (stored == null || stored.optBoolean("dismissed", false)) return null;
            String text = stored.optString("text", "");
            // A blank text returns null and leaves the record unchanged, so it is never marked
            // dismissed.
            if (text.trim().isEmpty()) return null;
            // The whole record is rewritten with dismissed=true. From then on buildBriefing passes
            // a null live text, and storedForDate still reports its forDate.
            stored.put("dismissed", true);
            FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), FILE));
            try { fos.write(stored.toString().getBytes("UTF-8")); } finally { fos.close(); }
            return text;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Today's schedule built from the events of the stored trip state. */
    public static DaySchedule collectEvents(Context context, long nowMs, ZoneId zone) {
        List<DaySchedule.Meeting> meetings = new ArrayList<>();
        try {
            TripState trip = TripStore.INSTANCE.loadState(context);
            if (trip != null) {
                for (CalendarEvent e : trip.getEvents()) {
                    // Events whose start is missing or unparsable give 0 and are skipped rather
                    // than placed at the epoch.
                    long startMs = parseEpochMillis(e.getStartsAt());
                    if (startMs > 0L) meetings.add(new DaySchedule.Meeting(startMs, e.getTitle()));
                }
            }
        } catch (Throwable ignored) {
            // an unreadable trip state leaves the schedule without meetings
        }
        // DaySchedule.build also runs on an empty list, which is what a missing or unreadable trip
        // state produces.
        return DaySchedule.build(meetings, nowMs, zone);
    }

    /** The stored read, or null when there is no file. */
    public static JSONObject readStored(Context context) throws IOException, JSONException {
        File src = new File(context.getFilesDir(), FILE);
        if (!src.isFile()) return null;
        // The file is read into one buffer sized from its length, cast to int.
        byte[] buf = new byte[(int) src.length()];
        FileInputStream fis = new FileInputStream(src);
        int read = 0;
        try {
            while (read < buf.length) {
                // A single read may return fewer bytes than asked, hence the loop. It also stops
                // early if the file ends before the expected length.
                int n = fis.read(buf, read, buf.length - read);
                if (n <= 0) break;
                read += n;
            }
        } finally { fis.close(); }
        return new JSONObject(new String(buf, "UTF-8"));
    }

    /** Epoch millis of an ISO instant, or 0 when it is missing or unparsable. */
    public static long parseEpochMillis(String isoInstant) {
        // Anything shorter than 16 characters is rejected without parsing; a date-only
        // "yyyy-MM-dd" string, for instance, has 10.
        if (isoInstant == null || isoInstant.length() < 16) return 0L;
        try {
            return Instant.parse(isoInstant).toEpochMilli();
        } catch (Throwable ignored) {
            return 0L;
        }
    }
}
