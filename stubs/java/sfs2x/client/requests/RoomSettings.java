// Stand-in for the SmartFox 2X client API (sfs2x.client.requests): only the members this project calls.
package sfs2x.client.requests;

public class RoomSettings {
    public final String name;

    public RoomSettings(String name) {
        this.name = name;
    }
}
