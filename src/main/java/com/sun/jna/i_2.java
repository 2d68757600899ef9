package com.sun.jna;

import android.util.Log;

// Outlined warning helper (not JNA): logs message and value; never throws.
public final class i_2 {
    public static void a(String message, Object value) {
        Log.w("app", message + value);
    }
}
