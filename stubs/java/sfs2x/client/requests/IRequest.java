// Stand-in for the SmartFox 2X client API (sfs2x.client.requests): only the members this project calls.
package sfs2x.client.requests;

/** What SmartFox.send takes; ChatServerStandIn reads the public fields of each request. */
public interface IRequest {
}
