// Stand-in for the SmartFox 2X client API (sfs2x.client buddy manager): only the members this project calls.
package sfs2x.client;

import sfs2x.client.entities.Buddy;

/** The buddy list is the one the server knows; it is there only while logged in. */
public class BuddyManager {
    private final SmartFox client;

    BuddyManager(SmartFox client) {
        this.client = client;
    }

    public Buddy getBuddyByName(String name) {
        ChatServerStandIn server = client.server();
        return (server != null && client.mySelf != null) ? server.buddy(name) : null;
    }
}
