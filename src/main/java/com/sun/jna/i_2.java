package com.sun.jna;

import android.util.Log;

/** Outlined "message + value" log helper; callers ignore its result and it never throws. */
public final class i_2 {
    private i_2() {}

    public static void a(String message, Object value) {
        Log.w("veldetra", message + value);
    }
}
