// Stand-in for the Mintegral SDK's interstitial handler (no network, no real ads).
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public class MBNewInterstitialHandler {

    private final MBridgeIds ids;
    private final Handler main = new Handler(Looper.getMainLooper());
    private NewInterstitialListener listener;
    private volatile boolean ready;

    public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /** No video plays, so there is no sound to mute. */
    public void playVideoMute(int muteStatus) {
    }

    /** Succeeds for non-blank ids; a blank placement or unit id fails with the SDK's message. */
    public void load() {
        main.post(() -> {
            if (isBlank(ids.getPlacementId()) || isBlank(ids.getUnitId())) {
                listener.onResourceLoadFail(ids, "placement id or unit id is empty");
                return;
            }
            ready = true;
            listener.onLoadCampaignSuccess(ids);
            listener.onResourceLoadSuccess(ids);
        });
    }

    /** Shows the loaded ad once: show, video complete, close. */
    public void show() {
        main.post(() -> {
            if (!ready) {
                listener.onShowFail(ids, "no ad is loaded");
                return;
            }
            ready = false;
            listener.onAdShow(ids);
            listener.onVideoComplete(ids);
            // Closing follows at once here; Mintegral reports the close only when the user
            // dismisses the ad.
            listener.onAdClose(ids, new RewardInfo());
        });
    }

    public void clearVideoCache() {
        ready = false;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
