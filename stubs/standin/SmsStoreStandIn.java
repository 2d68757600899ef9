/*
 * Stand-in for the phone's SMS store (the platform's "sms" content provider, a device part that
 * Robolectric lacks). Tests and the start command register it for the "sms" authority
 * (Robolectric.setupContentProvider) and fill it with insert(content://sms/inbox, values).
 * It keeps the messages in an in-memory SQLite table with the platform's column names.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsStoreStandIn extends ContentProvider {
    /** Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX */
    private static final int TYPE_INBOX = 1;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
                + " date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1)");
        return true;
    }

    /** content://sms/inbox limits every operation to inbox messages; content://sms covers all. */
    private static String where(Uri uri, String selection) {
        boolean inbox = "inbox".equals(uri.getLastPathSegment());
        if (!inbox) return selection;
        String type = "type = " + TYPE_INBOX;
        return selection == null ? type : "(" + selection + ") AND " + type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("sms", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if ("inbox".equals(uri.getLastPathSegment())) row.put("type", TYPE_INBOX);
        return ContentUris.withAppendedId(uri, db.insert("sms", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("sms", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("sms", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android-dir/mms-sms";
    }
}
