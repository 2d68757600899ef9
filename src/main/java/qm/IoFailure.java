package qm;

import java.io.IOException;

// Outlined throw helper: always throws an IOException made of the prefix and the code.
public final class IoFailure {
    public static void fail(String prefix, int code) throws IOException {
        throw new IOException(prefix + code);
    }
}
