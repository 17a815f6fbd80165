// Stand-in for the Facebook Graph API server: the small graph the com.facebook stand-ins answer from.
package com.facebook;

import android.os.Bundle;

import com.facebook.share.model.GameRequestContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds me, my friends, the app requests sent to me and the permissions I granted the app.
 * Tests may read and change the lists returned here (on the main thread); reset() restores the
 * seeded graph.
 */
public final class LocalGraph {
    public static final String ME_ID = "100001";
    private static final String APP_NAME = "Local Game";
    private static final String NAMESPACE = "localgame";
    private static final long DAY = 24L * 3600 * 1000;

    private static JSONObject me;
    private static List<JSONObject> friends;
    private static List<JSONObject> appRequests;
    private static final Map<String, String> permissions = new LinkedHashMap<>();
    private static final List<JSONObject> published = new ArrayList<>();
    private static final List<JSONObject> gameRequestsSent = new ArrayList<>();
    private static int lastId;

    static {
        reset();
    }

    public static synchronized void reset() {
        me = user(ME_ID, "Local", "User", "male");
        put(me, "email", "local.user@localhost");
        friends = new ArrayList<>(Arrays.asList(user("100002", "Anna", "Berg", "female"),
                user("100003", "Boris", "Kim", "male"), user("100004", "Chloe", "Novak", "female")));
        appRequests = new ArrayList<>(Arrays.asList(
                request("5001_" + ME_ID, friends.get(0), "Here is a gift", "?type=gift&name=send_gift&client=g1"),
                request("5002_" + ME_ID, friends.get(1), "Come and play", "?type=invite&name=invite_friend_direct&client=i1")));
        permissions.clear();
        published.clear();
        gameRequestsSent.clear();
        lastId = 6000;
    }

    /** My friends (user nodes); me/friends pages through them. */
    public static synchronized List<JSONObject> friends() {
        return friends;
    }

    /** Requests sent to me ("id", "from", "message", "data"); DELETE removes them. */
    public static synchronized List<JSONObject> appRequests() {
        return appRequests;
    }

    /** What the app posted: achievements, Open Graph actions and wall posts ("id", "path", "params"). */
    public static synchronized List<JSONObject> published() {
        return published;
    }

    /** Game requests sent through GameRequestDialog ("id", "to", "message", "data"). */
    public static synchronized List<JSONObject> gameRequestsSent() {
        return gameRequestsSent;
    }

    /** The login dialog: the local user grants what is asked (and public_profile) and gets a token. */
    public static synchronized AccessToken authorize(Collection<String> requested) {
        permissions.put("public_profile", "granted");
        for (String permission : requested) {
            permissions.put(permission, "granted");
        }
        // Tokens are random strings made here and never checked against a server: answer() only
        // looks at whether a token is present and unexpired, not at its text.
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        return issue(token, FacebookSdk.applicationId());
    }

    static synchronized AccessToken refresh(AccessToken old) {
        return issue(old.token, old.applicationId);
    }

    /** The game request dialog: the local user sends to the given ids, or with none to every friend. */
    public static synchronized JSONObject sendGameRequest(GameRequestContent content) {
        JSONArray to = new JSONArray();
        if (content.getTo() != null) {
            for (String id : content.getTo().split(",")) {
                to.put(id.trim());
            }
        } else {
            for (JSONObject friend : friends) {
                to.put(friend.optString("id"));
            }
        }
        JSONObject sent = obj("id", nextId(), "to", to, "message", content.getMessage(), "data", content.getData());
        gameRequestsSent.add(sent);
        return sent;
    }

    static synchronized GraphResponse answer(GraphRequest request) {
        AccessToken token = request.accessToken;
        if (token == null) {
            return error(request, 2500, "An active access token must be used to query information about the current user.");
        }
        if (token.isExpired()) {
            return error(request, 190, "Error validating access token: Session has expired");
        }
        String path = request.graphPath;
        Bundle params = request.parameters;
        String fields = params.getString("fields");
        try {
            switch (request.httpMethod) {
                case GET:
                    if (path.isEmpty() && params.getString("ids") != null) {
                        JSONObject result = new JSONObject();
                        for (String id : params.getString("ids").split(",")) {
                            JSONObject node = userNode(id.trim());
                            if (node == null) {
                                return error(request, 803, "(#803) Some of the aliases you requested do not exist: " + id);
                            }
                            put(result, id.trim(), pick(node, fields));
                        }
                        return ok(request, result);
                    }
                    if (path.equals("me/friends")) {
                        return ok(request, friendsPage(params, fields));
                    }
                    if (path.equals("me/apprequests")) {
                        JSONArray data = new JSONArray();
                        for (JSONObject r : appRequests) {
                            JSONObject copy = new JSONObject(r.toString());
                            put(copy, "application", obj("id", token.applicationId, "name", APP_NAME));
                            put(copy, "to", obj("id", ME_ID, "name", me.optString("name")));
                            data.put(copy);
                        }
                        return ok(request, obj("data", data));
                    }
                    if (path.equals("me/permissions")) {
                        JSONArray data = new JSONArray();
                        for (Map.Entry<String, String> p : permissions.entrySet()) {
                            data.put(obj("permission", p.getKey(), "status", p.getValue()));
                        }
                        return ok(request, obj("data", data));
                    }
                    if (path.equals(token.applicationId)) {
                        return ok(request, obj("id", token.applicationId, "name", APP_NAME, "namespace", NAMESPACE));
                    }
                    if (path.equals(token.applicationId + "/custom_audience_third_party_id")) {
                        // Unlike the server's opaque value, this id is a hex hash of the user id
                        // and app id, so it stays the same for the same pair.
                        String id = Integer.toHexString((token.userId + "/" + token.applicationId).hashCode());
                        return ok(request, obj("custom_audience_third_party_id", id));
                    }
                    JSONObject node = userNode(path.equals("me") ? ME_ID : path);
                    if (node != null) {
                        return ok(request, pick(node, fields));
                    }
                    break;
                case POST:
                    String wall = path.endsWith("/feed") ? path.substring(0, path.length() - "/feed".length()) : null;
                    JSONObject wallOwner = wall != null ? userNode(wall.equals("me") ? ME_ID : wall) : null;
                    if (path.equals("me/achievements") || path.startsWith("me/" + NAMESPACE + ":") || wallOwner != null) {
                        if (!granted("publish_actions")) {
                            return error(request, 200, "(#200) Requires extended permission: publish_actions");
                        }
                        JSONObject values = new JSONObject();
                        for (String key : params.keySet()) {
                            put(values, key, String.valueOf(params.get(key)));
                        }
                        // Post ids count up from 6000 after each reset(), and feed posts get the
                        // wall owner's id and an underscore in front; real ids come from the
                        // server.
                        String id = wallOwner != null ? wallOwner.optString("id") + "_" + nextId() : nextId();
                        published.add(obj("id", id, "path", path, "params", values));
                        return ok(request, obj("id", id));
                    }
                    break;
                case DELETE:
                    for (Iterator<JSONObject> it = appRequests.iterator(); it.hasNext(); ) {
                        if (it.next().optString("id").equals(path)) {
                            it.remove();
                            return ok(request, obj("success", true));
                        }
                    }
                    break;
            }
        } catch (JSONException | IllegalArgumentException e) {
            return error(request, 100, "(#100) Invalid parameter: " + e.getMessage());
        }
        return error(request, 803, "(#803) Unknown path or object: " + request.httpMethod + " " + path);
    }

