/*
 * Stand-in for a plug-in app, another program that adds a group of its own: a receiver that
 * answers the home screen's discover broadcast with its content URI, name and settings intent,
 * and that marks an item read when told to; the items live in NotesPlugin.Provider.
 */
package standin.plugin;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class NotesPlugin extends BroadcastReceiver {

    public static final String PACKAGE = "standin.plugin";
    public static final String AUTHORITY = "standin.plugin.notes";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");
    public static final String ACTION_SETTINGS = "standin.plugin.SETTINGS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.larvalabs.slidescreen.DISCOVER_PLUGINS".equals(intent.getAction())) {
            Intent register = new Intent("com.larvalabs.slidescreen.REGISTER_PLUGIN");
            register.putExtra("externalGroupID", CONTENT_URI.toString());
            register.putExtra("externalGroupName", "Notes");
            register.putExtra("externalPrefsIntent", new Intent(ACTION_SETTINGS));
            context.sendBroadcast(register);
        } else if ("com.larvalabs.slidescreen.PLUGIN_MARK_READ".equals(intent.getAction())) {
            // The home screen's item id is the content URI, a dash, then the note's _id.
            String itemId = intent.getStringExtra("markReadId");
            ContentValues read = new ContentValues();
            read.put("read", 1);
            context.getContentResolver().update(CONTENT_URI, read, "_id = ?", new String[]{itemId.substring(itemId.lastIndexOf('-') + 1)});
        }
    }

    /**
     * The plug-in's notes, in the columns the home screen reads; only unread ones are listed.
     */
    public static class Provider extends standin.device.TableProvider {

        @Override
        protected String[] schema() {
            return new String[]{"CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, _date INTEGER, _priority INTEGER,"
                    + " _title TEXT, _text TEXT, _label TEXT, _intent TEXT, read INTEGER DEFAULT 0)"};
        }

        @Override
        protected String table(Uri uri) {
            return "notes";
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return watch(db.query("notes", new String[]{"_id", "_date", "_priority", "_title", "_text", "_label", "_intent"},
                    and("read = ?", selection), with(selectionArgs, "0"), null, null, "_date DESC"), uri);
        }
    }
}
