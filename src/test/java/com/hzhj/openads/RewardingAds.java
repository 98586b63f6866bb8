package com.hzhj.openads;

/** Test-only: makes the ad stand-in fill and reward every request, for the unlock gate's own counting. */
public final class RewardingAds {
    private RewardingAds() {
    }

    public static void on() {
        HJAdsSdkReward.source = new HJAdsSdkReward.AdSource() {
            @Override
            public boolean fill(com.hzhj.openads.req.HJRewardAdRequest request) {
                return true;
            }

            @Override
            public boolean rewards() {
                return true;
            }
        };
    }

    public static void off() {
        HJAdsSdkReward.source = null;
    }
}
