package diagnostics;

import android.util.Log;

/** Мягкая проверка: нарушение пишется в лог, вызывающий продолжает работу. */
public final class ErrorLog {
    private ErrorLog() {}

    public static void fail(String message) {
        Log.e("ErrorLog", message, new IllegalStateException(message));
    }

    /** A hard check (DrawablesKt): throws IllegalArgumentException with the message; never returns. */
    public static void report(String message) {
        throw new IllegalArgumentException(message);
    }
}
