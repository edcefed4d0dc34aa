// Stand-in for the InMobi SDK's interstitial / rewarded ad (no network, no real ads).
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.HashMap;

public class InMobiInterstitial {

    private final long placementId;
    private final InterstitialAdEventListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /** Succeeds for a placement id above 0; any other id fails with a request status. */
    public void load() {
        main.post(() -> {
            if (placementId <= 0) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus("invalid placement id: " + placementId));
                return;
            }
            ready = true;
            listener.onAdLoadSucceeded(this, new AdMetaInfo());
        });
    }

    /** Shows the loaded ad once: displayed, rewards unlocked, dismissed. */
    public void show() {
        main.post(() -> {
            if (!ready) {
                listener.onAdDisplayFailed(this);
                return;
            }
            ready = false;
            listener.onAdDisplayed(this, new AdMetaInfo());
            // Every show unlocks empty rewards here; InMobi unlocks rewards only on rewarded
            // placements.
            listener.onRewardsUnlocked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }
}
