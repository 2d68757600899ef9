/*
 * Reads SMS rows from the platform inbox provider, newest first, into SmsMessage objects with
 * sender, body, date and read flag, stopping after limit rows.
 */
package app.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

public abstract class InboxReader {
    public static List<SmsMessage> readInbox(Context context, int limit) {
        List<SmsMessage> messages = new ArrayList<>();
        Uri inboxUri = Telephony.Sms.Inbox.CONTENT_URI;
        // Only these four columns are fetched, the ones the SmsMessage constructor takes.
        String[] projection = { Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY,
                Telephony.Sms.DATE,
                Telephony.Sms.READ };
        String sortOrder = Telephony.Sms.DATE + " DESC";

        // Without SMS read permission the query throws SecurityException, which lands in the catch
        // below and yields an empty list.
        try (Cursor cursor = context.getContentResolver().query(inboxUri, projection, null, null, sortOrder)) {
            if (cursor == null) return messages;
            // getColumnIndex returns -1 for an absent column; that field then falls back to "", 0
            // or false below.
            int addrIdx = cursor.getColumnIndex(Telephony.Sms.ADDRESS);
            int bodyIdx = cursor.getColumnIndex(Telephony.Sms.BODY);
            int dateIdx = cursor.getColumnIndex(Telephony.Sms.DATE);
            int readIdx = cursor.getColumnIndex(Telephony.Sms.READ);

            // The size check runs after moveToNext, so a limit of 0 or less returns an empty list;
            // with limit 5000 the loop stops once 5000 messages are added.
            while (cursor.moveToNext() && messages.size() < limit) {
                String sender = addrIdx >= 0 ? cursor.getString(addrIdx) : "";
                String body = bodyIdx >= 0 ? cursor.getString(bodyIdx) : "";
                long date = dateIdx >= 0 ? cursor.getLong(dateIdx) : 0;
                // Any value other than 1 counts as unread.
                boolean read = readIdx >= 0 && cursor.getInt(readIdx) == 1;

                messages.add(new SmsMessage(sender, body, date, read));
            }
        } catch (Exception e) {
            // Query failed; return whatever was read so far
        }
        return messages;
    }
}
