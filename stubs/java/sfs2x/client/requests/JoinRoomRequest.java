// Stand-in for the SmartFox 2X client API (sfs2x.client.requests): only the members this project calls.
package sfs2x.client.requests;

/** Rooms made by RoomSettings(name) have no password, so pass is not kept. */
public class JoinRoomRequest implements IRequest {
    public final String roomName;

    public JoinRoomRequest(String roomName, String pass) {
        this.roomName = roomName;
    }
}
