/*
 * Creates the concrete social network adapters for the base factory, chosen by a numeric type
 * code.
 */
package com.ralvanex.acountry.socnetapi;

import com.ralvanex.acountry.ACountryBase;

public class NetworkFactory extends NetworkFactoryBase {

    public NetworkFactory(ACountryBase activity) {
        super(activity);
    }
    @Override
    protected NetworkAdapter internalCreateAdapter(int type, int flags) {
        // Type 1 gives the Facebook adapter, 14 the Kakao service and 6 the SQ adapter; any other
        // code returns null, which createAdapter logs as a failure.
        switch (type) {
            case 1:
                return new FacebookAdapter(activity, this);
            case 14:
                return new KakaoService(activity, this);
            case 6:
                return new SQAdapter(activity, this);
            default:
                return null;
        }
    }

    @Override
    public int isNetworkAvailable(int network) {
        return super.isNetworkAvailable(network);
    }
}
