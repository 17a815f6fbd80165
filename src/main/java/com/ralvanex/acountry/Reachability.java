/*
 * Classifies the active network as Wi-Fi, mobile or unknown. A missing context or system service,
 * no active network, and any exception all yield NET_REACHABILITY_UNKNOWN.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Reachability
{
    public static final int NET_REACHABILITY_ETHERNET = 3;
    public static final int NET_REACHABILITY_MOBILE_NETWORK = 2;
    public static final int NET_REACHABILITY_UNKNOWN = 0;
    public static final int NET_REACHABILITY_WIFY = 1;

    private ACountryBase activity;
    
    public Reachability( ACountryBase activity )
    {
        this.activity = activity;
    }
    
    public int getNetworkReachability()
    {
        try
        {
            // The activity serves as the Context for system service lookups.
            Context context = activity;
            if (context == null)
            {
                Logger.error("[Reachability] context is null");
                return NET_REACHABILITY_UNKNOWN;
            }
            
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
            {
                Logger.error("[Reachability] ConnectivityManager is null");
                return NET_REACHABILITY_UNKNOWN;
            }
            
            // With no active network, for example in airplane mode, this returns null and the
            // result is unknown.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (null == info)
            {
                Logger.error("[Reachability] not found active network");
                return NET_REACHABILITY_UNKNOWN;
            }
            
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                return NET_REACHABILITY_WIFY;
            }
            
            // A mobile connection counts only if the telephony service reports a known network
            // type. Otherwise, and for any other connection type, control falls through to
            // unknown.
            if (info.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager == null)
                {
                    Logger.error("[Reachability] TelephonyManager is null");
                    return NET_REACHABILITY_UNKNOWN;
                }
                
                if (telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN)
                {
                    return NET_REACHABILITY_MOBILE_NETWORK;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception thrown by the system service calls is logged, then the method returns
            // unknown.
            Logger.error("[Reachability] exception: " + e.toString());
        }
        
        return NET_REACHABILITY_UNKNOWN;
    }
}
