// Stand-in for the HJ ads SDK (com.hzhj.openads): the result of a rewarded view.
package com.hzhj.openads;

public class HJRewardVerify {
    private final boolean reward;

    public HJRewardVerify(boolean reward) {
        this.reward = reward;
    }

    public boolean isReward() {
        return reward;
    }
}
