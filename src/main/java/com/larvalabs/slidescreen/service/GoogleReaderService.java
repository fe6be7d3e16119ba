package com.larvalabs.slidescreen.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.larvalabs.larvalibs.googleauth.AccountUtils;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Client of the Google Reader API: lists the unread items of the selected account's reading list
 * and pushes read, starred and shared changes back with the account's "reader" token.
 */
public class GoogleReaderService extends DataService<GoogleReaderInfo> {

    public static final String GROUP_NAME = "Google Reader";
    public static final String GROUP_KEY = "reader_group";

    public static final String SETTING_READER_RECOLOR_CONTENT = "readerRecolorContent";
    public static final String SETTING_READER_SINGLE_COLUMN = "readerSingleColumn";
    public static final String SETTING_MARK_ON_SERVICE = "readerMarkOnService";
    public static final String SETTING_MARK_READ_AUTOMATICALLY = "readerMarkReadAutomatically";
    public static final String SETTING_USE_VOLUME_BUTTONS = "readerUseVolumeButtons";

    /** Java system property naming the Reader server's address. */
    public static final String SETTING_READER_URL = "slidescreen.reader.url";
    private static final String API = "/reader/api/0/";
    private static final String STATE = "user/-/state/com.google/";
    private static final int MAX_FETCH = 50;

    public GoogleReaderService(Database database, Context context, UpdateFrequency updateFrequencyMillis) {
        super(database, true, GoogleReaderInfo.class, context, updateFrequencyMillis, false, 200, GROUP_NAME);
    }

    public static String getBaseUrl() {
        return System.getProperty(SETTING_READER_URL, "http://www.google.com");
    }

    public static boolean isMarkOnServicePreferenceSet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTING_MARK_ON_SERVICE, true);
    }

    public static boolean isMarkReadAutomaticallySet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTING_MARK_READ_AUTOMATICALLY, false);
    }

    public static boolean isUseVolumeButtons(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTING_USE_VOLUME_BUTTONS, false);
    }

    @Override
    protected void updateItems() throws Exception {
        String token = getGoogleTokenForSelectedAccount(AccountUtils.TokenType.READER);
        if (token == null) {
            Date now = new Date();
            addItem(new GoogleReaderInfo(ItemView.ID_SETTINGS_NEEDED + "_" + GROUP_KEY, now.getTime(), null, null,
                    "** Need Google Account **", now, GROUP_NAME, "Press here to select a Google account"));
            return;
        }
        String json = request(token, "GET", "stream/contents/" + STATE + "reading-list?n=" + MAX_FETCH
                + "&xt=" + Uri.encode(STATE + "read") + "&output=json", null);
        JSONArray entries = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String link = entry.getJSONArray("alternate").getJSONObject(0).getString("href");
            JSONObject body = entry.has("content") ? entry.getJSONObject("content") : entry.optJSONObject("summary");
            Date date = new Date(entry.getLong("published") * 1000L);
            GoogleReaderInfo info = new GoogleReaderInfo(link, date.getTime(), link, entry.getString("id"),
                    entry.optString("title", null), date, entry.getJSONObject("origin").optString("title", ""),
                    body != null ? body.optString("content", "") : "");
            JSONArray categories = entry.optJSONArray("categories");
            for (int c = 0; categories != null && c < categories.length(); c++) {
                String category = categories.getString(c);
                info.starred |= category.endsWith("/state/com.google/starred");
                info.shared |= category.endsWith("/state/com.google/broadcast");
            }
            addItem(info);
        }
    }

    /**
     * Sends each item's read, starred and shared state to the server.
     */
    @Override
    public boolean processPendingUpdate(List<GoogleReaderInfo> items) throws Exception {
        if (items.isEmpty()) {
            return false;
        }
        String token = getGoogleTokenForSelectedAccount(AccountUtils.TokenType.READER);
        if (token == null) {
            return false;
        }
        String editToken = request(token, "GET", "token", null).trim();
        boolean allDone = true;
        for (GoogleReaderInfo item : items) {
            if (item != null) {
                allDone &= editTag(token, editToken, item.googleReaderId, "read", item.read);
                allDone &= editTag(token, editToken, item.googleReaderId, "starred", item.starred);
                allDone &= editTag(token, editToken, item.googleReaderId, "broadcast", item.shared);
            }
        }
        return allDone;
    }

    private boolean editTag(String token, String editToken, String itemId, String state, boolean add) throws IOException {
        String body = (add ? "a=" : "r=") + Uri.encode(STATE + state) + "&i=" + Uri.encode(itemId) + "&T=" + Uri.encode(editToken);
        return "OK".equals(request(token, "POST", "edit-tag", body).trim());
    }

    private String request(String token, String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + API + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "GoogleLogin auth=" + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Reader answered " + connection.getResponseCode() + " for " + path);
            }
            return Util.readFully(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public boolean needsGoogleAccountSelectorSetting() {
        return true;
    }

    @Override
    public String getPreferencesGroupName() {
        return GROUP_NAME;
    }

    @Override
    public String getPreferencesGroupKey() {
        return GROUP_KEY;
    }

    @Override
    public void addCustomPreferences(PreferenceScreen preferenceScreen, PreferenceManager manager, Context context) {
        addCheckBox(preferenceScreen, context, SETTING_MARK_ON_SERVICE, true, "Mark on Service", "Send read, star and share changes to Google Reader.");
        addCheckBox(preferenceScreen, context, SETTING_MARK_READ_AUTOMATICALLY, false, "Mark Read Automatically", "Mark an item read when it is opened.");
        addCheckBox(preferenceScreen, context, SETTING_USE_VOLUME_BUTTONS, false, "Use Volume Buttons", "Step through items with the volume buttons.");
        addCheckBox(preferenceScreen, context, SETTING_READER_RECOLOR_CONTENT, true, "Recolor Content", "Show articles light on dark.");
        addCheckBox(preferenceScreen, context, SETTING_READER_SINGLE_COLUMN, false, "Single Column", "Fit articles to the screen width.");
    }

    private static void addCheckBox(PreferenceScreen screen, Context context, String key, boolean defaultValue, String title, String summary) {
        CheckBoxPreference preference = new CheckBoxPreference(context);
        preference.setKey(key);
        preference.setDefaultValue(defaultValue);
        preference.setTitle(title);
        preference.setSummary(summary);
        screen.addPreference(preference);
    }

    public static Intent getIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getBaseUrl() + "/reader/m"));
    }
}
