// Stand-in for the game's SmartFox 2X chat server: an in-process model, one per port, that the SmartFox
// stand-in talks to once its TCP connection to that port is up. Requests are served one at a time on the
// server's own thread; answers go to each client's event thread.
package sfs2x.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.smartfoxserver.v2.entities.data.SFSObject;

import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.requests.CreateRoomRequest;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.IRequest;
import sfs2x.client.requests.JoinRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.LogoutRequest;
import sfs2x.client.requests.PublicMessageRequest;

/**
 * Models the server side for SmartFox clients: SmartFox calls open when its socket connects, send
 * for each request and close when the connection ends, and handle routes each request by its type
 * to login, room and message logic. Sessions and rooms are changed only on the server thread,
 * while buddies is locked because putBuddyVariable and buddy are called from other threads.
 * Joining a room first leaves the previous one, and a room whose last user leaves is removed.
 * Public messages are kept in a history capped at HISTORY entries, which is written as JSON into
 * the room's "messages" variable.
 */
public final class ChatServerStandIn {
    private static final int HISTORY = 50;
    private static final Map<Integer, ChatServerStandIn> SERVERS = new HashMap<>();

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "chat-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Map<String, Object>> buddies = new LinkedHashMap<>();
    // Touched on the server thread only.
    private final Map<SmartFox, Session> sessions = new LinkedHashMap<>();
    private final Map<String, ChatRoom> rooms = new HashMap<>();
    private int nextRoomId = 1;

    private static final class Session {
        final SmartFox client;
        User user;
        String zone;
        ChatRoom room;

        Session(SmartFox client) {
            this.client = client;
        }
    }

    private static final class ChatRoom {
        final String name;
        final Room room;
        final List<Session> users = new ArrayList<>();
        final JSONArray history = new JSONArray();

        ChatRoom(String name, Room room) {
            this.name = name;
            this.room = room;
        }
    }

    static synchronized ChatServerStandIn at(int port) {
        return SERVERS.computeIfAbsent(port, p -> new ChatServerStandIn());
    }

    /** Test hook: the server on this port knows buddy buddyName with variable name=value. */
    public static void putBuddyVariable(int port, String buddyName, String name, Object value) {
        ChatServerStandIn server = at(port);
        synchronized (server.buddies) {
            server.buddies.computeIfAbsent(buddyName, k -> new LinkedHashMap<>()).put(name, value);
        }
    }

    Buddy buddy(String name) {
        synchronized (buddies) {
            Map<String, Object> vars = buddies.get(name);
            if (vars == null) {
                return null;
            }
            List<BuddyVariable> list = new ArrayList<>();
            for (Map.Entry<String, Object> e : vars.entrySet()) {
                list.add(new BuddyVariable(e.getKey(), e.getValue()));
            }
            return new Buddy(list);
        }
    }

    void open(SmartFox client) {
        thread.execute(() -> sessions.put(client, new Session(client)));
    }

    void close(SmartFox client) {
        thread.execute(() -> {
            Session s = sessions.remove(client);
            if (s != null) {
                leaveRoom(s);
            }
        });
    }

    void ping(Runnable pong) {
        thread.execute(pong);
    }

    void send(SmartFox client, IRequest request) {
        thread.execute(() -> {
            Session s = sessions.get(client);
            if (s != null) {
                handle(s, request);
            }
        });
    }

