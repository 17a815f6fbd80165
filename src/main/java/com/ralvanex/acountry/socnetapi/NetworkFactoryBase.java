/*
 * Creates network adapters through the subclass's internalCreateAdapter and keeps one current
 * adapter that receives the activity's onActivityResult and onResume calls. The dev-server flag
 * and the HTTP user agent are static, so they are shared process-wide and readable through the
 * static getters without a factory reference. Creating an adapter does not make it current;
 * setCurrentAdapter must be called before events are forwarded.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.Intent;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Globals;
import com.ralvanex.acountry.Logger;

public abstract class NetworkFactoryBase {
    public NetworkFactoryBase(ACountryBase activity_) {
        activity = activity_;
    }
    private static boolean mUseDevServer;
    /**
     * Empty until setHttpUserAgent runs; SQAdapter sends this value as its User-Agent header.
     */
    private static String mHttpUserAgent = "";

    public static boolean useDevServer() { return mUseDevServer; }

    public void setUseDevServer(boolean useDevServer) {
        Logger.info("[NetworkFactory] useDevServer: " + useDevServer);
        mUseDevServer = useDevServer;
    }

    public void setHttpUserAgent(String httpUserAgent) {
        mHttpUserAgent = httpUserAgent;
    }

    public static String getHttpUserAgent() { return mHttpUserAgent; }

    protected ACountryBase activity;
    /**
     * Null until setCurrentAdapter is called; while it is null, forwarded events are dropped with
     * an error log.
     */
    NetworkAdapter m_current_adapter = null;

    protected abstract NetworkAdapter internalCreateAdapter(int type, int flags);

    /**
     * Reports every network as available, whatever code is passed; the override in NetworkFactory
     * only defers to this method.
     */
    public int isNetworkAvailable(int network) {
        Logger.info("[NetworkFactory] isNetworkAvailable, network = " + Integer.toString(network));
        return Globals.sqc_network_available;
    }

    private String printAdapterID (Object o)
    {
        return (o != null) ? o.toString () : "empty";
    }

    public Object createAdapter(int type, int flags)
    {
        NetworkAdapter new_adapter = internalCreateAdapter(type, flags);

        if (new_adapter != null) {
            // Both outcomes are logged at error level; a null result comes from an unknown type
            // code.
            Logger.error("[NetworkFactory] create network type:" + type + " [" + printAdapterID (new_adapter) + "]");
        } else {
            Logger.error("[NetworkFactory] unable to create network type:" + type);
        }

        return new_adapter;
    }

    public void setCurrentAdapter(NetworkAdapter adapter)
    {
        // Logs the adapter being replaced, not the new one.
        Logger.info("[NetworkFactory] set current adapter [" + printAdapterID (m_current_adapter) + "]");
        m_current_adapter = adapter;
    }

    public NetworkAdapter getCurrentAdapter()
    {
        return m_current_adapter;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (m_current_adapter == null) {
            Logger.error("[NetworkFactory] onActivityResult failed: no adapter [" + 0 + "]");
            return;
        }
        Logger.info("[NetworkFactory] call onActivityResult [" + printAdapterID (m_current_adapter) + "]");
        m_current_adapter.onActivityResult(requestCode, resultCode, data);
    }

    public void onResume ()
    {
        if (m_current_adapter == null) {
            Logger.error("[NetworkFactory] onResume failed: no adapter [" + 0 + "]");
            return;
        }
        Logger.info("[NetworkFactory] call onResume [" + printAdapterID (m_current_adapter) + "]");
        m_current_adapter.onResume();
    }
}
