// Stand-in for the Vungle SDK's ad object passed to listeners.
package com.vungle.ads;

public class BaseAd {

    private final String placementId;

    BaseAd(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    /** The stand-in serves no creative, so there is no creative id. */
    public String getCreativeId() {
        return null;
    }
}
