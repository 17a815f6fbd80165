/*
 * Drives the social network adapters the way the engine does, calling them on the game thread and
 * checking the engine callbacks that follow. Each test gets its own GameServer for signatures and
 * logins. LocalGraph serves Facebook's graph and LocalServer serves Kakao, and the After method
 * stops the server and resets tokens, sessions and both local services so that no state crosses
 * tests. Adapters come from the game's network factory by type number: the helpers use 1 for
 * Facebook and 14 for Kakao. Most results are asynchronous, so a call's return value only says
 * whether the request started, and the outcome is read from the recorded callbacks.
 */
package com.ralvanex.acountry.socnetapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.LocalGraph;
import com.kakao.auth.Session;
import com.kakao.network.LocalServer;
import com.ralvanex.acityint.R;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameTest;
import com.ralvanex.acountry.Globals;

import engine.Engine;

import gameserver.GameServer;
import host.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The social network adapters as the engine drives them, up to the engine's callbacks. */
public class SocialTest extends GameTest
{
    /**
     * Started before each test and stopped after it.
     */
    private GameServer server;

    @Before
    public void startServer()
    {
        server = GameServer.start();
    }

    @After
    public void resetNetworks()
    {
        server.stop();
        AccessToken.setCurrentAccessToken(null);
        FacebookDelegate.resetLastLoginState();
        LocalGraph.reset();
        Session.getCurrentSession().close();
        LocalServer.reset();
    }

    private NetworkAdapter adapter(int type)
    {
        // The cast expects every type number used here to give a NetworkAdapter.
        return (NetworkAdapter) host.game().getNetworkFactory().createAdapter(type, 0);
    }

    @SuppressWarnings("unchecked")
    private <T> T onGame(Supplier<T> call)
    {
        // onGameThread runs code that returns nothing, so the result is carried out in a
        // one-element array. The unchecked cast relies on the caller's type.
        Object[] result = new Object[1];
        onGameThread(() -> result[0] = call.get());
        return (T) result[0];
    }

    private static String last(String prefix)
    {
        List<String> found = calls(prefix);
        // Returns an empty string when nothing matches, so contains and startsWith checks fail
        // rather than throw.
        return found.isEmpty() ? "" : found.get(found.size() - 1);
    }

    private static boolean await(String prefix, int count)
    {
        // Waits for an exact count, not a minimum, so a surplus call also fails the wait.
        return GameHost.waitFor(() -> calls(prefix).size() == count);
    }

    private static HashMap<String, String> map(String... keysAndValues)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private NetworkAdapter facebook(String serverUrl)
    {
        NetworkAdapter fb = adapter(1);
        // The app id is set before login.
        onGameThread(() -> fb.setAppID("4242"));
        // login_gt only reports that the request started. The result comes as the login-complete
        // callback.
        assertTrue(onGame(() -> fb.login_gt(serverUrl)));
        assertTrue(GameHost.waitForCall("nativeOnLoginRequestComplete("));
        return fb;
    }

    private NetworkAdapter kakaoWithFriends()
    {
        NetworkAdapter kakao = adapter(14);
        assertTrue(onGame(() -> kakao.login_gt("")));
        assertTrue(GameHost.waitForCall("nativeOnLoginRequestComplete("));
        // Loading friends lets later invites and messages turn friend ids into uuids, for example
        // 9100004 into uuid-4.
        assertTrue(onGame(kakao::queryFriends));
        assertTrue(GameHost.waitForCall("nativeOnFriendsRequestComplete()"));
        return kakao;
    }

