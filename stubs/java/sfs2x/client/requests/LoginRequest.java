// Stand-in for the SmartFox 2X client API (sfs2x.client.requests): only the members this project calls.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

/** The server checks no credentials, so password and params are not kept. */
public class LoginRequest implements IRequest {
    public final String userName;
    public final String zoneName;

    public LoginRequest(String userName, String password, String zoneName, SFSObject params) {
        this.userName = userName;
        this.zoneName = zoneName;
    }
}
