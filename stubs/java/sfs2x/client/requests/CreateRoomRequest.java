// Stand-in for the SmartFox 2X client API (sfs2x.client.requests): only the members this project calls.
package sfs2x.client.requests;

public class CreateRoomRequest implements IRequest {
    public final RoomSettings settings;
    public final boolean autoJoin;

    public CreateRoomRequest(RoomSettings settings, boolean autoJoin) {
        this.settings = settings;
        this.autoJoin = autoJoin;
    }
}
