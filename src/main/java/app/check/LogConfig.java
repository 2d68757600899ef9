package app.check;

/**
 * Configuration for logging behavior.
 */
public final class LogConfig {
/**
   * Default log level.
   */
public static final app.check.LogLevel defaultLevel = app.check.LogLevel.QUIET;
public static final LogConfig INSTANCE = new LogConfig();

public app.check.LogLevel getLevel() {
// Always returns the constant default; instances hold no level of their own.
return defaultLevel;
}
}
