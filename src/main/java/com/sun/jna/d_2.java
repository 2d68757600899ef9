package com.sun.jna;

// Outlined error helper (not JNA): joins message and value and throws; never returns.
public final class d_2 {
    public static void a(String message, int value) {
        throw new IllegalStateException(message + value);
    }
}
