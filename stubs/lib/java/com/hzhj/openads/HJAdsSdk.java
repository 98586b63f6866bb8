// Stand-in for the HJ ads SDK (com.hzhj.openads), a closed ad network SDK that is not rebuilt here:
// it starts and keeps its settings, and serves no ads (see HJAdsSdkReward).
package com.hzhj.openads;

import android.content.Context;

public class HJAdsSdk {
    private static final HJAdsSdk INSTANCE = new HJAdsSdk();
    private boolean personalized;
    private String appId;

    public static HJAdsSdk sharedAds() {
        return INSTANCE;
    }

    public void setPersonalizedAdvertisingOn(boolean on) {
        personalized = on;
    }

    public void startWithAppId(Context context, String appId) {
        this.appId = appId;
    }
}
