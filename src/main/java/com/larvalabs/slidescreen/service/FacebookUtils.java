/*
 * Wraps three graph requests on a given session object: setting or removing a like, posting a
 * comment and fetching an object's JSON. Each builds a Bundle, calls Facebook.request with a path
 * of the form id or id/edge and an HTTP method, and lets IOException reach the caller.
 */
package com.larvalabs.slidescreen.service;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.util.Util;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils for interacting with the Facebook graph.
 */
public class FacebookUtils {
    public static final String TRUE = "true";


    /**
     * POST adds the like and DELETE removes it; success is only the exact reply "true", and any
     * other reply counts as failure.
     */
    public static boolean like(Facebook mFacebook, String post_id, boolean doLike) throws IOException {
        Bundle parameters = new Bundle();
        String method = "POST";
        if (!doLike) {
            Util.debug("Removing like from Facebook.");
            method = "DELETE";
        }
        String response = mFacebook.request(post_id + "/likes", parameters, method);
        if (TRUE.equals(response)) {
            Util.debug("Facebook reports success in like operation.");
            return true;
        } else {
            Util.debug("Recevied Facebook failure response to like request: " + response);
            return false;
        }
    }

    public static boolean postComment(Facebook mFacebook, String post_id, String comment) throws IOException {
        Bundle parameters = new Bundle();
        parameters.putString("message", comment);
        String response = mFacebook.request(post_id + "/comments", parameters, "POST");
        Util.debug("Recevied Facebook comment post response: " + response);
        // Success means the reply parses as a JSON object with an id field; a parse error or a
        // missing id is a failure.
        try {
            JSONObject responseObj = new JSONObject(response);
            Util.debug("Comment id: "+responseObj.getString("id"));
            return true;
        } catch (JSONException e) {
            Log.e(Constants.TAG_BASE, "JSON error in facebook post comment response, treating as a failure.");
            return false;
        }
    }

    /**
     * The raw reply is returned unparsed, so an error body comes back like any other.
     */
    public static String getJSONForObjectId(Facebook mFacebook, String object_id) throws IOException {
        Bundle parameters = new Bundle();
        String response = mFacebook.request(object_id, parameters, "GET");
        return response;
    }
}
