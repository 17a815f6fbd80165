// Stand-in for the SmartFox 2X client API (sfs2x.client.entities): only the members this project calls.
package sfs2x.client.entities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sfs2x.client.entities.variables.RoomVariable;

public class Room {
    private final int id;
    private final Map<String, RoomVariable> variables = new ConcurrentHashMap<>();

    public Room(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public RoomVariable getVariable(String name) {
        return variables.get(name);
    }

    /** Set by the server (ChatServerStandIn). */
    public void setVariable(String name, String value) {
        variables.put(name, new RoomVariable(value));
    }
}
