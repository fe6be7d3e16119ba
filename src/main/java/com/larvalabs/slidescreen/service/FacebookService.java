/*
 * Fetches the Facebook stream of the stored session through the stream.get method, turns each post
 * into a FacebookInfo item for the base data service, and sends queued likes and comments back.
 * updateItems restores the saved session, and without a valid one it adds a single log-in prompt
 * item and stops. Otherwise it fires an asynchronous request and blocks on a latch until the
 * listener has indexed profiles, parsed posts and added their items, or until sixty seconds pass.
 * processPendingUpdate and getLatestCommentsHTML each restore their own session and call the graph
 * helpers in FacebookUtils.
 */
package com.larvalabs.slidescreen.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.FacebookInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.util.FacebookPost;
import com.larvalabs.slidescreen.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookService extends DataService<FacebookInfo> {

    public static final String kApiKey = "YOUR_API_KEY";
    public static final String kApiSecret = "YOUR_API_SECRET";

    public static final String GROUP_NAME = "Facebook";
    public static final String GROUP_KEY = GROUP_NAME.toLowerCase() + "_group";

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String[] PERMISSIONS = new String[] {"publish_stream", "read_stream", "offline_access"};

    // Mon May 31 21:32:21 +0000 2010
    public static SimpleDateFormat tweetDateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.US);

    public FacebookService(Database database, Context context, DataService.UpdateFrequency updateFrequencyMillis) {
        super(database, true, FacebookInfo.class, context, updateFrequencyMillis, false, 500, GROUP_NAME);
    }

    @Override public void updateItems() {
        Util.debug(Constants.TAG_SERVICE, "******* Facebook Update");

        Facebook mFacebook = new Facebook();
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
        // Session state comes only from what SessionStore saved for this context; no login is
        // attempted here, so an invalid session ends the update.
        SessionStore.restore(mFacebook, this.getContext());
        if (!mFacebook.isSessionValid()) {
            Util.debug(Constants.TAG_SERVICE, "Facebook couldn't resume session");
            // Do not have session, so clear out any old values and put up a notice to log in.
            Date nowDate = new Date();
            // The key carries the settings-needed prefix, and the same string is passed as both id
            // and link. This marks the item as a request to log in rather than a real post.
            String key = ItemView.ID_SETTINGS_NEEDED + "_" + GROUP_NAME;
            FacebookInfo dummy = new FacebookInfo(key, nowDate.getTime(), null,
                    "** Please Log In **", nowDate,
                    "Press here to log into Facebook", null, null, null, key, false, 0, 0);
            // Returning right after adding the prompt means no request is made until a later
            // update finds a valid session.
            addItem(dummy);
            return;
        } else {
            Util.debug(Constants.TAG_SERVICE, "Facebook service found session, can perform update.");
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        // A count of one: onComplete's finally clause releases it, so updateItems returns only
        // after the posts loop ends or the wait below gives up.
        final CountDownLatch doneSignal = new CountDownLatch(1);

        Bundle param = new Bundle();
        // The method parameter selects the call; the reply carries a profiles array and a posts
        // array that refer to each other by id.
        param.putString("method", "stream.get");
        AsyncFacebookRunner async = new AsyncFacebookRunner(mFacebook);
        // The listener runs on a thread started by the runner, so items are added from there while
        // this thread waits on the latch.
        async.request(param, new AsyncFacebookRunner.RequestListener() {
            public void onComplete(String response) {
                try {
                    Util.debug("Got Facebook response: " + response);
                    JSONObject responseObj = new JSONObject(response);
                    boolean showedKeys = false;
                    try {
                        // Profiles are indexed first because posts and comments name people only
                        // by id; both maps are keyed by the id string, and a profile without
                        // pic_square gets no picture entry.
                        JSONArray profiles = responseObj.getJSONArray("profiles");
                        Map<String, String> profileNamesMap = new HashMap<String, String>();
                        Map<String, String> profilePicsMap = new HashMap<String, String>();
                        for (int i = 0, profileLength = profiles.length(); i < profileLength; i++) {
                            JSONObject profile = profiles.getJSONObject(i);
                            profileNamesMap.put(profile.getString("id"), profile.getString("name"));
                            if (profile.has("pic_square")) {
                                profilePicsMap.put(profile.getString("id"), profile.getString("pic_square"));
                            }
                        }

                        JSONArray postActions = responseObj.getJSONArray("posts");
                        String actorName;
                        long createdTimeLong;
                        String message;
                        String permalink;
                        for (int i = 0, length1 = postActions.length(); i < length1; i++) {
                            JSONObject post = postActions.getJSONObject(i);
                            // An actor id missing from profiles gives a null name and picture
                            // rather than an error.
                            actorName = profileNamesMap.get(post.getString("actor_id"));
                            String userPic = profilePicsMap.get(post.getString("actor_id"));
                            // created_time is in seconds; multiplying by 1000L in long arithmetic
                            // gives milliseconds, e.g. 1000 becomes 1000000, used for both the
                            // numeric time and the Date passed to FacebookInfo.
                            createdTimeLong = post.getLong("created_time") * 1000L;
                            // A post lacking message, permalink or post_id throws JSONException,
                            // which leaves the loop, so later posts in the same response are not
                            // added.
                            message = post.getString("message");
                            permalink = post.getString("permalink");
                            int likesCount = 0;
                            boolean thisUserLikes = false;
                            int commentCount = 0;
                            Log.d(Constants.TAG_SERVICE, "Post by "+actorName+": "+message+", "+ permalink);
                            FacebookPost fp = new FacebookPost(actorName, message, permalink);

                            // Key names are logged for the first post only, since showedKeys is
                            // set after each post is added.
                            if (!showedKeys) {
                                Iterator iterator = post.keys();
                                while (iterator.hasNext()) {
                                    Object key = iterator.next();
                                    Log.d(Constants.TAG_SERVICE, "-Key: '"+key+"'");
                                }
                            }
                            // Without a likes object, likesCount and thisUserLikes keep their 0
                            // and false defaults; optInt and optBoolean also give 0 and false for
                            // missing fields.
                            if (post.has("likes")) {
                                JSONObject likes = post.optJSONObject("likes");
                                Util.debug("Likes object:\n" + likes.toString(2));
                                likesCount = likes.optInt("count");
                                thisUserLikes = likes.optBoolean("user_likes");
                                if (thisUserLikes) {
                                    Util.debug("************ User liked this post");
                                }
                                fp.setLikes(likesCount);
                            }
                            if (post.has("comments")) {
                                JSONObject comments = post.optJSONObject("comments");
                                if (!showedKeys) {
                                    Iterator iterator = comments.keys();
                                    while (iterator.hasNext()) {
                                        Object key = iterator.next();
                                        Log.d(Constants.TAG_SERVICE, "-CKey: '"+key+"'");
                                    }
                                }
                                // The count is read with getInt, so a comments object without
                                // count throws and ends the loop like the other required fields.
                                commentCount = comments.getInt("count");
                                fp.setCommentsCount(commentCount);
                                // optJSONArray gives null when comment_list is absent, so both a
                                // missing and an empty list fall through to the log below.
                                JSONArray commentList = comments.optJSONArray("comment_list");
                                if (commentList != null && commentList.length() > 0) {
                                    for (int j = 0; j < commentList.length(); j++) {
                                        JSONObject comment = commentList.getJSONObject(j);
                                        // fromid is read as a number and turned into a string so
                                        // it matches the string ids the profile maps were built
                                        // with; an unknown commenter gives a null name and
                                        // picture.
                                        String commentFrom = profileNamesMap.get(""+comment.getLong("fromid"));
                                        String commentText = comment.getString("text");
                                        String commentUserPic = profilePicsMap.get(""+comment.getLong("fromid"));
                                        Log.d(Constants.TAG_SERVICE, "Comment by "+commentFrom+": "+commentText+" with pic: "+commentUserPic);
                                        fp.addComment(commentFrom, commentText, commentUserPic);
                                    }
                                } else {
                                    // No or empty comment list.
                                    Log.d(Constants.TAG_SERVICE, "-- Null or empty comments.");
                                }
                            } else {
                                // No comments.
                                Log.d(Constants.TAG_SERVICE, "-- No comments.");
                            }

                            // A plain status has no "attachment"; it is then null and skipped.
                            JSONObject attachment = post.optJSONObject("attachment");

                            // Every media src is collected here, photos or not, for the permalink
                            // fallback after the attachment is processed.
                            ArrayList<String> attachmentLinks = new ArrayList<String>();

                            if (attachment != null) {
                                // Attachment errors are caught per post, so a malformed attachment
                                // keeps whatever message and photos were set before the failure,
                                // and the post is still added.
                                try {
                                    String attachmentTitle = null;
                                    String attachmentHref = null;
                                    String attachmentDescription = null;
                                    if (attachment.has("href")) {
                                        attachmentHref = attachment.getString("href");
                                    }
                                    // Only a named attachment changes the message: with message
                                    // "Hi" and name "Article" it becomes "Hi (Article)", and an
                                    // empty message becomes "Article: " plus the description,
                                    // taken from description first, then caption.
                                    if (attachment.has("name")) {
                                        attachmentTitle = attachment.getString("name");
                                        if (attachment.has("description")) {
                                            attachmentDescription = attachment.getString("description");
                                        } else if (attachment.has("caption")) {
                                            attachmentDescription = attachment.getString("caption");
                                        }
                                        if (message == null || message.trim().length() == 0) {
                                            message = attachmentTitle + ": " + attachmentDescription;
                                        } else {
                                            message = message + " (" + attachmentTitle + ")";
                                        }
                                    }

                                    // Set when any image or photo media is added; it decides below
                                    // whether the attachment href becomes a link instead.
                                    boolean hasMedia = false;

                                    if (attachment.has("media")) {
                                        JSONArray medias = attachment.optJSONArray("media");
                                        if (medias != null && medias.length() > 0) {
                                            StringBuilder mediaBuffer = new StringBuilder();
                                            for (int j = 0, length = medias.length(); j < length; j++) {
                                                JSONObject media = medias.getJSONObject(j);
                                                String mediaType = media.getString("type");
                                                // Capitalize the first letter of the media type.
                                                mediaType = Util.toProperCase(mediaType);

                                                mediaBuffer.append("[").append(mediaType).append("]");

                                                String mediaHref = media.optString("href");
                                                // optString with a null fallback lets a missing src
                                                // be detected, while the href uses the plain
                                                // optString default.
                                                String mediaSrc = media.optString("src", null);
                                                if (mediaSrc != null) {
                                                    Log.d(Constants.TAG_SERVICE, "Media URL: " + mediaSrc + " type: " + mediaType);
                                                    attachmentLinks.add(mediaSrc);
                                                }
                                                String mediaAltText = null;
                                                if (media.has("alt")) {
                                                    mediaAltText = media.getString("alt");
                                                }
                                                if (mediaAltText != null && mediaAltText.trim().length() > 0) {
                                                    mediaBuffer.append(" ").append(mediaAltText).append(", ");
                                                } else {
                                                    mediaBuffer.append(", ");
                                                }
                                                // The match ignores case, so proper-casing above
                                                // does not change which media count as photos.
                                                if (mediaType.equalsIgnoreCase("image") || mediaType.equalsIgnoreCase("photo")) {
                                                    hasMedia = true;
                                                    Log.d(Constants.TAG_SERVICE, "Adding photo: " + mediaSrc + " alt: " + mediaAltText);
                                                    fp.addPhoto(mediaSrc, mediaAltText, mediaHref);
                                                }
                                            }
                                            String mediaDescription = mediaBuffer.toString();
                                            // Each entry ends with ", ", so dropping the last two
                                            // characters removes only the final separator: an
                                            // entry with alt "Beach" followed by one without gives
                                            // "[A] Beach, [B], ", trimmed to "[A] Beach, [B]"; the
                                            // length check above keeps the buffer non-empty.
                                            mediaDescription = mediaDescription.substring(0, mediaDescription.length() - 2);
                                            // Media text goes after any attachment title, e.g. "Hi
                                            // (Article)" becomes "Hi (Article) [A] Beach".
                                            if (message == null || message.trim().length() == 0) {
                                                message = mediaDescription;
                                            } else {
                                                message = message + " " + mediaDescription;
                                            }
                                        }
                                    }
                                    // A link is added only when no photo was, so fp holds either
                                    // photos or the attachment link, not both.
                                    if (!hasMedia && attachmentHref != null) {
                                        fp.addLink(attachmentHref, attachmentTitle, attachmentDescription);
                                    }
                                } catch (Exception e) {
                                    Log.e(Constants.TAG_BASE, e.getMessage(), e);
                                }
                            }

                            String id = post.getString("post_id");

                            // If there was no link set, but there are attachment links, use the first one as the link.
                            if (TextUtils.isEmpty(permalink) && attachmentLinks.size() > 0) {
                                Util.debug(Constants.TAG_SERVICE, "Facebook service had no permalink, using first attachment URL.");
                                permalink = attachmentLinks.get(0);
                                fp.setPermalink(permalink);
                            }

                            // fp.toHtml() renders everything gathered in fp, while message stays
                            // the plain text built above.
                            FacebookInfo info = new FacebookInfo(id, createdTimeLong, null, actorName,
                                    new Date(createdTimeLong), message, userPic, permalink, fp.toHtml(), id, thisUserLikes, likesCount, commentCount);

                            addItem(info);

                            showedKeys = true;
                        }
                    } catch (org.json.JSONException e) {
                        Util.debug("JSON Exception: " + e);
                        Log.e(Constants.TAG_SERVICE, e.getMessage(), e);
                    } finally {
                        // Releasing the latch in finally means a parse failure inside the posts
                        // loop still lets updateItems return promptly, keeping the posts already
                        // added.
                        doneSignal.countDown();
                    }

                } catch (JSONException e) {
                    Log.e(Constants.TAG_BASE, e.getMessage(), e);
                }
            }

            // On these errors the latch is not released, so updateItems waits out the sixty-second
            // limit and throws its timeout exception.
            public void onIOException(IOException e) {
            }

            public void onFileNotFoundException(FileNotFoundException e) {
            }

            public void onMalformedURLException(MalformedURLException e) {
            }

            public void onFacebookError(FacebookError e) {
            }
        });


        try {
            Util.debug(Constants.TAG_SERVICE, "Facebook service waiting for results to be done processing.");
            // await returns false only if sixty seconds pass before countDown; the
            // RuntimeException then leaves updateItems.
            boolean finishedOK = doneSignal.await(60, TimeUnit.SECONDS);
            if (!finishedOK) throw new RuntimeException("Timeout loading data from Facebook, not updating group.");
        } catch (InterruptedException e) {
            // Interruption is only logged, so updateItems returns normally without the wait
            // finishing.
            Log.e(Constants.TAG_BASE, e.getMessage(), e);
        }



    }

    /**
     * Works through the queued changes in order and returns true only when every like and every
     * non-empty comment succeeded. Once allDone is false, the && skips the like call for each
     * later update and keeps it false, but comments are still posted. A posted comment is cleared
     * from its update so it is not sent again, while a failed one stays. An IOException fails that
     * update and the loop moves on.
     */
    @Override public boolean processPendingUpdate(List<FacebookInfo> pendingUpdates) throws Exception {
        boolean allDone = true;
        Facebook mFacebook = new Facebook();
        SessionStore.restore(mFacebook, this.getContext());

        for (FacebookInfo pendingUpdate : pendingUpdates) {
            try {
                if (allDone && FacebookUtils.like(mFacebook, pendingUpdate.postId, pendingUpdate.liked)) {
                    allDone = true;
                } else {
                    allDone = false;
                }
                if (pendingUpdate.pendingComment != null && !pendingUpdate.pendingComment.equals("")) {
                    boolean commentPostResult = FacebookUtils.postComment(mFacebook, pendingUpdate.postId, pendingUpdate.pendingComment);
                    if (commentPostResult) {
                        Util.debug(Constants.TAG_SERVICE, "Facebook comment posted successfully to id "+pendingUpdate.postId);
                        pendingUpdate.pendingComment = null;
                    }
                    if (!allDone || !commentPostResult) {
                        allDone = false;
                    }
                }
            } catch (IOException e) {
                Log.e(Constants.TAG_SERVICE, e.getMessage(), e);
                allDone = false;
            }
        }
        return allDone;
    }

    @Override public String getPreferencesGroupName() {
        return GROUP_NAME;
    }

    @Override public String getPreferencesGroupKey() {
        return GROUP_KEY;
    }

    /**
     * Returns the native app's login activity first and the mobile site second; which one is
     * started is left to the caller.
     */
    public static Intent[] getIntents() {
        Intent nativeApp = new Intent(Intent.ACTION_MAIN);
        nativeApp.setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.LoginActivity"));

        Intent webView = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.facebook.com"));

        return new Intent[] { nativeApp, webView };
    }

    public static Intent getLongPressIntent() {
        Intent nativeApp = new Intent(Intent.ACTION_MAIN);
        nativeApp.setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.LoginActivity"));

        return nativeApp;
    }

    /**
     * Filled by FacebookPost.generateCommentHTMLFromJSON from an object's graph JSON.
     */
    public static class FacebookCommentsResult {
        public int commentCount;
        public String html;
    }
    /**
     * Restores the session, fetches the object's graph JSON and hands it to FacebookPost to build
     * the comment HTML; a reply that is not a JSON object is logged and gives null, while request
     * IOExceptions reach the caller.
     */
    public static FacebookCommentsResult getLatestCommentsHTML(Context context, String objectId) throws IOException {
        Facebook mFacebook = new Facebook();
        SessionStore.restore(mFacebook, context);
        String jsonRep = FacebookUtils.getJSONForObjectId(mFacebook, objectId);
        try {
            JSONObject jsonObject = new JSONObject(jsonRep);

            return FacebookPost.generateCommentHTMLFromJSON(jsonObject);

        } catch (JSONException e) {
            Log.e(Constants.TAG_BASE, e.getMessage(), e);
        }
        return null;
    }

}