    @Test
    public void facebookLoginCarriesProfileAndServerSignatureThenLogout()
    {
        NetworkAdapter fb = facebook(server.url());
        String signature = server.signature("FB", LocalGraph.ME_ID);
        // Waits until the latest login callback has the server's signature for the graph's own
        // user right after the profile JSON.
        assertTrue(GameHost.waitFor(() -> last("nativeOnLoginRequestComplete(").contains("}, " + signature + ", ")));
        String login = last("nativeOnLoginRequestComplete(");
        for (String field : new String[] {"\"user_id\":\"100001\"", "\"first_name\":\"Local\"", "\"last_name\":\"User\"",
                "\"email\":\"local.user@localhost\"", "\"country\":\"Localhost\"", "\"avatar\":\"http://localhost/graph/100001/picture\""})
            assertTrue(field, login.contains(field));
        assertTrue(calls("nativeOnLoginRequestError").isEmpty());

        onGame(fb::logout);
        assertTrue(GameHost.waitForCall("nativeOnLogoutComplete()"));
        assertFalse(onGame(fb::isLogged));
        // A second logout, with nobody logged in, gives the general-failure error.
        onGame(fb::logout);
        assertTrue(GameHost.waitForCall("nativeOnLogoutError(" + Globals.sqc_network_error_general_failure + ")"));
    }

    @Test
    public void facebookFriendsPagesProfilesAndFriendsPermission() throws Exception
    {
        // Adds 120 friends to the graph. At 100 friends per page, 123 friends in all make two
        // pages of 100 and 23. The three already in the graph come first, starting with Anna.
        for (int i = 0; i < 120; i++)
            LocalGraph.friends().add(new JSONObject().put("id", Integer.toString(200000 + i)).put("first_name", "F" + i));
        NetworkAdapter fb = facebook("");

        assertTrue(onGame(fb::queryFriends));
        assertTrue(GameHost.waitForCall("nativeOnFriendsRequestComplete()"));
        assertEquals(2, (int) onGame(fb::getFriendsPageCount));
        JSONArray first = new JSONArray(onGame(() -> fb.getFriendsPage(0)));
        assertEquals(100, first.length());
        assertEquals("Anna", first.getJSONObject(0).getString("first_name"));
        assertEquals(23, new JSONArray(onGame(() -> fb.getFriendsPage(1))).length());

        // The request id 7 comes back as the callback's last argument. An unknown user id, 999,
        // fails the whole request with 803, again tagged with its id.
        assertTrue(onGame(() -> fb.requestUsersProfiles("100002,100003", 7)));
        assertTrue(GameHost.waitForCall("nativeOnUsersProfilesRequestComplete("));
        String profiles = last("nativeOnUsersProfilesRequestComplete(");
        assertTrue(profiles.contains("\"first_name\":\"Anna\"") && profiles.contains("\"first_name\":\"Boris\""));
        assertTrue(profiles.endsWith(", 7)"));
        onGame(() -> fb.requestUsersProfiles("100002,999", 8));
        assertTrue(GameHost.waitForCall("nativeOnUsersProfilesRequestError(803, 8)"));

        assertTrue(onGame(fb::checkUserFriendsPermission));
        assertTrue(GameHost.waitForCall("nativeOnCheckUserFriendsPermissionComplete()"));
        assertTrue(onGame(fb::queryUserFriendsPermission));
        assertTrue(GameHost.waitForCall("nativeOnQueryUserFriendsPermissionComplete()"));
    }

