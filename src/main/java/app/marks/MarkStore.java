package app.marks;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps marks newest first in one JSON file, capped at MAX_MARKS. Methods lock the class, so
 * separate instances exclude each other too.
 */
public final class MarkStore {
    private static final int MAX_MARKS = 2000;

    public final Context context;

    public MarkStore(Context context) {
        this.context = context;
    }

    public static String serializeMarks(List<Mark> marks) {
        JSONArray arr = new JSONArray();
        for (Mark m : marks) {
            arr.put(m.toJson());
        }
        return arr.toString();
    }

    /**
     * Blank input gives an empty list; an entry that is not an object is skipped, and on a parse
     * error of the whole array nothing is read.
     */
    public static List<Mark> parseMarks(String json) {
        List<Mark> result = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return result;
        }
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) result.add(Mark.fromJson(o));
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * A missing or unreadable file yields an empty list, never null.
     */
    public List<Mark> load() {
        synchronized (MarkStore.class) {
            File f = new File(context.getFilesDir(), "marks_store.json");
            if (!f.exists()) {
                return new ArrayList<>();
            }
            try {
                byte[] data = new byte[(int) f.length()];
                try (FileInputStream fis = new FileInputStream(f)) {
                    fis.read(data);
                }
                return parseMarks(new String(data, "UTF-8"));
            } catch (Exception e) {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Load, insert and rewrite the whole file under the class lock; write errors are ignored.
     */
    public void add(Mark mark) {
        synchronized (MarkStore.class) {
            List<Mark> all = load();
            all.add(0, mark); // newest first
            // Trim to max size
            while (all.size() > MAX_MARKS) {
                all.remove(all.size() - 1);
            }
            try {
                File f = new File(context.getFilesDir(), "marks_store.json");
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(serializeMarks(all).getBytes("UTF-8"));
                }
            } catch (Exception ignored) {
            }
        }
    }
}
