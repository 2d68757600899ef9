package app.notif;

/**
 * One collected notification as kept in the persisted store.
 */
public final class NotifEntry {
    public String pkg;      // package name
    public String appName;
    public String title;
    public String text;
    public String bigText;
    public long date;
    public String label;    // classifier label, e.g. "important" or "other"
    public boolean read;
    // Platform notification key; entries are marked read by it.
    public String sbnKey;

    /**
     * Identity used for read-override lookup, built from package, date and title.
     */
    public String dedupKey() {
        // A null title adds an empty suffix, so a null and an empty title give the same key.
        return "notif|" + pkg + "|" + date + "|" + ((title == null) ? "" : title);
    }
}
