// Stand-in for the HJ ads SDK (com.hzhj.openads): the rewarded video callbacks.
package com.hzhj.openads.listener;

import com.hzhj.openads.HJRewardVerify;
import com.hzhj.openads.domain.HJAdError;

public interface HJOnAdsSdkRewardListener {
    void onVideoAdPlayStart();

    void onVideoAdPlayEnd();

    void onVideoAdClicked();

    void onVideoRewarded(String adId, HJRewardVerify rewardVerify);

    void onVideoAdClosed();

    void onVideoAdLoadSuccess(String adId);

    void onVideoAdLoadError(HJAdError error, String adId);

    void onVideoAdPlayError(HJAdError error, String adId);
}
