package app.backup;

import android.content.Context;

import app.agenda.text.CalendarEvent;
import app.memory2.Database;
import app.memory2.RawItemDao;
import app.torritor.trip.TripState;
import app.torritor.trip.TripStore;

/** Events of the stored trip state into raw_item (source "calendar"), each once under a stable id. */
public final class CalendarIngest {

    private static final String SOURCE = "calendar";

    private CalendarIngest() {}

    /** @return the number of events added now; events already stored are skipped. */
    public static int ingestCalendar(Context context, Database db) {
        TripState state = TripStore.INSTANCE.loadState(context);
        if (state == null) return 0;
        int added = 0;
        long now = System.currentTimeMillis();
        for (CalendarEvent e : state.getEvents()) {
            if (e.getTitle().trim().isEmpty()) continue;
            String id = "cal#" + (e.getUid() != null && !e.getUid().isEmpty() ? e.getUid() : e.getAt() + "#" + e.getTitle());
            if (RawItemDao.findRawId(db, SOURCE, id) != null) continue;
            StringBuilder body = new StringBuilder("Событие календаря: ").append(e.getTitle().trim())
                    .append(", ").append(e.getAt());
            if (e.getEnd() != null) body.append(" – ").append(e.getEnd());
            if (e.getLocation() != null && !e.getLocation().isEmpty()) body.append(", ").append(e.getLocation());
            if (e.getDescription() != null && !e.getDescription().isEmpty()) body.append(". ").append(e.getDescription());
            RawItemDao.insertRawItem(db, SOURCE, null, id, now, body.toString(), 3, 1, 2, 0, false);
            added++;
        }
        return added;
    }
}
