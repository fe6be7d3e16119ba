package com.larvalabs.slidescreen.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.util.Util;

import java.util.Date;

/**
 * Data provider service for the unread SMS messages in the phone's inbox.
 */
public class SMSService extends DataService<SenderTimeandTextInfo> {

    public static final Uri SMS_URI = Uri.parse("content://sms");
    public static final Uri INBOX_URI = Uri.parse("content://sms/inbox");

    public SMSService(Database db, Context context, UpdateFrequency updateFrequencyMillis) {
        super(db, true, SenderTimeandTextInfo.class, context, updateFrequencyMillis, true, 200, "SMS and MMS");
    }

    @Override
    public void updateItems() {
        Cursor cursor = getContext().getContentResolver().query(INBOX_URI,
                new String[]{"_id", "thread_id", "address", "person", "date", "body"}, "read = 0", null, "date DESC");
        if (cursor == null) {
            return;
        }
        try {
            Util.debug(Constants.TAG_SERVICE, "There are " + cursor.getCount() + " unread SMS messages.");
            while (cursor.moveToNext()) {
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String person = cursor.getString(cursor.getColumnIndex("person"));
                Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
                // The message id is prefixed so it cannot clash with other types' ids; the thread
                // id opens the conversation.
                addItem(new SenderTimeandTextInfo("sms-" + cursor.getString(cursor.getColumnIndex("_id")), date.getTime(),
                        cursor.getString(cursor.getColumnIndex("thread_id")), person != null ? person : address, date,
                        cursor.getString(cursor.getColumnIndex("body"))));
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri getContentProviderUriToObserve() {
        return SMS_URI;
    }

    @Override
    public String getPreferencesGroupKey() {
        return getTypeID();
    }

    @Override
    public String getPreferencesGroupName() {
        return "SMS";
    }

    public static Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setType("vnd.android-dir/mms-sms");
        return intent;
    }
}
