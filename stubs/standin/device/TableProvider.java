/*
 * Base of the stand-ins for the phone's own content providers (call log, SMS, Gmail, calendar),
 * which do not exist under Robolectric: an in-memory SQLite database whose table each subclass
 * picks from the URI. Every change notifies the observers of the changed URI.
 */
package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class TableProvider extends ContentProvider {

    protected SQLiteDatabase db;

    /** The statements that create the tables. */
    protected abstract String[] schema();

    /** The table that the URI names. */
    protected abstract String table(Uri uri);

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            db.execSQL(sql);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return watch(db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder), uri);
    }

    protected Cursor watch(Cursor cursor, Uri uri) {
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // An id at the end of the URI is not applied here; only the selection picks rows, where
        // the platform providers also match the id.
        int count = db.update(table(uri), values, selection, selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), selection, selectionArgs);
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }

    protected void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** Joins a condition of the URI with the caller's selection. */
    protected static String and(String condition, String selection) {
        return selection == null ? condition : condition + " AND (" + selection + ")";
    }

    /** Appends a value to the caller's selection arguments. */
    protected static String[] with(String[] selectionArgs, String... values) {
        String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + values.length];
        System.arraycopy(values, 0, args, 0, values.length);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, values.length, selectionArgs.length);
        }
        return args;
    }
}
