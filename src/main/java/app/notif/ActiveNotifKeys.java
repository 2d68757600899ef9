package app.notif;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tracks the keys of currently active call or alarm notifications.
 */
public abstract class ActiveNotifKeys {

    /**
     * The set is public and shared. Iterating it requires synchronizing on the set itself; single
     * calls are already synchronized.
     */
    public static final Set<String> keys = Collections.synchronizedSet(new HashSet<String>());

    /** Mark {@code sbnKey} as active, removing it if it no longer qualifies. */
    public static void updateActive(String sbnKey, String category) {
        if (sbnKey == null) return;
        // A call or alarm is active, ongoing or not; any other category (media, downloads) is not,
        // ongoing or not.
        if (isCallOrAlarm(category, false)) {
            keys.add(sbnKey);
        } else {
            keys.remove(sbnKey);
        }
    }

    /**
     * A null key is ignored.
     */
    public static void removeActive(String sbnKey) {
        if (sbnKey != null) keys.remove(sbnKey);
    }

    /** Clears every tracked key. */
    public static void clearActive() {
        keys.clear();
    }

    /**
     * True while any tracked notification is active.
     */
    public static boolean isAnyActive() {
        return !keys.isEmpty();
    }

    /**
     * True when {@code isCall} is set or the category is "call" or "alarm" (case-insensitive,
     * trimmed).
     */
    public static boolean isCallOrAlarm(String category, boolean isCall) {
        // A true isCall wins over any category.
        if (isCall) return true;
        if (category == null) return false;
        final String normalized = category.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("call")
                || normalized.equals("alarm");
    }
}
