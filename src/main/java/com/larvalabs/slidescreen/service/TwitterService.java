/*
 * Loads tweets for the saved Twitter login into TwitterInfo items. updateItems reads the OAuth
 * token and secret from default preferences. Without both, it adds a single placeholder item
 * prompting login. Otherwise it builds a twitter4j client and loads the home timeline and
 * mentions, as enabled by two checkboxes. Each status becomes an item keyed by its web URL, and a
 * failure while fetching is rethrown as a RuntimeException so the update stops. The class also
 * provides the group's preference entries and the intents used to open a Twitter client.
 */
package com.larvalabs.slidescreen.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.AccessToken;

public class TwitterService extends DataService<TwitterInfo> {
    public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    public static final String SETTING_TWITTER_WEB_PREVIEW_ENABLED = "twitterWebPreviewEnabled";

    private static final int NUM_TO_LOAD = 200;
    public static final String GROUP_NAME = "Twitter";
    public static final String GROUP_KEY = "twitter_group";
    /**
     * The token and secret keys are built from the TwitterInfo class name and read directly, not
     * through getPreferenceKey like the timeline and mentions toggles.
     */
    public static final String SETTING_TOKEN = TwitterInfo.class.getName() + "_twitter_token";
    public static final String SETTING_SECRET = TwitterInfo.class.getName() + "_twitter_secret";
    public static final String SETTING_TIMELINE = "twitterTimeline";
    public static final String SETTING_MENTIONS = "twitterMentions";
    /**
     * Uses Locale.US so the English day and month names in tweet dates parse on any device locale.
     */
    public static SimpleDateFormat tweetDateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.US);

	public TwitterService(Database database, Context context, DataService.UpdateFrequency updateFrequencyMillis) {
		super(database, true, TwitterInfo.class, context, updateFrequencyMillis, false, 500, GROUP_NAME);
	}

	@Override
    public void updateItems() {
		Util.debug(Constants.TAG_SERVICE,"******* Twitter Update");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		String token = preferences.getString(SETTING_TOKEN, null);
		String secret = preferences.getString(SETTING_SECRET, null);
        // Both values are needed to build the AccessToken; if either is missing, the else branch
        // adds the login placeholder instead.
        if (token != null && secret != null) {
            Twitter twitter = null;
            try {
                AccessToken accessToken = new AccessToken(token, secret);
                ConfigurationBuilder cb = new ConfigurationBuilder();
                cb.setDebugEnabled(false);
                // A null client is treated as a bad login. A placeholder with the same settings id
                // as the no-login case is added, and both fetches are skipped.
                twitter = new TwitterFactory(cb.build()).getOAuthAuthorizedInstance(CONSUMER_KEY, CONSUMER_SECRET, accessToken);
                if (twitter == null) {
                    Util.debug(Constants.TAG_SERVICE,"Twitter group login failed with current info, adding settings entry.");
                    Date date = new Date();
                    addItem(new TwitterInfo(TwitterInfo.NEED_SETTINGS_ID + "_" + GROUP_NAME, date.getTime(), null, "** Login Incorrect **", date, "Press here to update login info", null));
                    return;
                }
            } catch (Exception e) {
                Log.e(Constants.TAG_SERVICE,"Had an exception when checking twitter creds, don't update group.", e);
                throw new RuntimeException("Had an exception when checking twitter creds, don't update group.");
            }
            // The default of true matches the checkbox default, so the timeline loads until the
            // user unchecks it.
            if (preferences.getBoolean(getPreferenceKey(SETTING_TIMELINE), true)) {
                try {
                    ResponseList statuses = twitter.getHomeTimeline();
                    addItemsFromResponseList(statuses, "");
                } catch (Exception e) {
                    Log.e(Constants.TAG_SERVICE,"Twitter service had an error, don't update service.", e);
                    throw new RuntimeException("Twitter service had an error, don't update service.");
                }
            }
            if (preferences.getBoolean(getPreferenceKey(SETTING_MENTIONS), true)) {
                try {
                    ResponseList statuses = twitter.getMentions();
                    // Mentions pass a one-character prefix, so mention items show a marker before
                    // the screen name; timeline entries get an empty prefix.
                    addItemsFromResponseList(statuses, "\u2196");
                } catch (Exception e) {
                    Log.e(Constants.TAG_SERVICE,"Twitter service had an error, don't update service.", e);
                    throw new RuntimeException("Twitter service had an error, don't update service.");
                }
            }
        } else {
			// Creating the placeholder is wrapped like the fetches, so any failure here also
			// aborts the update with a RuntimeException.
			try {
                Util.debug(Constants.TAG_SERVICE,"Twitter group needs login info, adding settings entry.");
				Date date = new Date();
				addItem(new TwitterInfo(TwitterInfo.NEED_SETTINGS_ID + "_" + GROUP_NAME, date.getTime(), null, "** Need Login Info **", date, "Press here to log into twitter", null));
			} catch (Exception e) {
				Log.e(Constants.TAG_SERVICE,"Had an exception when checking twitter creds, don't update group.", e);
				throw new RuntimeException("Had an exception when checking twitter creds, don't update group.");
			}
		}
	}
    /**
     * Adds one item per status in list order, with the status web URL as the first TwitterInfo
     * field. Returns the id of the last status in the list, or -1 for an empty list.
     */
    private long addItemsFromResponseList(ResponseList statuses, String prefix) {
        long newestId = -1;
        for (int i = 0; i < statuses.size(); i++) {
            twitter4j.Status status = (twitter4j.Status) statuses.get(i);
            String userScreenName = status.getUser().getScreenName();
            String profileImageUrl = status.getUser().getProfileImageURL().toString();
            long statusId = status.getId();
            Date createdAt = status.getCreatedAt();
            String text = status.getText();
            String url = "http://www.twitter.com/" + userScreenName + "/status/" + statusId;
            addItem(new TwitterInfo(url, createdAt.getTime(), null, prefix + userScreenName, createdAt, text, profileImageUrl));
            newestId = statusId;
        }
        return newestId;
    }

    private long addItemsFromArray(JSONArray array, String prefix) throws JSONException, ParseException {
        String newestId = "-1";
        for (int i = 0; i < array.length(); i++) {
            JSONObject tweetObject = array.getJSONObject(i);
            JSONObject userObject = tweetObject.getJSONObject("user");
            String statusId = tweetObject.getString("id");
            newestId = statusId;
            Date createdAt = tweetDateFormat.parse(tweetObject.getString("created_at"));
            String userScreenName = userObject.getString("screen_name");
            String text = tweetObject.getString("text");
            String profileImageUrl = userObject.getString("profile_image_url");
            String url = "http://www.twitter.com/" + userScreenName + "/status/" + statusId;
            addItem(new TwitterInfo(url, createdAt.getTime(), null, prefix + userScreenName, createdAt, text, profileImageUrl));
        }
        return Long.parseLong(newestId);
    }

    public String getPreferencesGroupName() {
		return GROUP_NAME;
	}

	public String getPreferencesGroupKey() {
		return GROUP_KEY;
	}

    /** Launch intents for the supported Twitter clients, with the mobile site as the last entry.
     */
    public static Intent[] getIntents() {
        Intent intentTwidroidPro = new Intent(Intent.ACTION_MAIN);
        intentTwidroidPro.setComponent(new ComponentName("com.twidroidpro", "com.twidroidpro.TwidroidClient"));
        Intent intentTwidroid = new Intent(Intent.ACTION_MAIN);
        intentTwidroid.setComponent(new ComponentName("com.twidroid", "com.twidroid.TwidroidClient"));
        Intent intentAndroidClient = new Intent(Intent.ACTION_MAIN);
        intentAndroidClient.setComponent(new ComponentName("com.twitter.android", "com.twitter.android.HomeActivity"));
        // Only the last entry is a plain VIEW intent for the mobile site; the others name explicit
        // client app components with ACTION_MAIN.
        return new Intent[] {intentTwidroidPro, intentTwidroid, intentAndroidClient, new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.twitter.com"))};
    }

    public static Intent getLongPressIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://send"));
    }

    /**
     * Adds three checkboxes. The two fetch toggles use prefixed keys, and the web preview toggle
     * uses its bare key, which isWebPreviewEnabled reads.
     */
    public void addCustomPreferences(PreferenceScreen preferenceScreen, PreferenceManager preferenceManager, Context context) {
        CheckBoxPreference togglePref = new CheckBoxPreference(getContext());
        togglePref.setKey(getPreferenceKey(SETTING_TIMELINE));
        togglePref.setDefaultValue(true);
        togglePref.setTitle("Include Timeline");
        togglePref.setSummary("Load tweets from your timeline.");
        preferenceScreen.addPreference(togglePref);

        CheckBoxPreference togglePref2 = new CheckBoxPreference(getContext());
        togglePref2.setKey(getPreferenceKey(SETTING_MENTIONS));
        togglePref2.setDefaultValue(true);
        togglePref2.setTitle("Include Mentions");
        togglePref2.setSummary("Load tweets that mention you.");
        preferenceScreen.addPreference(togglePref2);

        CheckBoxPreference previewPref = new CheckBoxPreference(getContext());
        previewPref.setKey(SETTING_TWITTER_WEB_PREVIEW_ENABLED);
        // The default comes from Util.hasAPILevel(7), the same default isWebPreviewEnabled uses,
        // so an unset preference reads the same in both places.
        previewPref.setDefaultValue(Util.hasAPILevel(7));
        previewPref.setTitle("Show Web Previews");
        previewPref.setSummary("Show previews of links. (Unstable until OS 2.2)");
        preferenceScreen.addPreference(previewPref);
    }


    /**
     * Reads the unprefixed key written by the preview checkbox, falling back to the same API-level
     * default when it was never set.
     */
    public static boolean isWebPreviewEnabled(SharedPreferences settings) {
        return settings.getBoolean(SETTING_TWITTER_WEB_PREVIEW_ENABLED, Util.hasAPILevel(7));
    }
}
