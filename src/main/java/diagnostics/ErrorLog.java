package diagnostics;

import android.util.Log;

/** Нарушения инвариантов: fail пишет в лог и даёт продолжить, report бросает. */
public final class ErrorLog {
    private ErrorLog() {}

    /** Мягкая проверка: нарушение пишется в лог, вызывающий продолжает работу. */
    public static void fail(String message) {
        Log.e("ErrorLog", message, new IllegalStateException(message));
    }

    /** Throws IllegalArgumentException with the message; never returns. */
    public static void report(String message) {
        throw new IllegalArgumentException(message);
    }
}
