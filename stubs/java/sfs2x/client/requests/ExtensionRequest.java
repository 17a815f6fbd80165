// Stand-in for the SmartFox 2X client API (sfs2x.client.requests): only the members this project calls.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.SFSObject;

public class ExtensionRequest implements IRequest {
    public final String command;
    public final SFSObject params;

    public ExtensionRequest(String command, SFSObject params) {
        this.command = command;
        this.params = params;
    }
}
