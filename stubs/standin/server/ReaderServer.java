/*
 * Stand-in for the Google Reader API the app uses: per account (known by its "reader" token in
 * "Authorization: GoogleLogin auth=<token>") it holds entries with read, starred and shared
 * state; the reading list returns the unread ones as JSON, "token" hands out an edit token and
 * "edit-tag" applies edits, so a later fetch shows them.
 */
package standin.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ReaderServer extends StandInServer {

    private static final String API = "/reader/api/0/";
    private static final String STATE = "user/-/state/com.google/";

    public static class Entry {
        public final String id;
        public final String title;
        public final String link;
        public final String source;
        public final String content;
        public final long published;
        public final Set<String> states = new TreeSet<String>();

        Entry(String id, String title, String link, String source, String content, long published) {
            this.id = id;
            this.title = title;
            this.link = link;
            this.source = source;
            this.content = content;
            this.published = published;
        }
    }

    private final Map<String, String> accountsByToken = new HashMap<String, String>();
    private final Map<String, Map<String, Entry>> entries = new HashMap<String, Map<String, Entry>>();
    private int nextEditToken = 1;

    public synchronized ReaderServer addAccount(String account, String token) {
        accountsByToken.put(token, account);
        entries.put(account, new LinkedHashMap<String, Entry>());
        return this;
    }

    public synchronized ReaderServer addEntry(String account, String id, String title, String link, String source, String content, long publishedSeconds) {
        entries.get(account).put(id, new Entry(id, title, link, source, content, publishedSeconds));
        return this;
    }

    /** The entry's states: "read", "starred", "broadcast" (shared). */
    public synchronized Set<String> getStates(String account, String id) {
        return new TreeSet<String>(entries.get(account).get(id).states);
    }

    @Override
    protected String answer(String method, String path, Map<String, String> params, Map<String, String> headers, Response response) throws IOException {
        String auth = headers.get("authorization");
        String account = auth == null ? null : accountsByToken.get(auth.replace("GoogleLogin auth=", "").trim());
        if (account == null || !path.startsWith(API)) {
            response.status = 401;
            return "Unauthorized";
        }
        String call = path.substring(API.length());
        try {
            if (call.startsWith("stream/contents/" + STATE + "reading-list")) {
                return readingList(account, params);
            } else if (call.equals("token")) {
                return "edit-" + nextEditToken++;
            } else if (call.equals("edit-tag") && "POST".equals(method) && params.containsKey("T")) {
                Entry entry = entries.get(account).get(params.get("i"));
                if (entry == null) {
                    response.status = 400;
                    return "Unknown item";
                }
                if (params.containsKey("a")) {
                    entry.states.add(params.get("a").substring(STATE.length()));
                }
                if (params.containsKey("r")) {
                    entry.states.remove(params.get("r").substring(STATE.length()));
                }
                return "OK";
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        response.status = 400;
        return "Bad request";
    }

    private String readingList(String account, Map<String, String> params) throws JSONException {
        String exclude = params.get("xt");
        int max = params.containsKey("n") ? Integer.parseInt(params.get("n")) : 20;
        JSONArray items = new JSONArray();
        for (Entry entry : entries.get(account).values()) {
            if (items.length() >= max || (exclude != null && entry.states.contains(exclude.substring(STATE.length())))) {
                continue;
            }
            JSONArray categories = new JSONArray();
            for (String state : entry.states) {
                // Categories always carry user id 1, whereas Google Reader put the account's own
                // numeric id there; requests use the "-" form, which stands for the signed-in
                // user.
                categories.put("user/1/state/com.google/" + state);
            }
            items.put(new JSONObject().put("id", entry.id).put("title", entry.title).put("published", entry.published)
                    .put("alternate", new JSONArray().put(new JSONObject().put("href", entry.link)))
                    .put("origin", new JSONObject().put("title", entry.source))
                    .put("content", new JSONObject().put("content", entry.content))
                    .put("categories", categories));
        }
        return new JSONObject().put("id", STATE + "reading-list").put("items", items).toString();
    }

}
