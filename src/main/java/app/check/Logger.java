package app.check;

/**
 * Logger interface for receiving log messages.
 */
public interface Logger {
/**
 * FailingResult calls this in LOG mode with its formatted failure text.
 */
void log(String tag, String message);
}
