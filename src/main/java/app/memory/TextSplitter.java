package app.memory;

import java.util.ArrayList;
import java.util.List;

public abstract class TextSplitter {
    /**
     * Searches backward from index 800. It takes a newline first, else the position just after a
     * period (one at 799 at most, so no chunk passes 800), else a space, each only at index 400 or
     * more. Otherwise it cuts hard at 800.
     */
    public static int findBreakIndex(String text) {
        int cut = text.lastIndexOf('\n', 800);
        if (cut < 400) {
            cut = text.lastIndexOf('.', 799);
            if (cut >= 400) cut++;
        }
        if (cut < 400) cut = text.lastIndexOf(' ', 800);
        if (cut < 400) cut = 800;
        return cut;
    }

    /** Текст -> чанки до 800 символов: режем по переводу строки, точке или пробелу, иначе жёстко на 800 */
    public static List splitIntoChunks(String text) {
        List chunks = new ArrayList();
        // Null input gives an empty list.
        if (text == null) return chunks;
        String rest = text.trim();
        while (rest.length() > 800) {
            int cut = findBreakIndex(rest);
            String chunk = rest.substring(0, cut).trim();
            // Pieces that are empty after trimming are dropped.
            if (!chunk.isEmpty()) chunks.add(chunk);
            rest = rest.substring(cut).trim();
        }
        if (!rest.isEmpty()) chunks.add(rest);
        return chunks;
    }
}
