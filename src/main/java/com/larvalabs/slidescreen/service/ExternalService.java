/*
 * Reads a type's items from an external content provider whose URI is the type id itself. Each
 * update queries the provider and turns every row into an ExternalInfo. When the cursor has a
 * settings-needed column, it adds one placeholder item instead. The service runs in replace mode
 * as a non-local service with at most 200 items. When a settings intent is given, it adds an entry
 * that launches that intent.
 */
package com.larvalabs.slidescreen.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.ExternalInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.util.Util;

import java.util.Date;
import java.util.List;

/**
 * When using this service, you must provide a content provider at the type's URI that returns a Cursor
 * for the events.
 * <p/>
 * The Cursor must have data for the following fields:
 * <p/>
 * Mandatory fields:
 * _id: String, must be unique among all items from this type
 * _date: long, Date timestamp of the update
 * _priority: long, any long
 * _label: String
 * _title: String
 * _text: String
 * _intent: String, the combined intents for launching actions associated with the item
 * <p/>
 * Optional fields:
 * _settingsneededmessage: String, if present, indicates that a settings entry should be added for the service with the given message
 */
public class ExternalService extends DataService<ExternalInfo> {

    /**
     * Holds the same string passed to the superclass as the type id; it serves as the provider URI
     * and as the item id prefix.
     */
    private String typeID;
    private Intent prefsIntent;

    public static final String FIELD_ID = "_id";
    public static final String FIELD_DATE = "_date";
    public static final String FIELD_PRIORITY = "_priority";
    public static final String FIELD_TITLE = "_title";
    public static final String FIELD_TEXT = "_text";
    public static final String FIELD_LABEL = "_label";
    public static final String FIELD_SETTINGS_NEEDED_MESSAGE = "_settingsneededmessage";
    public static final String FIELD_INTENT = "_intent";

    /**
     * Fixed arguments: replace mode on, non-local (so the frequency list is shown and items
     * default to the bottom), 200 max items.
     */
    public ExternalService(Database database, Context context, DataService.UpdateFrequency updateFrequencyMillis, String infoType, String name, final Intent prefsIntent) {
        super(database, true, infoType, context, updateFrequencyMillis, false, 200, name);
        this.typeID = infoType;
        this.prefsIntent = prefsIntent;
    }

    @Override
    public void updateItems() {
        Cursor cursor = null;
        try {
            // No projection, selection or sort, so all columns and rows come back. A null cursor
            // becomes an exception, which runUpdate records as a failed update.
            cursor = getContext().getContentResolver().query(getContentProviderUriToObserve(), null, null, null, null);
            if (cursor == null) {
                throw new NullPointerException("Received null cursor from content provider URI " + getContentProviderUriToObserve());
            }
            // On an empty cursor isAfterLast is then true, so the loop below adds nothing.
            cursor.moveToFirst();

            // The settings column takes priority: when present, no rows are read and only one
            // placeholder is added. Its id is ID_SETTINGS_NEEDED + "_" + type, and its first long
            // is the current time.
            if (cursor.getColumnIndex(FIELD_SETTINGS_NEEDED_MESSAGE) > -1) {
                String settingsMessage = cursor.getString(cursor.getColumnIndex(FIELD_SETTINGS_NEEDED_MESSAGE));
                Util.debug(Constants.TAG_SERVICE, getName() + " service received request for settings, showing settings entry.");
                Date date = new Date();
                final String postId = ItemView.ID_SETTINGS_NEEDED + "_" + getTypeID();
                addItem(new ExternalInfo(postId, date.getTime(), null, getTypeID(), "** Settings Required **", date, settingsMessage, null, false, null));
            } else {
                int rowCount = cursor.getCount();
                Util.debug(Constants.TAG_SERVICE, "There are " + rowCount + " external events in the result.");

                int count = 0;

                while (!cursor.isAfterLast()) {
                    String id = cursor.getString(cursor.getColumnIndex(FIELD_ID));
                    long prio = cursor.getLong(cursor.getColumnIndex(FIELD_PRIORITY));
                    String title = cursor.getString(cursor.getColumnIndex(FIELD_TITLE));
                    Date date = new Date(cursor.getLong(cursor.getColumnIndex(FIELD_DATE)));
                    String text = cursor.getString(cursor.getColumnIndex(FIELD_TEXT));
                    String label = cursor.getString(cursor.getColumnIndex(FIELD_LABEL));
                    String combinedIntents = cursor.getString(cursor.getColumnIndex(FIELD_INTENT));
                    // An empty intent list is only logged; the item is still added.
                    List<Intent> intents = Util.parseIntents(combinedIntents);
                    if (intents.size() == 0) {
                        Util.debug("WARNING: No intents found for item with id '" + id + "' and title '" + title + "'.");
                    }
                    addItem(new ExternalInfo(typeID + "-" + id, prio, id, typeID, title, date, text, label, true, intents));
                    count++;
                    cursor.moveToNext();
                }
                Util.debug("Got " + count + " rows from external service.");
            }
        } finally {
            // Closed on every path, including when a column read throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The type id must itself be a parseable content URI.
     */
    public Uri getContentProviderUriToObserve() {
        return Uri.parse(typeID);
    }

    public static Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_CALL_BUTTON);
        return intent;
    }

    public static Intent getLongPressIntent() {
        Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND);
        return intent;
    }

    public Intent getPrefsIntent() {
        return prefsIntent;
    }

    /**
     * Both values are non-null when a name is given, so getPreferences builds this service's
     * screen.
     */
    public String getPreferencesGroupName() {
        return getName();
    }

    public String getPreferencesGroupKey() {
        return typeID;
    }

    /**
     * Only adds an entry when a settings intent was supplied.
     */
    public void addCustomPreferences(PreferenceScreen preferenceScreen, PreferenceManager manager, final Context context) {
        if (prefsIntent != null) {
            Preference launchPrefsPref = new Preference(context);
            launchPrefsPref.setTitle("Launch Settings");
            launchPrefsPref.setSummary("See external settings.");
            launchPrefsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // getContext() is the stored context, not necessarily an Activity, and
                    // starting an activity from a non-Activity context needs
                    // FLAG_ACTIVITY_NEW_TASK; setFlags replaces any flags already on the intent.
                    prefsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(prefsIntent);
                    return false;
                }
            });
            preferenceScreen.addPreference(launchPrefsPref);
        }
    }
}
