package com.larvalabs.slidescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.android.Facebook;
import com.larvalabs.slidescreen.info.FacebookInfo;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.preference.TwitterAuthDialog;
import com.larvalabs.slidescreen.service.TwitterService;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.ui.Segment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import standin.server.TwitterServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class SocialTest {

    private Host host;
    private TwitterServer twitter;
    /**
     * Default preferences of the host's application; the Twitter token and secret written here are
     * what the next Twitter update is expected to use.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        twitter = new TwitterServer();
        twitter.start();
        twitter.configureTwitter4j();
        // Clearing the store keeps profiles and posts seeded by another test out of this one.
        Facebook.clearStore();
    }

    @After
    public void tearDown() {
        twitter.stop();
    }

    /**
     * Returns one line of the bottom segment's description; in these tests index 2 is the Twitter
     * group and index 3 the Facebook group, as the asserted prefixes show.
     */
    private String group(SlideScreen screen, int index) throws Exception {
        return Host.describe((Segment) Host.field(screen, "bottomSegment")).get(index);
    }

    @Test
    public void statusesBecomeTwitterItemsAndNoTokenAsksForLogin() throws Exception {
        SlideScreen screen = host.start(SlideScreen.class).get();
        // No token is saved yet, so the update yields only the settings-needed placeholder item
        // instead of statuses.
        SlideScreen.requestUpdate(host.app, TwitterInfo.class.getName(), false, null);
        host.pump();
        assertEquals("Twitter: " + ItemView.ID_SETTINGS_NEEDED + "_Twitter", group(screen, 2));

        twitter.addAccessToken("1-token", "1-secret");
        twitter.addStatus(false, 11, "ann", "Hello from the park", new Date(System.currentTimeMillis() - 60000));
        // The flag is true only for this status, which the test later reads back as a mention.
        twitter.addStatus(true, 12, "bob", "@me see you there", new Date(System.currentTimeMillis() - 120000));
        prefs.edit().putString(TwitterService.SETTING_TOKEN, "1-token").putString(TwitterService.SETTING_SECRET, "1-secret").commit();
        SlideScreen.requestUpdate(host.app, TwitterInfo.class.getName(), false, null);
        host.pump();
        // Status 11 is one minute old and 12 two minutes old, so the newer one, 11, is listed
        // first.
        assertEquals("Twitter: http://www.twitter.com/ann/status/11 http://www.twitter.com/bob/status/12", group(screen, 2));
        TwitterInfo mention = (TwitterInfo) host.service.getDatabase().getData("http://www.twitter.com/bob/status/12", TwitterInfo.class.getName());
        // Only the mention's title carries the arrow before the screen name; the plain status
        // keeps it off.
        assertEquals("\u2196bob", mention.title);
        assertEquals("@me see you there", mention.text);

        GroupView tweets = ((Segment) Host.field(screen, "bottomSegment")).getAllGroups().get(2);
        // Item 1 is the mention; tapping it starts an activity, whose intent is replayed into a
        // real ReaderActivity.
        host.tap(tweets.getItems().get(1));
        Intent open = shadowOf(screen).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
        host.pump();
        assertEquals("TWITTER", Host.field(reader, "readerMode").toString());
        // A mention's arrow is for the home screen only: the reader uses the plain screen name.
        assertEquals("@bob", mention.getMiniReaderTitle());
        // Reply seeds the screen name plus a trailing space for the user to type after; Retweet
        // prefixes "RT @bob " to the status text.
        shadowOf(reader).clickMenuItem(4); // @Reply
        assertEquals("@bob ", sharedText(reader));
        shadowOf(reader).clickMenuItem(3); // Retweet
        assertEquals("RT @bob @me see you there", sharedText(reader));
    }

    /**
     * Sharing goes through a chooser, so the text sits on the intent inside the chooser's
     * EXTRA_INTENT; getNextStartedActivity consumes one intent, so each call reads the next share.
     */
    private String sharedText(ReaderActivity reader) {
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theLoginDialogStoresTheOAuthTokenAndSecret() throws Exception {
        PreferencesActivity settings = host.openSettings(TwitterService.GROUP_KEY);
        ((Preference) Host.field(settings, "twitLoginPref")).performClick(settings.getPreferenceScreen());
        host.pump();
        TwitterAuthDialog dialog = (TwitterAuthDialog) ShadowDialog.getLatestDialog();
        WebView page = (WebView) Host.field(dialog, "webView");
        // The authorize page is fetched directly with redirects off, since the Robolectric WebView
        // only records loads; the Location header is the callback the page would have sent the
        // WebView to.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        String callback = authorize.getHeaderField("Location");
        assertTrue(callback.startsWith(TwitterAuthDialog.CALLBACK_URL));
        // Hands the callback to the dialog's client as if the page had redirected there.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
        host.pump();

        String token = prefs.getString(TwitterService.SETTING_TOKEN, null);
        assertTrue(token.startsWith("1-access"));
        assertEquals("secret-" + token, prefs.getString(TwitterService.SETTING_SECRET, null));
    }

    @Test
    public void facebookPostsBecomeItemsAndALikeAndACommentReachTheStandIn() throws Exception {
        // addPost takes seconds, so the post is 600 s, ten minutes, old.
        long now = System.currentTimeMillis() / 1000;
        Facebook.addProfile("1", "Ann Lee", null);
        Facebook.addPost("1_100", "1", now - 600, "Lunch anyone?", "http://facebook.example/1_100");
        SlideScreen screen = host.start(SlideScreen.class).get();
        ActivityController<PreferencesActivity> closed = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(host.app, PreferencesActivity.class).putExtra(PreferencesActivity.SETTING_GROUP_KEY, "facebook_group")).setup();
        host.pump();
        // Robolectric normally reports a disconnect on unbind; turning that off matches a device,
        // where the first, destroyed settings screen gets no disconnect call.
        shadowOf(host.app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a phone
        closed.pause().stop().destroy();
        PreferencesActivity settings = host.openSettings("facebook_group");
        ((Preference) Host.field(settings, "fbLoginPref")).performClick(settings.getPreferenceScreen());
        host.pump();
        // The second settings screen logs in and the update fills the Facebook group, while the
        // destroyed first screen's preference must stay at "Login".
        assertEquals("Facebook: 1_100", group(screen, 3));
        assertEquals("Logout", ((Preference) Host.field(settings, "fbLoginPref")).getTitle());
        assertEquals("Login", ((Preference) Host.field(closed.get(), "fbLoginPref")).getTitle());

        GroupView facebook = ((Segment) Host.field(screen, "bottomSegment")).getAllGroups().get(3);
        host.tap(facebook.getItems().get(0));
        Intent open = shadowOf(screen).getNextStartedActivity();
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
        host.pump();
        shadowOf(reader).clickMenuItem(11); // Like
        host.pump();
        assertTrue(Facebook.isLikedByMe("1_100"));

        shadowOf(reader).clickMenuItem(13); // Post Comment
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Host.field(reader, "commentEditText")).setText("Count me in");
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(Arrays.asList("Count me in"), Facebook.getCommentTexts("1_100"));

        // The page closes its script tag, and a comment count that is already shown keeps the comments visible.
        FacebookInfo post = (FacebookInfo) Host.field(reader, "data");
        assertTrue(post.html.contains("facebook.js\"></script>"));
        post.commentsCount = 1;
        WebView web = (WebView) Host.field(reader, "webview");
        // Replaying onPageFinished with a count of 1 checks the script the reader loads after the
        // page: it must not hide the comments.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        host.pump();
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("setHidden('comments')"));
    }
}
