/*
 * Appends lines, each prefixed with elapsed milliseconds, to a file in the directory passed to
 * start, and mirrors every line to the Android log under tag MindCycle. Until start runs, lines go
 * only to the Android log. The shared lock guards the static file fields and serializes writes.
 */
package app.memory;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

public abstract class CascadeLog {
    public static File logFile;
    public static long startNanos;
    public static final Object lock = new Object();

    public static void start(File dir) {
        synchronized (lock) {
            logFile = new File(dir, "cascade_timing.log");
            startNanos = System.nanoTime();
            // A file over 1,000,000 bytes is deleted on start, so each oversized log begins fresh
            // instead of growing.
            if (logFile.length() > 1_000_000) logFile.delete();
        }
    }

    public static void log(String line) {
        Log.i("MindCycle", line);
        synchronized (lock) {
            if (logFile != null) {
                // Time since start, e.g. a start 2.5 s earlier writes "+2500ms".
                long ms = (System.nanoTime() - startNanos) / 1_000_000L;
                try (Writer w = new FileWriter(logFile, true)) {
                    w.write("+" + ms + "ms  " + line + "\n");
                } catch (Exception ignored) {}
            }
        }
    }
}
