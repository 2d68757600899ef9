package app.check;

import androidx.annotation.NonNull;

import androidx.window.core.SpecificationComputer;
import androidx.window.core.VerificationMode;

import kotlin.jvm.functions.Function1;

/**
 * Successful result - contains the value.
 * Can be chained with additional checks via require().
 */
public final class SuccessResult extends SpecificationComputer<Object> {
/**
   * The wrapped value.
   */
@NonNull
public final Object value;

/**
   * Log tag (for creating FailingResult if chained check fails).
   */
@NonNull
public final String tag;

/**
   * Log level mode (for FailingResult).
   */
@NonNull
public final VerificationMode mode;

/**
   * Logger instance (for FailingResult).
   */
@NonNull
public final app.check.Logger logger;

/**
   * Creates a new success result.
   * 
   * @param value  The wrapped value
   * @param tag    Log tag
   * @param mode   Log level mode
   * @param logger Logger instance
   */
public SuccessResult(@NonNull Object value, @NonNull String tag, @NonNull VerificationMode mode, @NonNull app.check.Logger logger) {
super();

this.value = value;

this.tag = tag;

this.mode = mode;

this.logger = logger;

}

/**
   * Returns the wrapped value.
   * 
   * @return The value
   */
@NonNull
@Override
public Object compute() {
return value;
}

/**
   * Chains another check.
   * If predicate passes, returns this result.
   * If predicate fails, returns a new FailingResult with the same value and given message.
   * 
   * @param msg  The assertion message
   * @param pred The predicate
   * @return New result based on predicate outcome
   */
@NonNull
@Override
public SpecificationComputer<Object> require(@NonNull String msg, @NonNull Function1<? super Object, Boolean> pred) {
// A passing check returns this same instance, so a chain allocates nothing until a predicate
// fails.
if (pred.invoke(value)) {
  return this;
}
// Tag, logger and mode carry over unchanged, so the mode is fixed when this SuccessResult is
// created.
return new FailingResult(value, tag, msg, logger, mode);
}

}
