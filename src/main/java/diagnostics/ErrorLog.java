package diagnostics;

import android.util.Log;

/** Мягкая проверка: нарушение пишется в лог, вызывающий продолжает работу. */
public final class ErrorLog {
    private ErrorLog() {}

    public static void fail(String message) {
        Log.e("ErrorLog", message, new IllegalStateException(message));
    }
}
