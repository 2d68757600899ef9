package sms;

import java.util.Set;

/** Resolves a message's read state: read by the source itself, or marked read by the user. */
public final class ReadStateResolver {
    private ReadStateResolver() {}

    public static boolean resolve(boolean read, String key, Set<String> overrides) {
        return read || (key != null && overrides != null && overrides.contains(key));
    }
}
