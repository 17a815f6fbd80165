// Stand-in for the SmartFox 2X client API (sfs2x.client.core): only the members this project calls.
package sfs2x.client.core;

import com.smartfoxserver.v2.exceptions.SFSException;

public interface IEventListener {
    void dispatch(BaseEvent evt) throws SFSException;
}
