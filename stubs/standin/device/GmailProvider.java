/*
 * Stand-in for the Gmail app's "gmail-ls" provider: conversations per account at
 * "content://gmail-ls/conversations/<account>", selected by label ("label:^u" is unread).
 */
package standin.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class GmailProvider extends TableProvider {

    public static final String AUTHORITY = "gmail-ls";

    @Override
    protected String[] schema() {
        return new String[]{"CREATE TABLE conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT, subject TEXT,"
                + " snippet TEXT, fromAddress TEXT, date INTEGER, numMessages INTEGER, labelIds TEXT)"};
    }

    @Override
    protected String table(Uri uri) {
        return "conversations";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = "account = ?";
        String[] args = {uri.getLastPathSegment()};
        // Selections other than label:<id>, and all selectionArgs, are ignored; Gmail's own
        // provider reads the selection as a search query.
        if (selection != null && selection.startsWith("label:")) {
            where += " AND (' ' || labelIds || ' ') LIKE ?";
            args = new String[]{args[0], "% " + selection.substring("label:".length()) + " %"};
        }
        return watch(db.query("conversations", projection, where, args, null, null, sortOrder), uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("account", uri.getLastPathSegment());
        return super.insert(uri, values);
    }
}
