/*
 * Holds one fixed verification level, QUIET, which getLevel returns; nothing here changes it.
 */
package app.check;

/**
 * Configuration for logging behavior.
 */
public final class LogConfig {
/**
   * Default log level.
   */
public static final androidx.window.core.VerificationMode defaultLevel = androidx.window.core.VerificationMode.QUIET;
public static final LogConfig INSTANCE = new LogConfig();

public androidx.window.core.VerificationMode getLevel() {
return defaultLevel;
}
}
