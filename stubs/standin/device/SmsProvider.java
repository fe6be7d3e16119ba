/*
 * Stand-in for the phone's SMS provider (authority "sms"): messages with thread, sender, date,
 * body and read flag; "content://sms/inbox" holds the received ones (type 1).
 */
package standin.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class SmsProvider extends TableProvider {

    public static final String AUTHORITY = "sms";
    public static final int TYPE_INBOX = 1;

    @Override
    protected String[] schema() {
        return new String[]{"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person TEXT, date INTEGER, body TEXT, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1)"};
    }

    @Override
    protected String table(Uri uri) {
        return "sms";
    }

    private boolean isInbox(Uri uri) {
        return "inbox".equals(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isInbox(uri)) {
            return watch(db.query("sms", projection, and("type = ?", selection), with(selectionArgs, "" + TYPE_INBOX),
                    null, null, sortOrder), uri);
        }
        // Any other path, such as sms/sent, lists every message of all types, unlike the platform,
        // which filters each folder by its type.
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isInbox(uri)) {
            values.put("type", TYPE_INBOX);
        }
        return super.insert(uri, values);
    }
}
