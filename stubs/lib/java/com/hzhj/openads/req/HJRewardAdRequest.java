// Stand-in for the HJ ads SDK (com.hzhj.openads): a rewarded ad request for one placement.
package com.hzhj.openads.req;

import java.util.Map;

public class HJRewardAdRequest {
    private final String placementId;
    private final String userId;
    private final Map<String, Object> options;

    public HJRewardAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
        this.userId = userId;
        this.options = options;
    }

    public String getPlacementId() {
        return placementId;
    }
}
