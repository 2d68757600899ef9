package app.check;

import androidx.annotation.NonNull;

import androidx.window.core.SpecificationComputer;
import androidx.window.core.VerificationMode;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;

import kotlin.jvm.functions.Function1;

/**
 * Failing result - contains the value and failure information.
 * May log or throw exception depending on mode.
 */
public final class FailingResult extends SpecificationComputer<Object> {
/**
   * The value (always present).
   */
@NonNull
public final Object value;

/**
   * Log tag.
   */
@NonNull
public final String tag;

/**
   * Assertion message.
   */
@NonNull
public final String message;

/**
   * Logger instance.
   */
@NonNull
public final app.check.Logger logger;

/**
   * Log level mode.
   */
@NonNull
public final VerificationMode mode;

/**
   * The exception that will be thrown (STRICT mode).
   */
@NonNull
public final FailureException exception;

/**
   * Creates a new failing result.
   * 
   * @param value   The value (always present)
   * @param tag     Log tag
   * @param message Assertion message
   * @param logger  Logger instance
   * @param mode    Log level mode
   */
public FailingResult(@NonNull Object value, @NonNull String tag, @NonNull String message, @NonNull app.check.Logger logger, @NonNull VerificationMode mode) {
super();

this.value = value;

this.tag = tag;

this.message = message;

this.logger = logger;

this.mode = mode;

// Built eagerly so the stack trace records where the check failed, not where compute() is called
// later.
this.exception = new FailureException(createMessage(value, message));
// Drop the two innermost frames so the trace starts at the caller.
this.exception.setStackTrace(ArraysKt.drop(this.exception.getStackTrace(), 2).toArray(new StackTraceElement[0]));

}

/**
   * Checks the mode: throws (STRICT), logs (LOG), or does nothing (QUIET).
   * 
   * @return null
   */
@Override
public Object compute() {
switch (mode) {
  // Every compute() call in STRICT mode throws this same exception instance.
  case STRICT: throw sneakyThrow(exception);
  // LOG and QUIET return null, not the value, so a failed result never hands back the wrapped
  // value.
  case LOG: logger.log(tag, createMessage(value, message)); return null;
  case QUIET: return null;
  default: throw new NoWhenBranchMatchedException();
}

}

/**
   * Chains another check.
   * Does nothing (already failed).
   * 
   * @param msg  The assertion message
   * @param pred The predicate
   * @return This failing result
   */
@NonNull
@Override
public SpecificationComputer<Object> require(@NonNull String msg, @NonNull Function1<? super Object, Boolean> pred) {
// Once failed, later predicates are never evaluated and the first failure message is kept.
return this;
}

/**
   * Rethrows a checked exception without declaring it.
   */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
// The cast to T is erased, so the checked exception escapes without a throws clause. The
// RuntimeException return type only lets callers write "throw".
throw (T) thrown;
}

}
