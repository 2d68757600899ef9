/*
 * Holds one inbox message; sender, body and date are fixed, while read and verdict are set later
 * by a scan or cache load.
 */
package app.sms;

public final class SmsMessage {
    public final String sender;
    public final String body;
    public final long date;
    public boolean read;
    public SmsVerdict verdict;

    public SmsMessage(String sender, String body, long date, boolean read) {
        this.sender = sender;
        this.body = body;
        this.date = date;
        this.read = read;
    }

    /**
     * Builds the verdict lookup key; a null sender with date 1000 gives "|1000".
     */
    public String cacheKey() {
        return (sender != null ? sender : "") + "|" + date;
    }
}
