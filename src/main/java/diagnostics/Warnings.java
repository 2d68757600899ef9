package diagnostics;

import java.util.logging.Logger;

// Warning helper: logs message and value through java.util.logging; never throws.
public final class Warnings {
    public static void warn(String message, Object value) {
        Logger.getLogger("app").warning(message + value);
    }
}
