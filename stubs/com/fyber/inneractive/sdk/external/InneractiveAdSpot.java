// Stand-in for the Fyber Marketplace SDK's ad spot (requests an ad for its unit controller; no network, no real ads).
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

public class InneractiveAdSpot {

    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    /** What the spot was filled with. */
    public static class AdContent {

        private final boolean videoAd;

        AdContent(boolean videoAd) {
            this.videoAd = videoAd;
        }

        public boolean isVideoAd() {
            return videoAd;
        }
    }

    private InneractiveUnitController unitController;
    private RequestListener requestListener;
    private String requestedSpotId;
    private InneractiveUnitController selectedUnitController;
    volatile boolean ready;

    public void addUnitController(InneractiveUnitController controller) {
        controller.spot = this;
        unitController = controller;
    }

    public void setRequestListener(RequestListener listener) {
        requestListener = listener;
    }

    /** Succeeds for a non-blank spot id; a blank one fails with INVALID_INPUT. */
    public void requestAd(InneractiveAdRequest request) {
        requestedSpotId = request.spotId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (requestListener == null) {
                return;
            }
            if (requestedSpotId == null || requestedSpotId.trim().isEmpty()) {
                requestListener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.INVALID_INPUT);
                return;
            }
            selectedUnitController = unitController;
            ready = true;
            requestListener.onInneractiveSuccessfulAdRequest(this);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public InneractiveUnitController getSelectedUnitController() {
        return selectedUnitController;
    }

    public String getRequestedSpotId() {
        return requestedSpotId;
    }

    /** A full-screen ad with a video content controller is a video ad. */
    public AdContent getAdContent() {
        return selectedUnitController == null ? null : new AdContent(selectedUnitController instanceof InneractiveFullscreenUnitController
                && ((InneractiveFullscreenUnitController) selectedUnitController).contentController != null);
    }

    public void destroy() {
        ready = false;
        requestListener = null;
        selectedUnitController = null;
    }
}