    @Test
    public void facebookInviteAndWallPostsNeedPublishPermission() throws Exception
    {
        NetworkAdapter fb = facebook("");
        // Before the publish permission is granted, an invite fails with -4.
        assertTrue(onGame(() -> fb.inviteFriend("100002", "Build with me")));
        assertTrue(GameHost.waitForCall("nativeOnInviteFriendError(-4)"));

        // The first Open Graph post is refused and asks for the permission, then goes out.
        HashMap<String, String> action = map("type", "opengraph", "og_object", "building", "og_meta",
                "http://127.0.0.1/building/7", "og_action", "build");
        // The call returns false, and the error and later the complete callback both arrive. The
        // action becomes the path me/localgame:build, and the og_object value names the parameter
        // that holds og_meta.
        assertFalse(onGame(() -> fb.sendToWall_gt(action, null, 0, 0)));
        assertTrue(GameHost.waitForCall("nativeOnSendToWallError(-4)"));
        assertTrue(GameHost.waitForCall("nativeOnSendToWallComplete()"));
        JSONObject published = LocalGraph.published().get(0);
        assertEquals("me/localgame:build", published.getString("path"));
        assertEquals("http://127.0.0.1/building/7", published.getJSONObject("params").getString("building"));

        // With the permission now granted, the same invite posts its message to the friend's feed.
        assertTrue(onGame(() -> fb.inviteFriend("100002", "Build with me")));
        assertTrue(GameHost.waitForCall("nativeOnInviteFriendComplete()"));
        JSONObject wallPost = LocalGraph.published().get(1);
        assertEquals("100002/feed", wallPost.getString("path"));
        assertEquals("Build with me", wallPost.getJSONObject("params").getString("message"));

        // Of the three ids in user_id, the negative -7 is left out, and the request's data string
        // is passed through unchanged.
        HashMap<String, String> request = map("type", "apprequest", "message", "A gift", "user_id", "100002,-7,100003",
                "data", "?type=gift&name=send_gift&client=g9");
        assertTrue(onGame(() -> fb.sendToWall_gt(request, null, 0, 0)));
        assertTrue(GameHost.waitFor(() -> !LocalGraph.gameRequestsSent().isEmpty()));
        JSONObject sent = LocalGraph.gameRequestsSent().get(0);
        assertEquals("[\"100002\",\"100003\"]", sent.getJSONArray("to").toString());
        assertEquals("?type=gift&name=send_gift&client=g9", sent.getString("data"));
    }

    @Test
    public void facebookAppRequestsAreQueriedListedAndRemoved() throws Exception
    {
        // A second request from the sender of the gift is listed as well.
        LocalGraph.appRequests().add(new JSONObject().put("id", "5003_100001").put("from", new JSONObject().put("id", "100002"))
                .put("message", "Come and play").put("data", "?type=invite&name=invite_friend_direct&client=i2"));
        NetworkAdapter fb = facebook("");
        assertTrue(onGame(fb::queryRequests));
        assertTrue(GameHost.waitForCall("nativeOnQueryRequestsComplete()"));
        JSONArray requests = new JSONArray(onGame(fb::getRequests));
        // There are three requests: the one added here plus two from the graph. Each request is an
        // array of five single-key objects: user id, type, name, id and data. The gift is found by
        // its type object.
        assertEquals(3, requests.length());
        List<String> gift = null;
        for (int i = 0; i < requests.length(); i++)
        {
            List<String> fields = new ArrayList<String>();
            for (int f = 0; f < 5; f++)
                fields.add(requests.getJSONArray(i).getJSONObject(f).toString());
            if (fields.contains("{\"type\":\"gift\"}"))
                gift = fields;
        }
        assertEquals(Arrays.asList("{\"user_id\":\"100002\"}", "{\"type\":\"gift\"}", "{\"name\":\"send_gift\"}",
                "{\"id\":\"5001_100001\"}", "{\"data\":\"g1\"}"), gift);

        // Removal needs all fields to match: a wrong name returns false. The matching call removes
        // 5001 from the graph, leaving 5002 first.
        assertFalse(onGame(() -> fb.removeSocialRequest(map("user_id", "100002", "type", "gift", "name", "other", "id", "5001_100001"))));
        assertTrue(onGame(() -> fb.removeSocialRequest(map("user_id", "100002", "type", "gift", "name", "send_gift", "id", "5001_100001"))));
        assertTrue(GameHost.waitFor(() -> LocalGraph.appRequests().size() == 2));
        assertEquals("5002_100001", LocalGraph.appRequests().get(0).getString("id"));
    }

