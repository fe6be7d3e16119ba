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
import java.util.LinkedHashMap;
import java.util.Map;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private static final Map<String, JSONObject> profiles = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, JSONObject> posts = new LinkedHashMap<String, JSONObject>();
    private static int nextCommentId = 1;

    private String accessToken;
    private long accessExpires;

    /** Store: adds a profile that posts and comments refer to by id. */
    public static synchronized void addProfile(String id, String name, String picSquare) throws JSONException {
        profiles.put(id, new JSONObject().put("id", id).put("name", name).put("pic_square", picSquare));
    }

    /** Store: adds a stream post; its likes and comments start empty. */
    public static synchronized void addPost(String postId, String actorId, long createdTimeSeconds, String message) throws JSONException {
        JSONObject post = new JSONObject().put("post_id", postId).put("actor_id", actorId)
                .put("created_time", createdTimeSeconds).put("message", message)
                .put("likes", new JSONObject().put("count", 0).put("user_likes", false))
                .put("comments", new JSONObject().put("count", 0).put("data", new JSONArray()));
        posts.put(postId, post);
    }

    /** Store: the post as it stands now, or null. */
    public static synchronized JSONObject getPost(String postId) {
        return posts.get(postId);
    }

    public static synchronized void clearStore() {
        profiles.clear();
        posts.clear();
    }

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
        String method = parameters.getString("method");
        synchronized (Facebook.class) {
            try {
                if ("stream.get".equals(method)) {
                    JSONObject result = new JSONObject();
                    result.put("profiles", new JSONArray(profiles.values()));
                    result.put("posts", new JSONArray(posts.values()));
                    return result.toString();
                } else if ("auth.expireSession".equals(method)) {
                    accessToken = null;
                    return "true";
                }
                return new JSONObject().put("error_msg", "Unknown method " + method).toString();
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /** Graph API call: "<post>/likes" (POST, DELETE), "<post>/comments" (POST), "<object>" (GET). */
    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        if (!isSessionValid()) {
            return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"No session\"}}";
        }
        synchronized (Facebook.class) {
            try {
                String[] parts = graphPath.split("/");
                JSONObject post = posts.get(parts[0]);
                if (post == null) {
                    return "false";
                }
                if (parts.length == 1 && "GET".equals(httpMethod)) {
                    return post.toString();
                } else if (parts.length == 2 && "likes".equals(parts[1])) {
                    JSONObject likes = post.getJSONObject("likes");
                    boolean like = "POST".equals(httpMethod);
                    if (likes.getBoolean("user_likes") != like) {
                        likes.put("user_likes", like).put("count", likes.getInt("count") + (like ? 1 : -1));
                    }
                    return "true";
                } else if (parts.length == 2 && "comments".equals(parts[1]) && "POST".equals(httpMethod)) {
                    String id = parts[0] + "_c" + nextCommentId++;
                    JSONObject comments = post.getJSONObject("comments");
                    comments.getJSONArray("data").put(new JSONObject().put("id", id)
                            .put("message", parameters.getString("message"))
                            .put("from", new JSONObject().put("id", "me").put("name", "Me")));
                    comments.put("count", comments.getInt("count") + 1);
                    return new JSONObject().put("id", id).toString();
                }
                return "false";
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }
    }
}
