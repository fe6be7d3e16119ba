/*
 * Stand-in for the v1 Facebook Android SDK's Facebook class (the SDK is not served by any
 * registry). Sign-in is plain: authorize() opens a session at once. Graph and REST calls are
 * answered from a small in-memory store that a test or the start launcher fills.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    /** The signed-in user's profile id, as comments made in the app carry it. */
    public static final long ME_ID = 1000;

    private static class Post {
        String postId;
        String actorId;
        long createdTime;
        String message;
        String permalink;
        int likeCount;
        boolean userLikes;
        List<String[]> comments = new ArrayList<String[]>(); // from id, text
    }

    private static final Map<String, JSONObject> profiles = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, Post> posts = new LinkedHashMap<String, Post>();

    private String accessToken;
    private long accessExpires;

    /** Store: adds a profile that posts and comments refer to by id. */
    public static synchronized void addProfile(String id, String name, String picSquare) throws JSONException {
        profiles.put(id, new JSONObject().put("id", id).put("name", name).put("pic_square", picSquare));
    }

    /** Store: adds a stream post; it starts with no likes and no comments. */
    public static synchronized void addPost(String postId, String actorId, long createdTimeSeconds, String message, String permalink) {
        Post post = new Post();
        post.postId = postId;
        post.actorId = actorId;
        post.createdTime = createdTimeSeconds;
        post.message = message;
        post.permalink = permalink;
        posts.put(postId, post);
    }

    /** Store: whether the signed-in user likes the post. */
    public static synchronized boolean isLikedByMe(String postId) {
        return posts.get(postId).userLikes;
    }

    /** Store: the texts of the post's comments, oldest first. */
    public static synchronized List<String> getCommentTexts(String postId) {
        List<String> texts = new ArrayList<String>();
        for (String[] comment : posts.get(postId).comments) {
            texts.add(comment[1]);
        }
        return texts;
    }

    public static synchronized void clearStore() {
        profiles.clear();
        posts.clear();
    }

    /**
     * Grants a session at once, ignoring the permissions and calling onComplete before returning,
     * where the SDK shows a login dialog and answers later.
     */
    public void authorize(Context context, String applicationId, String[] permissions, DialogListener listener) {
        setAccessToken("standin-" + applicationId);
        setAccessExpires(0);
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    /** Old REST API call, named by the "method" parameter. */
    public String request(Bundle parameters) throws IOException {
        // Only stream.get is answered, from the store; any other method, a missing one included,
        // gets an error_msg object instead of a REST call.
        String method = parameters.getString("method");
        synchronized (Facebook.class) {
            try {
                if ("stream.get".equals(method)) {
                    JSONArray list = new JSONArray();
                    for (Post post : posts.values()) {
                        JSONArray comments = new JSONArray();
                        for (String[] comment : post.comments) {
                            comments.put(new JSONObject().put("fromid", Long.parseLong(comment[0])).put("text", comment[1]));
                        }
                        list.put(new JSONObject().put("post_id", post.postId).put("actor_id", post.actorId)
                                .put("created_time", post.createdTime).put("message", post.message).put("permalink", post.permalink)
                                .put("likes", new JSONObject().put("count", post.likeCount).put("user_likes", post.userLikes))
                                .put("comments", new JSONObject().put("count", post.comments.size()).put("comment_list", comments)));
                    }
                    return new JSONObject().put("profiles", new JSONArray(profiles.values())).put("posts", list).toString();
                }
                return new JSONObject().put("error_msg", "Unknown method " + method).toString();
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /** Graph API call: "<post>/likes" (POST, DELETE), "<post>/comments" (POST), "<post>" (GET). */
    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        // The SDK sends the call with whatever token it holds; here a call without a valid session
        // gets this error without reaching the store.
        if (!isSessionValid()) {
            return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"No session\"}}";
        }
        synchronized (Facebook.class) {
            try {
                String[] parts = graphPath.split("/");
                Post post = posts.get(parts[0]);
                if (post == null) {
                    return "false";
                }
                if (parts.length == 1 && "GET".equals(httpMethod)) {
                    JSONArray comments = new JSONArray();
                    for (int i = 0; i < post.comments.size(); i++) {
                        String[] comment = post.comments.get(i);
                        JSONObject from = profiles.get(comment[0]);
                        comments.put(new JSONObject().put("id", post.postId + "_" + i).put("message", comment[1])
                                .put("from", new JSONObject().put("id", comment[0]).put("name", from != null ? from.getString("name") : "")));
                    }
                    return new JSONObject().put("id", post.postId).put("message", post.message)
                            .put("likes", new JSONObject().put("count", post.likeCount))
                            .put("comments", new JSONObject().put("count", post.comments.size()).put("data", comments)).toString();
                } else if (parts.length == 2 && "likes".equals(parts[1])) {
                    // Any method but POST removes the like, not only DELETE; a repeated like or
                    // unlike leaves the count as it is.
                    boolean like = "POST".equals(httpMethod);
                    if (post.userLikes != like) {
                        post.userLikes = like;
                        post.likeCount += like ? 1 : -1;
                    }
                    return "true";
                } else if (parts.length == 2 && "comments".equals(parts[1]) && "POST".equals(httpMethod)) {
                    // The comment is always credited to ME_ID, whatever the token, unlike the
                    // Graph API, which credits the token's user.
                    post.comments.add(new String[]{"" + ME_ID, parameters.getString("message")});
                    return new JSONObject().put("id", post.postId + "_" + (post.comments.size() - 1)).toString();
                }
                return "false";
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
    }
}
