/*
 * Stand-in for the Twitter API that twitter4j calls (its system properties twitter4j.restBaseURL
 * and twitter4j.oauth.* point it here): OAuth's request token, authorize and access token steps
 * (sign-in is plain: authorize approves at once), the home timeline and mentions of the user
 * whose access token signs the request, from the statuses it holds, and profile pictures.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TwitterServer extends StandInServer {

    private final Map<String, String> callbacks = new HashMap<String, String>();
    private final Map<String, String> verifiers = new HashMap<String, String>();
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final List<JSONObject> home = new ArrayList<JSONObject>();
    private final List<JSONObject> mentions = new ArrayList<JSONObject>();
    private int next = 1;

    /** Sets the twitter4j properties that point it at this server. */
    public void configureTwitter4j() {
        System.setProperty("twitter4j.restBaseURL", getAddress() + "/1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", getAddress() + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", getAddress() + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", getAddress() + "/oauth/access_token");
    }

    /** Registers an access token and secret that the app may already hold. */
    public synchronized TwitterServer addAccessToken(String token, String secret) {
        accessTokens.put(token, secret);
        return this;
    }

    public synchronized TwitterServer addStatus(boolean mention, long id, String screenName, String text, Date createdAt) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject user = new JSONObject().put("id", screenName.hashCode() & 0x7fffffff).put("name", screenName)
                .put("screen_name", screenName).put("profile_image_url", getAddress() + "/images/" + screenName + ".png")
                .put("created_at", format.format(new Date(0))).put("followers_count", 1).put("friends_count", 1)
                .put("statuses_count", 1).put("protected", false).put("utc_offset", 0);
        JSONObject status = new JSONObject().put("id", id).put("text", text).put("created_at", format.format(createdAt))
                .put("source", "web").put("truncated", false).put("favorited", false).put("user", user);
        (mention ? mentions : home).add(0, status);
        return this;
    }

    @Override
    protected String answer(String method, String path, Map<String, String> params, Map<String, String> headers, Response response) throws IOException {
        // OAuth values come in the Authorization header or, as twitter4j sends some, as parameters.
        Map<String, String> oauth = new HashMap<String, String>(params);
        oauth.putAll(oauthParams(headers.get("authorization")));
        if (path.equals("/oauth/request_token")) {
            String token = "request-" + next++;
            callbacks.put(token, oauth.get("oauth_callback"));
            return "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true";
        } else if (path.equals("/oauth/authorize")) {
            String token = params.get("oauth_token");
            String verifier = "verifier-" + next++;
            verifiers.put(token, verifier);
            response.status = 302;
            response.location = callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier;
            return "";
        } else if (path.equals("/oauth/access_token")) {
            String token = oauth.get("oauth_token");
            if (token == null || verifiers.get(token) == null || !verifiers.get(token).equals(oauth.get("oauth_verifier"))) {
                response.status = 401;
                return "Invalid verifier";
            }
            // Twitter access tokens begin with the user id, which twitter4j reads back.
            String access = "1-access" + next++;
            accessTokens.put(access, "secret-" + access);
            // Every access token reports user id 1 and screen name me, whereas Twitter returns the
            // id and name of the account that signed in.
            return "oauth_token=" + access + "&oauth_token_secret=secret-" + access + "&user_id=1&screen_name=me";
        } else if (path.startsWith("/images/")) {
            response.contentType = "image/png";
            response.bytes = solidPng(48, 48, path.hashCode() & 0xffffff);
            return "";
        }
        // Only whether the oauth_token is known is checked, whereas Twitter verifies the signature
        // of every request using the consumer and token secrets.
        if (!accessTokens.containsKey(oauth.get("oauth_token"))) {
            response.status = 401;
            return "{\"error\":\"Could not authenticate you.\",\"request\":\"" + path + "\"}";
        }
        response.contentType = "application/json; charset=UTF-8";
        // Every token sees the same home and mentions lists in full, last added first, and count,
        // since_id and page are ignored, whereas Twitter keeps timelines per user and pages them.
        if (path.equals("/1/statuses/home_timeline.json")) {
            return new JSONArray(home).toString();
        } else if (path.equals("/1/statuses/mentions.json")) {
            return new JSONArray(mentions).toString();
        }
        response.status = 404;
        return "{\"error\":\"Not found\"}";
    }

    private static Map<String, String> oauthParams(String header) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (header != null && header.startsWith("OAuth ")) {
            for (String pair : header.substring(6).split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).trim().replace("\"", ""), "UTF-8"));
                }
            }
        }
        return values;
    }
}
