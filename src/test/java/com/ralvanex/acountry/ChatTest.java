/*
 * Drives the game's chat adapter from the game thread and checks the engine's recorded calls to
 * see which callbacks each chat operation produces. Each test opens a loopback server socket on a
 * free port and connects the adapter from the game to it. It then performs connect, login, room
 * join, message, extension, buddy or ping operations and waits for the matching handle call to
 * appear. The fields chat and server are shared by a test and its helpers connect, login and
 * hangUp. hangUp runs in finally, so any live connection is dropped and the socket closed whether
 * or not the test's assertions passed.
 */
package com.ralvanex.acountry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.smartfoxserver.v2.entities.data.SFSObject;

import engine.Engine;

import host.GameHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import sfs2x.client.ChatServerStandIn;
import sfs2x.client.SmartFox;
import sfs2x.client.requests.CreateRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.PublicMessageRequest;
import sfs2x.client.requests.RoomSettings;

/**
 * The chat as the engine drives it through GameMain.getChatClientAdapter(), against the chat server's
 * stand-in on a port the test opens.
 */
public class ChatTest extends GameTest
{
    /**
     * Set by connect or directly by a test, and read by hangUp. It stays null in a test that fails
     * before connecting, and hangUp then skips the disconnect.
     */
    private ChatClientAdapter chat;
    /**
     * Loopback listening socket whose port the chat connects to. connect creates it lazily unless
     * a test created it first to register buddy data against its port.
     */
    private ServerSocket server;

    @Test
    public void connectionCompletesFailsAndIsLostOnGameThread() throws Exception
    {
        int closedPort;
        // Gets a port that refuses connections: a socket is bound to a free port and closed at
        // once by try-with-resources, so connecting there fails.
        try (ServerSocket closed = listen())
        {
            closedPort = closed.getLocalPort();
        }
        try
        {
            server = listen();
            chat = host.game().getChatClientAdapter();
            // Connecting to the closed port must end in handleConnectionFailed, and the connection
            // must not be marked completed.
            onGameThread(() -> chat.connect("127.0.0.1", closedPort));
            assertTrue(GameHost.waitForCall("handleConnectionFailed()"));
            assertFalse(chat.isConnectionCompleted());

            // The event waits for the game thread: while the game thread is busy it reaches nothing.
            final boolean[] early = {true};
            // The whole body runs as one task on the game thread, so it blocks that thread. It
            // polls up to 500 times at 10 ms (about 5 s) until the connection completes, then
            // waits 200 ms more. A completion callback delivered outside the game thread would
            // have been counted by then and set early to true.
            onGameThread(() -> {
                chat.connect("127.0.0.1", server.getLocalPort());
                for (int i = 0; i < 500 && !chat.isConnectionCompleted(); i++)
                    sleep(10);
                sleep(200);
                early[0] = GameHost.called("handleConnectionCompleted") > 0;
            });
            // early starts as true, so if the body never ran this assertion fails instead of
            // passing.
            assertFalse(early[0]);
            // Once the task returns, the game thread is free and the queued completion event is
            // delivered.
            assertTrue(GameHost.waitForCall("handleConnectionCompleted()"));

            onGameThread(chat::disconnect);
            assertTrue(GameHost.waitForCall("handleConnectionLost()"));
            assertFalse(chat.isConnectionCompleted());
            // Each of the three connection callbacks is logged exactly once and in this order, so
            // no extra failure or lost event was produced along the way.
            assertEquals(Arrays.asList("handleConnectionFailed()", "handleConnectionCompleted()", "handleConnectionLost()"),
                    calls("handleConnection"));
        }
        finally
        {
            // Runs even after a failed assertion, so any live connection is dropped and the socket
            // closed.
            hangUp();
        }
    }

