// Stand-in for the SmartFox 2X client API (sfs2x.client): only the members this project calls.
// Connect rule: connect(host, port) succeeds when a real TCP connection to host:port succeeds; the chat
// server behind it is modelled in-process by ChatServerStandIn (one per port).
package sfs2x.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.smartfoxserver.v2.exceptions.SFSException;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.requests.IRequest;
import sfs2x.client.util.LagMonitor;

/** Events reach the listeners on this client's own event thread, in the order the server sent them. */
public class SmartFox {
    /**
     * connect runs on the event thread, opens a TCP socket and registers this client with the
     * per-port ChatServerStandIn, and send forwards requests to that server. The server answers
     * through receive, which updates mySelf and lastJoinedRoom before it dispatches the event. A
     * watcher thread reads the socket until it ends and then calls close, which clears the
     * connection state under the lock, tells the server and queues connectionLost. Lag pings run
     * on the same event thread.
     */
    private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sfs2x-events");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, List<IEventListener>> listeners = new ConcurrentHashMap<>();
    private final BuddyManager buddyManager = new BuddyManager(this);
    private boolean blueBox;
    private Socket socket;
    private ChatServerStandIn server;
    private String connectionMode;
    private LagMonitor lagMonitor;
    private ScheduledFuture<?> pinger;
    volatile User mySelf;
    private volatile Room lastJoinedRoom;

    /**
     * The debug flag is ignored here, while the SmartFox client uses it to turn on debug logging.
     */
    public SmartFox(boolean debug) {
    }

    public synchronized void setUseBlueBox(boolean value) {
        blueBox = value;
    }

    public synchronized boolean useBlueBox() {
        return blueBox;
    }

    public void addEventListener(String type, IEventListener listener) {
        listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void connect(final String host, final int port) {
        events.execute(() -> {
            if (isConnected()) {
                return;
            }
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), 5000);
            } catch (IOException e) {
                closeQuietly(s);
                dispatch("connection", args("success", false, "errorMessage", String.valueOf(e.getMessage())));
                return;
            }
            ChatServerStandIn srv = ChatServerStandIn.at(port);
            synchronized (this) {
                socket = s;
                server = srv;
                // The mode follows the BlueBox flag alone, whereas the SmartFox client falls back
                // to HTTP tunnelling only when the socket connection fails.
                connectionMode = blueBox ? "http" : "socket";
            }
            srv.open(this);
            Thread watcher = new Thread(() -> watch(s), "sfs2x-socket");
            watcher.setDaemon(true);
            watcher.start();
            dispatch("connection", args("success", true));
        });
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    public void disconnect() {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        close(s, "manual");
    }

    public void send(IRequest request) {
        ChatServerStandIn srv;
        synchronized (this) {
            srv = server;
        }
        if (srv != null) {
            srv.send(this, request);
        }
    }

    public Room getLastJoinedRoom() {
        return lastJoinedRoom;
    }

    public synchronized LagMonitor getLagMonitor() {
        return lagMonitor;
    }

    /** Pings the server every interval seconds; the average covers the last queueSize round trips. */
    public synchronized void enableLagMonitor(boolean enabled, int interval, int queueSize) {
        if (pinger != null) {
            pinger.cancel(false);
            pinger = null;
        }
        if (enabled) {
            lagMonitor = new LagMonitor(queueSize);
            pinger = events.scheduleAtFixedRate(this::ping, 0, Math.max(1, interval), TimeUnit.SECONDS);
        }
    }

    /** "socket", or "http" when BlueBox was on at connect time; null while not connected. */
    public synchronized String getConnectionMode() {
        return connectionMode;
    }

    public BuddyManager getBuddyManager() {
        return buddyManager;
    }

    synchronized ChatServerStandIn server() {
        return server;
    }

    /** Called by the server: the event is applied to the client state, then dispatched. */
    void receive(final String type, final Map<String, Object> arguments) {
        events.execute(() -> {
            if (!isConnected()) {
                return;
            }
            if (type.equals("login")) {
                mySelf = (User) arguments.get("user");
            } else if (type.equals("logout")) {
                mySelf = null;
                lastJoinedRoom = null;
            } else if (type.equals("roomJoin")) {
                lastJoinedRoom = (Room) arguments.get("room");
            }
            dispatch(type, arguments);
        });
    }

    private void ping() {
        ChatServerStandIn srv = server();
        final LagMonitor monitor = getLagMonitor();
        if (srv == null || monitor == null) {
            return;
        }
        final long sent = System.nanoTime();
        srv.ping(() -> events.execute(() -> {
            monitor.addValue((int) ((System.nanoTime() - sent) / 1000000));
            dispatch("pingPong", args("lagValue", monitor.getAveragePingTime()));
        }));
    }

    /** Reads until the server side closes the connection. */
    private void watch(Socket s) {
        try {
            while (s.getInputStream().read() != -1) {
                // the model server speaks in-process; bytes on the wire are ignored
            }
        } catch (IOException e) {
            // closed
        }
        close(s, "unknown");
    }

    private void close(Socket s, final String reason) {
        ChatServerStandIn srv;
        synchronized (this) {
            if (s == null || socket != s) {
                return;
            }
            srv = server;
            socket = null;
            server = null;
            connectionMode = null;
            if (pinger != null) {
                pinger.cancel(false);
                pinger = null;
            }
        }
        mySelf = null;
        lastJoinedRoom = null;
        closeQuietly(s);
        srv.close(this);
        events.execute(() -> dispatch("connectionLost", args("reason", reason)));
    }

    private void dispatch(String type, Map<String, Object> arguments) {
        BaseEvent evt = new BaseEvent(type, arguments);
        for (IEventListener listener : listeners.getOrDefault(type, new CopyOnWriteArrayList<>())) {
            try {
                listener.dispatch(evt);
            } catch (SFSException e) {
                System.err.println("sfs2x: listener of " + type + " failed: " + e.getMessage());
            }
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