    @Test
    public void facebookLoginThatNeedsLocationAsksForIt()
    {
        List<String> heard = new ArrayList<String>();
        // Passing true asks for location, so the granted token must then include user_location.
        ACountry.facebookDelegate.login(new FacebookDelegate.LoginListener()
        {
            public void onComplete() { heard.add("complete"); }
            public void onCancel() { heard.add("cancel"); }
            public void onError(int error) { heard.add("error " + error); }
        }, true);
        assertTrue(GameHost.waitFor(() -> !heard.isEmpty()));
        assertEquals(Arrays.asList("complete"), heard);
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("user_location"));
    }

    @Test
    public void facebookDeepLinkGivesLandingRequestOnce()
    {
        // The link must be in the launch intent, so a fresh host starts with it.
        host.finish();
        Engine.clear();
        String link = "https://apps.facebook.com/localgame/?action=gift&sender=100002&item_id=7";
        host = GameHost.start(GameHost.launchIntent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(link)));
        NetworkAdapter fb = adapter(1);
        onGameThread(() -> fb.setAppID("4242"));
        assertEquals(link, onGame(fb::getTargetUrl));
        // The link's query parameters come back as a map only once. The second call is empty, so
        // the landing request is never handled twice.
        assertEquals(map("action", "gift", "sender", "100002", "item_id", "7"), onGame(() -> fb.getSocialRequest(true)));
        assertTrue(onGame(() -> fb.getSocialRequest(true)).isEmpty());
    }

    @Test
    public void kakaoLoginFriendsInviteMessagesStateLogoutUnregister() throws Exception
    {
        // Before login the messages state is false, and after login it is true.
        assertFalse(onGame(adapter(14)::getSocialMessagesState));
        NetworkAdapter kakao = kakaoWithFriends();
        String login = last("nativeOnLoginRequestComplete(");
        // The login callback also ends with a second JSON object holding the invitation limit and
        // the alternative user id.
        for (String field : new String[] {"\"user_id\":\"9100001\"", "\"first_name\":\"Local Kakao User\"", "\"invite_id\":\"uuid-me\"",
                ", {\"invitation_limit\":\"30\",\"alternative_user_id\":\"1234500001\"})"})
            assertTrue(field, login.contains(field));
        assertTrue(onGame(kakao::getSocialMessagesState));

        JSONArray friends = new JSONArray(onGame(() -> kakao.getFriendsPage(0)));
        // There are four friends. The invite goes to uuid-4 with invite set, while an id that is
        // not a friend fails with -4.
        assertEquals(4, friends.length());
        assertTrue(onGame(() -> kakao.inviteFriend("9100004", "Come and play")));
        assertTrue(GameHost.waitForCall("nativeOnInviteFriendComplete()"));
        JSONObject invite = LocalServer.sentMessages().get(0);
        assertEquals("uuid-4", invite.getString("receiver_uuid"));
        assertEquals("Come and play", invite.getString("text"));
        assertTrue(invite.getBoolean("invite"));
        onGame(() -> kakao.inviteFriend("9100099", "Come and play"));
        assertTrue(GameHost.waitForCall("nativeOnInviteFriendError(-4)"));

        // Turning messages off shows an alert dialog, which is dismissed here.
        onGameThread(() -> kakao.setSocialMessagesState(false));
        assertTrue(GameHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Unregister logs the user out. Logout still completes afterwards, but a second unregister
        // fails with -4.
        onGame(kakao::unregister);
        assertTrue(GameHost.waitForCall("nativeOnUnregisterComplete()"));
        assertFalse(onGame(kakao::isLogged));
        onGame(kakao::logout);
        assertTrue(GameHost.waitForCall("nativeOnLogoutComplete()"));
        onGame(kakao::unregister);
        assertTrue(GameHost.waitForCall("nativeOnUnregisterError(-4)"));
    }

    private KakaoPostStoryActivity openStoryScreen(NetworkAdapter kakao, HashMap<String, String> post)
    {
        // A wall post starts KakaoPostStoryActivity rather than posting at once. Robolectric
        // builds and creates that screen from the started intent, and the screen does the posting.
        assertTrue(onGame(() -> kakao.sendToWall_gt(post, null, 0, 0)));
        ShadowActivity game = shadowOf(host.activity());
        assertTrue(GameHost.waitFor(() -> game.peekNextStartedActivity() != null));
        Intent story = game.getNextStartedActivity();
        assertEquals(KakaoPostStoryActivity.class.getName(), story.getComponent().getClassName());
        return Robolectric.buildActivity(KakaoPostStoryActivity.class, story).create().get();
    }

    @Test
    public void kakaoSendToWallMessageInviteAndWallPost() throws Exception
    {
        NetworkAdapter kakao = kakaoWithFriends();
        HashMap<String, String> message = map("user_id", "9100002", "message", "Thanks", "link", "http://127.0.0.1/gift");
        // A message with user_id goes to that friend's uuid, with the link as web_url and invite
        // false. With request_name invite_friend_direct, the message is sent as an invite instead.
        assertTrue(onGame(() -> kakao.sendToWall_gt(message, null, 0, 0)));
        assertTrue(await("nativeOnSendToWallComplete()", 1));
        HashMap<String, String> invite = map("request_name", "invite_friend_direct", "user_id", "9100005", "message", "Join");
        assertTrue(onGame(() -> kakao.sendToWall_gt(invite, null, 0, 0)));
        assertTrue(await("nativeOnSendToWallComplete()", 2));
        assertEquals("uuid-2", LocalServer.sentMessages().get(0).getString("receiver_uuid"));
        assertEquals("http://127.0.0.1/gift", LocalServer.sentMessages().get(0).getString("web_url"));
        assertFalse(LocalServer.sentMessages().get(0).getBoolean("invite"));
        assertEquals("uuid-5", LocalServer.sentMessages().get(1).getString("receiver_uuid"));
        assertTrue(LocalServer.sentMessages().get(1).getBoolean("invite"));

        HashMap<String, String> post = map("type", "wall_post", "icon", server.url() + "/icons/city.png", "message", "My city",
                "link", "http://127.0.0.1/city");
        // The story screen opens, posts the story and gives the one result.
        KakaoPostStoryActivity screen = openStoryScreen(kakao, post);
        // The platform's check after onCreate, which Robolectric leaves out.
        assertTrue(ReflectionHelpers.<Boolean>getField(screen, "mCalled"));
        // A third complete callback, with no error, comes from the story screen.
        assertTrue(await("nativeOnSendToWallComplete()", 3));
        assertTrue(calls("nativeOnSendToWallError").isEmpty());
        assertEquals("My city", LocalServer.stories().get(0).getString("content"));
        assertEquals("http://127.0.0.1/city", LocalServer.stories().get(0).getString("link"));
        assertTrue(screen.isFinishing());
        // Leaving the screen before the answer fails the post, and the late answer adds nothing.
        openStoryScreen(kakao, post).onBackPressed();
        assertTrue(await("nativeOnSendToWallError(-4)", 1));
        // The server still receives the abandoned story, bringing the stories count to two, while
        // the engine keeps only the error.
        assertTrue(GameHost.waitFor(() -> LocalServer.stories().size() == 2));
        // An icon the server doesn't have fails the post with -4 and leaves the complete count at
        // three.
        post.put("icon", server.url() + "/icons/missing.jpg");
        assertTrue(onGame(() -> kakao.sendToWall_gt(post, null, 0, 0)));
        assertTrue(await("nativeOnSendToWallError(-4)", 2));
        assertEquals(3, calls("nativeOnSendToWallComplete()").size());
        // With the session closed the story is refused, and the screen reports it and finishes.
        Session.getCurrentSession().close();
        post.put("icon", server.url() + "/icons/city.png");
        KakaoPostStoryActivity refused = openStoryScreen(kakao, post);
        assertTrue(await("nativeOnSendToWallError(-4)", 3));
        // The refused story is not stored, so the count stays at two.
        assertEquals(2, LocalServer.stories().size());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void kakaoSendFailuresGiveTheirMappedCodes()
    {
        NetworkAdapter kakao = kakaoWithFriends();
        // Friend 3 plays and blocks messages; then no invites are left.
        assertTrue(onGame(() -> kakao.sendToWall_gt(map("user_id", "9100003", "message", "Thanks"), null, 0, 0)));
        assertTrue(GameHost.waitForCall("nativeOnSendToWallError(-13)"));
        assertTrue(onGame(() -> kakao.inviteFriend("9100003", "Come and play")));
        assertTrue(GameHost.waitForCall("nativeOnInviteFriendError(-13)"));
        // Uses up every remaining invite, so the next invite gets -12.
        while (LocalServer.takeInvite())
            ;
        assertTrue(onGame(() -> kakao.inviteFriend("9100004", "Come and play")));
        assertTrue(GameHost.waitForCall("nativeOnInviteFriendError(-12)"));
    }

    @Test
    public void ownNetworkLoginGetsDeviceUserFromGameServer()
    {
        NetworkAdapter sq = adapter(6);
        assertTrue(onGame(() -> sq.login_gt(server.url())));
        assertTrue(GameHost.waitForCall("nativeOnLoginRequestComplete("));
        // The server records a user for the game's device UID. The login callback must start with
        // that id and carry the server's signature for it.
        String userId = server.userOf(host.game().getUID());
        assertNotNull(userId);
        String login = last("nativeOnLoginRequestComplete(");
        assertTrue(login, login.startsWith("nativeOnLoginRequestComplete({\"user_id\":\"" + userId + "\""));
        assertTrue(login, login.contains("}, " + server.signature("SQ", userId) + ", "));
    }

    @Test
    public void ownNetworkLoginFailsOnRefusedOrBrokenReply()
    {
        NetworkAdapter sq = adapter(6);
        // A 503 reply fails the login with -4.
        server.refuse(503);
        assertTrue(onGame(() -> sq.login_gt(server.url())));
        assertTrue(await("nativeOnLoginRequestError(-4)", 1));
        server.refuse(0);
        server.cutReplies(true);
        assertTrue(onGame(() -> sq.login_gt(server.url())));
        // The second login runs with refuse(0) and cut replies, and it also fails with -4. Neither
        // attempt produces a complete callback.
        assertTrue(await("nativeOnLoginRequestError(-4)", 2));
        assertTrue(calls("nativeOnLoginRequestComplete").isEmpty());
    }

    @Test
    public void loginDialogsCallTheirListeners()
    {
        List<String> heard = new ArrayList<String>();
        AuthDialog dialog = host.activity().createAuthDialog();
        // The created dialog is a JAuthDialog, and it is the same object that gets shown.
        assertTrue(dialog instanceof JAuthDialog);
        dialog.setOnLogin(v -> heard.add("login"));
        dialog.setOnCancel(v -> heard.add("cancel"));
        dialog.setOnCancelDialog(d -> heard.add("back"));
        dialog.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertSame(dialog, shown);
        assertTrue(shown.isShowing());
        ((EditText) shown.findViewById(R.id.dialog_connection_username_edit)).setText("mayor");
        ((EditText) shown.findViewById(R.id.dialog_connection_password_edit)).setText("secret");
        ((CheckBox) shown.findViewById(R.id.dialog_connection_save_check)).setChecked(true);
        assertEquals("mayor", dialog.getLogin());
        assertEquals("secret", dialog.getPassword());
        assertTrue(dialog.isSavePassChecked());
        // Connect, the cancel button and cancel() must fire the login, cancel and back listeners
        // in that order. The short run lets pending callbacks run first.
        shown.findViewById(R.id.dialog_connection_connect_btn).performClick();
        shown.findViewById(R.id.dialog_connection_cancel_btn).performClick();
        dialog.cancel();
        GameHost.run(50);
        assertEquals(Arrays.asList("login", "cancel", "back"), heard);

        // Showing the engine dialog calls nativeShowAuthDialog exactly once. OnLoginPressed runs
        // its login listener, whose entry is the fourth in the list.
        NativeAuthDialog engineDialog = new NativeAuthDialog(host.activity());
        engineDialog.setOnLogin(v -> heard.add("engine login"));
        onGameThread(engineDialog::show);
        assertEquals(1, calls("nativeShowAuthDialog()").size());
        onGameThread(engineDialog::OnLoginPressed);
        assertEquals("engine login", heard.get(3));
    }
}