    @Test
    public void loginFormsGiveServerTimeOrFailure() throws Exception
    {
        try
        {
            connect();
            // An empty user name is refused, giving handleLoginFailed.
            onGameThread(() -> chat.login("", "pw", "city"));
            assertTrue(GameHost.waitForCall("handleLoginFailed()"));

            // before and after bracket all three logins. Every handleLoginCompleted argument must
            // be a millisecond time between them.
            long before = System.currentTimeMillis();
            onGameThread(() -> chat.login("alice", "pw", "city"));
            waitForCalls("handleLoginCompleted(", 1);
            // Logged in already: nothing goes out, so no "already logged in" failure logs the engine out.
            onGameThread(() -> chat.login_with_token("alice", "token", "city"));
            // Gives late callbacks 300 ms to arrive. The counts below must still be one failure
            // and one completion.
            GameHost.run(300);
            assertEquals(1, calls("handleLoginFailed").size());
            assertEquals(1, calls("handleLoginCompleted").size());

            // The engine, having called logout, no longer counts itself logged in; the server must
            // have logged alice out for her to log in again.
            Engine.answer("isLoginCompleted", "false");
            // logout and the token login run in one game-thread task, so no callback can reach the
            // engine between them.
            onGameThread(() -> {
                chat.logout();
                chat.login_with_token("alice", "token", "city");
            });
            waitForCalls("handleLoginCompleted(", 2);
            // Carries the password again as a UTF string, for the params form of login.
            final SFSObject params = new SFSObject();
            params.putUtfString("pass", "pw");
            onGameThread(() -> {
                chat.logout();
                chat.login_with_params("alice", "pw", "city", params);
            });
            waitForCalls("handleLoginCompleted(", 3);
            long after = System.currentTimeMillis();

            assertEquals(1, calls("handleLoginFailed").size());
            for (String call : calls("handleLoginCompleted("))
            {
                // Each call reads handleLoginCompleted(<millis>). The substring drops the prefix
                // and the closing parenthesis, so handleLoginCompleted(12345) gives 12345.
                long time = Long.parseLong(call.substring("handleLoginCompleted(".length(), call.length() - 1));
                assertTrue(call, time >= before && time <= after);
            }
        }
        finally
        {
            // Resets the isLoginCompleted answer set above, even when the test fails.
            Engine.answer("isLoginCompleted", null);
            hangUp();
        }
    }

    @Test
    public void chatJoinGivesRoomVariablesOrFailure() throws Exception
    {
        // A second raw client. It is declared outside try so that finally can disconnect it.
        SmartFox bob = null;
        try
        {
            connect();
            login("alice");
            bob = otherPlayer("bob", "town");
            // bob posts to his own room, town, before alice joins it, so the message is in the
            // room's history when she arrives.
            bob.send(new PublicMessageRequest("hello"));

            // The three joins are checked together below. An unknown room fails with its name in
            // the text, creating lobby gives an empty history, and joining town gives bob's
            // message as JSON.
            onGameThread(() -> chat.joinChat("nowhere", ""));
            assertTrue(GameHost.waitForCall("handleChatJoinFailed("));
            onGameThread(() -> chat.createChat("lobby"));
            waitForCalls("handleChatJoinCompleted(", 1);
            onGameThread(() -> chat.joinChat("town", ""));
            waitForCalls("handleChatJoinCompleted(", 2);
            assertEquals(Arrays.asList("handleChatJoinFailed(Room not found: nowhere)", "handleChatJoinCompleted([], [])",
                    "handleChatJoinCompleted([{\"sender\":\"bob\",\"message\":\"hello\"}], [])"), calls("handleChatJoin"));
        }
        finally
        {
            if (bob != null)
                bob.disconnect();
            hangUp();
        }
    }

    @Test
    public void messagesAndExtensionResponsesReachEngine() throws Exception
    {
        try
        {
            connect();
            login("alice");
            // The message is sent only after the join completes, to the room just created.
            onGameThread(() -> chat.createChat("lobby"));
            assertTrue(GameHost.waitForCall("handleChatJoinCompleted("));

            onGameThread(() -> chat.sendMessage("hi"));
            // alice's own message comes back to her with alice as sender, and the room's messages
            // value holds it as a JSON array.
            assertTrue(GameHost.waitForCall("handleMessageReceived("));
            assertEquals(Arrays.asList("handleMessageReceived(alice, hi)"), calls("handleMessageReceived"));
            assertEquals("[{\"sender\":\"alice\",\"message\":\"hi\"}]", chat.getChatStringValue("messages"));

            final SFSObject params = new SFSObject();
            params.putUtfString("building", "house");
            onGameThread(() -> chat.sendExtensionRequest("build", params));
            assertTrue(GameHost.waitForCall("handleExtensionResponse("));
            // The command notice and the extension response are listed in that order. The expected
            // list shows that each arrived once, with the command name build and the same params.
            List<String> answers = calls("handleCommandMessageReceived(");
            answers.addAll(calls("handleExtensionResponse("));
            assertEquals(Arrays.asList("handleCommandMessageReceived(build)", "handleExtensionResponse(build, " + params + ")"),
                    answers);
        }
        finally
        {
            hangUp();
        }
    }

