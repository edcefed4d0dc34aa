// Stand-in for the Fyber Marketplace SDK's full-screen unit controller (no real ads).
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {

    InneractiveFullscreenVideoContentController contentController;
    private InneractiveFullscreenAdEventsListener eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public void addContentController(InneractiveFullscreenVideoContentController controller) {
        contentController = controller;
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
        eventsListener = listener;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        rewardedListener = listener;
    }

    /** Shows the filled ad once: impression, video completed, rewarded (when listened for), dismissed. */
    public void show(Activity activity) {
        InneractiveAdSpot shown = spot;
        // All events fire in one main-thread post; in the Fyber SDK they follow playback and the
        // user closing the ad.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (eventsListener == null) {
                return;
            }
            if (shown == null || !shown.ready) {
                eventsListener.onAdEnteredErrorState(shown, new AdDisplayError("no ad is loaded"));
                return;
            }
            shown.ready = false;
            eventsListener.onAdImpression(shown);
            if (contentController != null && contentController.eventsListener != null) {
                contentController.eventsListener.onCompleted();
            }
            if (rewardedListener != null) {
                rewardedListener.onAdRewarded(shown);
            }
            eventsListener.onAdDismissed(shown);
        });
    }
}
