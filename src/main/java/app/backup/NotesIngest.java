package app.backup;

import android.content.Context;

import java.util.List;

import app.memory.TextSplitter;
import app.memory2.Database;
import app.memory2.RawItemDao;
import notes.Note;
import notes.NoteRepository;

/** The backend's notes, cut into chunks, into raw_item (source "note"); a changed note is stored anew. */
public final class NotesIngest {

    private static final String SOURCE = "note";

    private NotesIngest() {}

    /** @return the number of chunks added now. */
    public static int ingestNotes(Context context, Database db) {
        int added = 0;
        long now = System.currentTimeMillis();
        for (Note note : NoteRepository.INSTANCE.fetchNotes(context)) {
            String text = note.getTitle().trim().isEmpty() ? note.getContent()
                    : note.getTitle().trim() + "\n" + note.getContent();
            List<?> chunks = TextSplitter.splitIntoChunks(text);
            for (int i = 0; i < chunks.size(); i++) {
                String id = "note#" + note.getId() + "#" + note.getUpdatedAt() + "#" + i;
                if (RawItemDao.findRawId(db, SOURCE, id) != null) continue;
                RawItemDao.insertRawItem(db, SOURCE, null, id, now, (String) chunks.get(i), 3, 1, 2, 0, false);
                added++;
            }
        }
        return added;
    }
}