    private void handle(Session s, IRequest request) {
        if (request instanceof LoginRequest) {
            login(s, (LoginRequest) request);
        } else if (s.user == null) {
            // Nothing but login is served before login.
            if (request instanceof CreateRoomRequest) {
                s.client.receive("roomCreationError", SmartFox.args("errorMessage", "Not logged in"));
            } else if (request instanceof JoinRoomRequest) {
                s.client.receive("roomJoinError", SmartFox.args("errorMessage", "Not logged in"));
            }
        } else if (request instanceof LogoutRequest) {
            leaveRoom(s);
            String zone = s.zone;
            s.user = null;
            s.zone = null;
            s.client.receive("logout", SmartFox.args("zoneName", zone));
        } else if (request instanceof CreateRoomRequest) {
            createRoom(s, (CreateRoomRequest) request);
        } else if (request instanceof JoinRoomRequest) {
            ChatRoom room = rooms.get(((JoinRoomRequest) request).roomName);
            if (room == null) {
                s.client.receive("roomJoinError", SmartFox.args("errorMessage",
                        "Room not found: " + ((JoinRoomRequest) request).roomName));
            } else if (room == s.room) {
                s.client.receive("roomJoinError", SmartFox.args("errorMessage", "Room already joined: " + room.name));
            } else {
                join(s, room);
            }
        } else if (request instanceof PublicMessageRequest) {
            publicMessage(s, ((PublicMessageRequest) request).message);
        } else if (request instanceof ExtensionRequest) {
            ExtensionRequest r = (ExtensionRequest) request;
            // An extension request is echoed back as its own response, with the same command and
            // params; a real server answers through whatever server extension handles that
            // command.
            s.client.receive("extensionResponse", SmartFox.args("cmd", r.command, "params", r.params));
        }
    }

    /** Any credentials pass; the zone and the user name must be given, and a name is logged in once. */
    private void login(Session s, LoginRequest r) {
        String error = null;
        if (s.user != null) {
            error = "Already logged in";
        } else if (r.zoneName == null || r.zoneName.isEmpty()) {
            error = "No zone given";
        } else if (r.userName == null || r.userName.isEmpty()) {
            error = "Empty user name";
        } else {
            for (Session other : sessions.values()) {
                if (other.user != null && other.user.getName().equals(r.userName)) {
                    error = "User already logged in: " + r.userName;
                }
            }
        }
        if (error != null) {
            s.client.receive("loginError", SmartFox.args("errorMessage", error));
            return;
        }
        s.user = new User(r.userName);
        s.zone = r.zoneName;
        SFSObject data = new SFSObject();
        data.putLong("server_time", System.currentTimeMillis());
        s.client.receive("login", SmartFox.args("user", s.user, "zone", s.zone, "data", data));
    }

    private void createRoom(Session s, CreateRoomRequest r) {
        String name = r.settings.name;
        if (name == null || name.isEmpty() || rooms.containsKey(name)) {
            s.client.receive("roomCreationError", SmartFox.args("errorMessage",
                    (name == null || name.isEmpty()) ? "No room name given" : "Room already exists: " + name));
            return;
        }
        ChatRoom room = new ChatRoom(name, new Room(nextRoomId++));
        room.room.setVariable("messages", "[]");
        room.room.setVariable("notifications", "[]");
        rooms.put(name, room);
        for (Session other : sessions.values()) {
            if (other.user != null) {
                other.client.receive("roomAdd", SmartFox.args("room", room.room));
            }
        }
        if (r.autoJoin) {
            join(s, room);
        }
    }

    private void join(Session s, ChatRoom room) {
        leaveRoom(s);
        room.users.add(s);
        s.room = room;
        s.client.receive("roomJoin", SmartFox.args("room", room.room));
    }

    /** A room made by a user goes away when its last user leaves. */
    private void leaveRoom(Session s) {
        if (s.room != null) {
            s.room.users.remove(s);
            if (s.room.users.isEmpty()) {
                rooms.remove(s.room.name);
            }
            s.room = null;
        }
    }

    /** Goes to everyone in the sender's room (the sender too) and into the room's "messages" history. */
    private void publicMessage(Session s, String message) {
        if (s.room == null || message == null || message.isEmpty()) {
            return;
        }
        ChatRoom room = s.room;
        try {
            room.history.put(new JSONObject().put("sender", s.user.getName()).put("message", message));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        if (room.history.length() > HISTORY) {
            room.history.remove(0);
        }
        room.room.setVariable("messages", room.history.toString());
        for (Session user : room.users) {
            user.client.receive("publicMessage", SmartFox.args("sender", s.user, "message", message, "room", room.room));
        }
    }
}
