// Stand-in for the HJ ads SDK's rewarded video (com.hzhj.openads): there is no ad network here, so every
// load reports "no ad available" through onVideoAdLoadError and nothing is ever rewarded.
package com.hzhj.openads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;
import com.hzhj.openads.req.HJRewardAdRequest;

import java.util.Map;

public class HJAdsSdkReward {
    /** Where ads come from; none here. Package-private: only code in this package can supply one. */
    interface AdSource {
        /** @return true when an ad was filled; a filled ad is shown and then rewarded as it says. */
        boolean fill(HJRewardAdRequest request);

        boolean rewards();
    }

    static AdSource source = null;

    private final HJRewardAdRequest request;
    private final HJOnAdsSdkRewardListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    public HJAdsSdkReward(Activity activity, HJRewardAdRequest request, HJOnAdsSdkRewardListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(() -> {
            AdSource s = source;
            if (s == null || !s.fill(request)) {
                ready = false;
                listener.onVideoAdLoadError(new HJAdError(204, "no ad available"), request.getPlacementId());
                return;
            }
            ready = true;
            listener.onVideoAdLoadSuccess(request.getPlacementId());
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(Map<String, Object> options) {
        if (!ready) return;
        ready = false;
        AdSource s = source;
        handler.post(() -> {
            listener.onVideoAdPlayStart();
            listener.onVideoAdPlayEnd();
            listener.onVideoRewarded(request.getPlacementId(), new HJRewardVerify(s != null && s.rewards()));
            listener.onVideoAdClosed();
        });
    }
}
