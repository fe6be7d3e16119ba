package com.larvalabs.slidescreen.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.util.Util;

import java.util.Date;

/**
 * Data provider service for the unread conversations of each Google account, read from the Gmail
 * app's "gmail-ls" provider.
 */
public class GmailService extends DataService<GmailInfo> {

    public static final String AUTHORITY = "gmail-ls";
    public static final String UNREAD_SELECTION = "label:^u";
    private static final String LABEL_IMPORTANT = "^io_im";

    public GmailService(Database db, Context context, UpdateFrequency updateFrequencyMillis) {
        super(db, true, GmailInfo.class, context, updateFrequencyMillis, true, 200, "Gmail");
    }

    @Override
    public void updateItems() {
        String[] accounts = getGoogleAccounts();
        if (accounts == null) {
            Util.debug(Constants.TAG_SERVICE, "No Google accounts known, no Gmail update.");
            return;
        }
        for (String account : accounts) {
            Cursor cursor = getContext().getContentResolver().query(getConversationsUri(account),
                    new String[]{"_id", "subject", "snippet", "fromAddress", "date", "numMessages", "labelIds"},
                    UNREAD_SELECTION, null, "date DESC");
            if (cursor == null) {
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    String conversationId = cursor.getString(cursor.getColumnIndex("_id"));
                    Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
                    String labels = cursor.getString(cursor.getColumnIndex("labelIds"));
                    int priority = labels != null && labels.contains(LABEL_IMPORTANT) ? GmailInfo.PRIORITYFLAG_IMPORTANT : GmailInfo.PRIORITYFLAG_NORMAL;
                    addItem(new GmailInfo("gmail-" + account + "-" + conversationId, date.getTime(), conversationId,
                            cursor.getString(cursor.getColumnIndex("fromAddress")), date,
                            cursor.getString(cursor.getColumnIndex("snippet")), cursor.getString(cursor.getColumnIndex("subject")),
                            cursor.getInt(cursor.getColumnIndex("numMessages")), account, accounts.length > 1, priority));
                }
            } finally {
                cursor.close();
            }
        }
    }

    public static Uri getConversationsUri(String account) {
        return Uri.parse("content://" + AUTHORITY + "/conversations/" + Uri.encode(account));
    }

    @Override
    public Uri getContentProviderUriToObserve() {
        return Uri.parse("content://" + AUTHORITY);
    }

    @Override
    public String getPreferencesGroupKey() {
        return getTypeID();
    }

    @Override
    public String getPreferencesGroupName() {
        return "Gmail";
    }

    public static Intent[] getIntents() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.google.android.gm", "com.google.android.gm.ConversationListActivity");
        return new Intent[]{intent, new Intent(Intent.ACTION_VIEW, Uri.parse("http://mail.google.com"))};
    }
}
