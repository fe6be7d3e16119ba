package com.larvalabs.slidescreen.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.util.Util;

import java.util.Date;

/**
 * Data provider service for acquiring incoming call information from the device.
 */
public class CallService extends DataService<CallInfo> {

    /**
     * Reserved ID string; nothing in this class uses it.
     */
    public static final String VOICEMAIL_ID = "*VOICEMAIL*";

    public CallService(Database db, Context context, UpdateFrequency updateFrequencyMillis) {
        super(db, true, CallInfo.class, context, updateFrequencyMillis, true, 200, "Phone Calls");
    }

    @Override
    public void updateItems() {
        // This queries with a null projection, so all columns come back.
        Cursor cursor = getContext().getContentResolver().query(getContentProviderUriToObserve(),
                null, null, null, null);
        int callCount = cursor.getCount();
        Util.debug(Constants.TAG_SERVICE, "There are " + callCount + " call events in the result.");
        cursor.moveToFirst();
        // The scan covers the whole call log with no time limit.
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(cursor.getColumnIndex("_ID"));
            int newCall = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW));
            int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            Date date = new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
            String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            if (type == CallLog.Calls.MISSED_TYPE && newCall == 1) {
                // NUMBER is null for a withheld caller. When a cached name exists it is shown
                // instead, but the number is still kept as the last argument.
                String title = number == null ? null : number.trim();
                if (name != null) {
                    title = name.trim();
                }
                Util.debug(Constants.TAG_SERVICE, "Call: from " + name + " at: " + date);
                // The call log row ID is used as the item ID, so each call shows at most once.
                addItem(new CallInfo(id, date.getTime(), null, title, date, number == null ? null : number.trim()));
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    @Override
    public Uri getContentProviderUriToObserve() {
        return CallLog.Calls.CONTENT_URI;
    }

    @Override
    public String getPreferencesGroupKey() {
        return getTypeID();
    }

    @Override
    public String getPreferencesGroupName() {
        return "Calls";
    }

    public static Intent getIntent() {
        // Tapping opens the dialer through the call-button action.
        Intent intent = new Intent(Intent.ACTION_CALL_BUTTON);
        return intent;
    }

    public static Intent getLongPressIntent() {
        Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND);
        return intent;
    }
}
