// Stand-in for the Unity Ads SDK (com.unity3d.ads): only the members this project calls.
package com.unity3d.ads.metadata;

import android.content.Context;

public class PlayerMetaData {
    private static String sCommittedServerId;
    private String serverId;

    public PlayerMetaData(Context context) {
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void commit() {
        sCommittedServerId = serverId;
    }
}
