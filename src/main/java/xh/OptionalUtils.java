/*
 * Raw-typed Optional helpers: orElseValue returns the held value or the given default, and orNull
 * returns null when empty.
 */
package xh;

import java.util.Optional;

public abstract class OptionalUtils {
    public static final Object orElseValue(Optional optional, Object defaultValue) {
        if (optional.isPresent()) {
            return optional.get();
        }
        return defaultValue;
    }

    public static final Object orNull(Optional optional) {
        return optional.orElse(null);
    }
}