    @Test
    public void buddiesRoomValuesPingAndTunnelling() throws Exception
    {
        try
        {
            server = listen();
            // Buddy variables are registered against the server's port before any client connects.
            // The number 5 comes back as the string "5" and the null as an empty string.
            ChatServerStandIn.putBuddyVariable(server.getLocalPort(), "bob", "level", 5);
            ChatServerStandIn.putBuddyVariable(server.getLocalPort(), "bob", "nick", null);
            chat = host.game().getChatClientAdapter();
            // Tunnelling is off by default, and the setter takes effect at once, both before and
            // after connecting.
            assertFalse(chat.isHttpTunnelingEnabled());
            onGameThread(() -> chat.setHttpTunnelingEnabled(true));
            assertTrue(chat.isHttpTunnelingEnabled());
            connect();
            login("alice");
            onGameThread(() -> chat.setHttpTunnelingEnabled(false));
            assertFalse(chat.isHttpTunnelingEnabled());

            assertEquals("{\"level\":\"5\",\"nick\":\"\"}", chat.getBuddiesInfo("bob"));
            // An unknown buddy gives an empty string, not an empty JSON object.
            assertEquals("", chat.getBuddiesInfo("carol"));

            // Before any join, the room id is 0 and room values are empty strings. After lobby is
            // created the id is 1, notifications is an empty JSON array and topic stays empty.
            assertEquals(0, chat.getRoomId());
            assertEquals("", chat.getChatStringValue("notifications"));
            onGameThread(() -> chat.createChat("lobby"));
            assertTrue(GameHost.waitForCall("handleChatJoinCompleted("));
            assertEquals(1, chat.getRoomId());
            assertEquals("[]", chat.getChatStringValue("notifications"));
            assertEquals("", chat.getChatStringValue("topic"));

            // The average ping reads 0 until the lag monitor runs. After it is enabled with the
            // arguments 1 and 10 and given 300 ms, the average must be at least 0 and below 1000.
            assertEquals(0, chat.getAveragePingTime());
            onGameThread(() -> chat.enableLagMonitor(true, 1, 10));
            GameHost.run(300);
            int ping = chat.getAveragePingTime();
            assertTrue(String.valueOf(ping), ping >= 0 && ping < 1000);
        }
        finally
        {
            hangUp();
        }
    }

    private static ServerSocket listen() throws Exception
    {
        // Port 0 asks the system for a free port, with a backlog of 50. The socket is bound to
        // loopback only.
        return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** The game's chat connects to the test's chat server host. */
    private void connect() throws Exception
    {
        // Reuses a server the test created earlier, such as one with buddy variables registered on
        // its port.
        if (server == null)
            server = listen();
        chat = host.game().getChatClientAdapter();
        onGameThread(() -> chat.connect("127.0.0.1", server.getLocalPort()));
        assertTrue(GameHost.waitForCall("handleConnectionCompleted()"));
    }

    private void login(final String name)
    {
        // Every login here uses the same password and third argument. Only the name differs.
        onGameThread(() -> chat.login(name, "pw", "city"));
        assertTrue(GameHost.waitForCall("handleLoginCompleted("));
    }

    /** Another player on the same chat server, logged in, in a room of its own. */
    private SmartFox otherPlayer(String name, String room)
    {
        // A thread-safe list, because listeners may add to it while waitFor reads it from the test
        // thread.
        final List<String> events = new CopyOnWriteArrayList<String>();
        SmartFox other = new SmartFox(false);
        for (String type : new String[] {"connection", "login", "roomJoin"})
            other.addEventListener(type, evt -> events.add(evt.getType()));
        other.connect("127.0.0.1", server.getLocalPort());
        assertTrue(GameHost.waitFor(() -> events.contains("connection") && other.isConnected()));
        // Login and room creation are sent without waiting for the login event. Only roomJoin is
        // awaited, and it shows both took effect.
        other.send(new LoginRequest(name, "", "city", new SFSObject()));
        other.send(new CreateRoomRequest(new RoomSettings(room), true));
        assertTrue(GameHost.waitFor(() -> events.contains("roomJoin")));
        return other;
    }

    private static void waitForCalls(final String prefix, final int count)
    {
        // The failure message is the prefix followed by the count, for example
        // handleLoginCompleted(3 for the third login.
        assertTrue(prefix + count, GameHost.waitFor(() -> GameHost.called(prefix) >= count));
    }

    /** Ends the connection (which also clears the engine's login state) and closes the server's host. */
    private void hangUp() throws Exception
    {
        // Disconnects only a live connection and waits for one more handleConnectionLost than
        // before, so a loss the test already caused is not counted again.
        if (chat != null && chat.isConnectionCompleted())
        {
            final int lost = GameHost.called("handleConnectionLost");
            onGameThread(chat::disconnect);
            // The wait's result is not asserted, so a missing lost event cannot mask the test's
            // own outcome.
            GameHost.waitFor(() -> GameHost.called("handleConnectionLost") > lost);
        }
        if (server != null)
            server.close();
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag, which Thread.sleep clears when it throws.
            Thread.currentThread().interrupt();
        }
    }
}
