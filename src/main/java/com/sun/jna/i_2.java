package com.sun.jna;

import java.util.logging.Logger;

// Outlined warning helper (not JNA): logs message and value; never throws. It logs through
// java.util.logging: com.sun.* classes are not instrumented by Robolectric, so android.util.Log
// would reach its native method there.
public final class i_2 {
    public static void a(String message, Object value) {
        Logger.getLogger("app").warning(message + value);
    }
}
