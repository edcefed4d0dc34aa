// Stand-in for Pangle's PAGAppOpenAd (com.bytedance.sdk.openadsdk.api.open): no network, no real ad; any non-blank slot id loads.
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public class PAGAppOpenAd {
    private PAGAppOpenAdInteractionCallback callback;
    private boolean shown;

    private PAGAppOpenAd() {
    }

    public static void loadAd(String slotId, PAGAppOpenRequest request, PAGAppOpenAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (slotId == null || slotId.trim().isEmpty()) {
                listener.onError(1, "slot id is blank");
            } else {
                listener.onAdLoaded(new PAGAppOpenAd());
            }
        });
    }

    public void setAdInteractionListener(PAGAppOpenAdInteractionCallback callback) {
        this.callback = callback;
    }

    /** An ad shows once (showed, then dismissed); showing it again fails. */
    public void show(Activity activity) {
        boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) {
                return;
            }
            if (again) {
                callback.onAdShowFailed(new PAGErrorModel(2, "the ad was already shown"));
                return;
            }
            // The activity goes unused and nothing opens full screen, so dismissal follows showing
            // at once, where Pangle waits for the user to close the ad.
            callback.onAdShowed();
            callback.onAdDismissed();
        });
    }
}
