package app.check;

import android.util.Log;

/**
 * Logger that writes to Android Logcat.
 */
public final class LogcatLogger implements Logger {
public static final LogcatLogger INSTANCE = new LogcatLogger();
@Override
public void log(String tag, String message) {
// Always logs at debug priority, whatever LogLevel is configured.
Log.d(tag, message);
}
}
