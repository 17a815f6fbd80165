// Stand-in for the SmartFox 2X client API (sfs2x.client.requests): only the members this project calls.
package sfs2x.client.requests;

public class PublicMessageRequest implements IRequest {
    public final String message;

    public PublicMessageRequest(String message) {
        this.message = message;
    }
}