    /** Without user_friends the list is empty but the summary still counts them, as the API does. */
    private static JSONObject friendsPage(Bundle params, String fields) {
        int total = friends.size();
        JSONArray data = new JSONArray();
        JSONObject result = obj("data", data, "summary", obj("total_count", total));
        if (!granted("user_friends")) {
            return result;
        }
        int limit = params.getString("limit") != null ? Integer.parseInt(params.getString("limit")) : 25;
        String after = params.getString("after");
        // Cursors are the Base64 of a decimal list index rather than opaque server strings. For
        // example, the "after" cursor of a first page of 2 is cursor(2), so it resumes at
        // friends.get(2).
        int from = after != null ? Integer.parseInt(new String(Base64.getDecoder().decode(after))) : 0;
        int to = Math.min(total, from + limit);
        for (int i = from; i < to; i++) {
            data.put(pick(friends.get(i), fields));
        }
        if (data.length() > 0) {
            JSONObject paging = obj("cursors", obj("before", cursor(from), "after", cursor(to)));
            if (to < total) {
                // This "next" link is a relative path, where the Graph API gives a full URL;
                // GraphResponse here pages from the cursor, not from this link.
                put(paging, "next", "me/friends?limit=" + limit + "&after=" + cursor(to));
            }
            put(result, "paging", paging);
        }
        return result;
    }

    private static AccessToken issue(String token, String applicationId) {
        Set<String> granted = new HashSet<>();
        for (Map.Entry<String, String> p : permissions.entrySet()) {
            if (p.getValue().equals("granted")) {
                granted.add(p.getKey());
            }
        }
        long now = System.currentTimeMillis();
        return new AccessToken(token, applicationId, ME_ID, granted, new Date(now + 60 * DAY), new Date(now + 90 * DAY));
    }

    private static boolean granted(String permission) {
        return "granted".equals(permissions.get(permission));
    }

    private static JSONObject userNode(String id) {
        if (ME_ID.equals(id)) {
            return me;
        }
        for (JSONObject friend : friends) {
            if (friend.optString("id").equals(id)) {
                return friend;
            }
        }
        return null;
    }

    /** The asked fields ("picture.type(large)" gives picture); id,name when none are asked. */
    private static JSONObject pick(JSONObject node, String fields) {
        JSONObject result = obj("id", node.optString("id"));
        for (String field : (fields != null ? fields : "id,name").split(",")) {
            String name = field.trim().split("[.{(]", 2)[0];
            // A field the node lacks is silently left out, whereas the Graph API answers an
            // unknown field with a (#100) error.
            if (node.has(name)) {
                put(result, name, node.opt(name));
            }
        }
        return result;
    }

    private static JSONObject user(String id, String first, String last, String gender) {
        JSONObject picture = obj("data", obj("is_silhouette", false, "url", "http://localhost/graph/" + id + "/picture",
                "width", 200, "height", 200));
        return obj("id", id, "name", first + " " + last, "first_name", first, "last_name", last, "gender", gender,
                "picture", picture, "location", obj("id", "1", "name", "Localhost"));
    }

    private static JSONObject request(String id, JSONObject from, String message, String data) {
        return obj("id", id, "from", obj("id", from.optString("id"), "name", from.optString("name")),
                "message", message, "data", data, "created_time", "2020-01-01T00:00:00+0000");
    }

    private static String cursor(int index) {
        return Base64.getEncoder().encodeToString(Integer.toString(index).getBytes());
    }

    private static String nextId() {
        return Integer.toString(++lastId);
    }

    private static GraphResponse ok(GraphRequest request, JSONObject result) {
        return new GraphResponse(request, result, null);
    }

    private static GraphResponse error(GraphRequest request, int code, String message) {
        return new GraphResponse(request, null, new FacebookRequestError(code, message));
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject result = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(result, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
