/*
 * The three classes a scanned message can fall into; unknown classifier labels map to IMPORTANT.
 */
package app.sms;

public enum SmsVerdict {
    SPAM,
    IMPORTANT,
    OTHER
}
