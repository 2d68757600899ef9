package app.check;

/**
 * Exception thrown when a check fails in STRICT mode.
 */
public final class FailureException extends java.lang.Exception {
/**
   * Creates a new failure exception.
   * 
   * @param message Exception message
   */
public FailureException(String message) {
// Checked exception; FailingResult rethrows it unchecked, so compute() declares nothing.
super(message);}

}
