// Stand-in for the IronSource SDK's demand-only ad API (interstitial, rewarded video, banner; no network, no real ads).
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Demand-only loads here need no prior initISDemandOnly, which the IronSource SDK requires before
 * loading; this stub offers no init at all.
 */
public class IronSource {

    private static final Set<String> readyInterstitials = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> availableRewardedVideos = Collections.synchronizedSet(new HashSet<>());
    private static final Map<String, ISDemandOnlyBannerLayout> banners = Collections.synchronizedMap(new HashMap<>());
    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener rewardedVideoListener;

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return availableRewardedVideos.contains(instanceId);
    }

    /** Succeeds for a non-blank instance id; a blank one fails with an IronSourceError. */
    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        post(() -> {
            if (isBlank(instanceId)) {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, new IronSourceError(1, "instance id is empty"));
                return;
            }
            readyInterstitials.add(instanceId);
            interstitialListener.onInterstitialAdReady(instanceId);
        });
    }

    /** Shows the loaded ad once: opened, closed. */
    public static void showISDemandOnlyInterstitial(String instanceId) {
        post(() -> {
            if (!readyInterstitials.remove(instanceId)) {
                interstitialListener.onInterstitialAdShowFailed(instanceId, new IronSourceError(2, "no ad is loaded"));
                return;
            }
            // Closed follows opened at once here; the IronSource SDK reports closed only when the
            // user shuts the ad, and may report a click in between, which this stub never does.
            interstitialListener.onInterstitialAdOpened(instanceId);
            interstitialListener.onInterstitialAdClosed(instanceId);
        });
    }

    /** Succeeds for a non-blank instance id; a blank one fails with an IronSourceError. */
    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        post(() -> {
            if (isBlank(instanceId)) {
                rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, new IronSourceError(1, "instance id is empty"));
                return;
            }
            availableRewardedVideos.add(instanceId);
            rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
        });
    }

    /** Shows the loaded ad once: opened, rewarded, closed. */
    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        post(() -> {
            if (!availableRewardedVideos.remove(instanceId)) {
                rewardedVideoListener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(2, "no ad is loaded"));
                return;
            }
            // All three callbacks come in one post; in the IronSource SDK closing waits for the
            // user.
            rewardedVideoListener.onRewardedVideoAdOpened(instanceId);
            rewardedVideoListener.onRewardedVideoAdRewarded(instanceId);
            rewardedVideoListener.onRewardedVideoAdClosed(instanceId);
        });
    }

    /** An empty banner view of the given size; loading puts the placeholder in it. */
    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        ISDemandOnlyBannerLayout layout = new ISDemandOnlyBannerLayout(activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(dp(activity, size.width), dp(activity, size.height)));
        return layout;
    }

    /** Succeeds for a non-blank instance id (a plain "AD" placeholder; a click reports a click); a blank one fails. */
    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId) {
        if (layout == null) {
            return;
        }
        post(() -> {
            ISDemandOnlyBannerListener listener = layout.getBannerDemandOnlyListener();
            if (listener == null) {
                return;
            }
            if (isBlank(instanceId)) {
                listener.onBannerAdLoadFailed(instanceId, new IronSourceError(1, "instance id is empty"));
                return;
            }
            banners.put(instanceId, layout);
            TextView ad = new TextView(activity);
            ad.setText("AD");
            ad.setGravity(Gravity.CENTER);
            ad.setBackgroundColor(Color.LTGRAY);
            layout.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // A click only reports onBannerAdClicked; no landing page opens and
            // onBannerAdLeftApplication never fires, unlike IronSource.
            layout.setOnClickListener(v -> {
                ISDemandOnlyBannerListener current = layout.getBannerDemandOnlyListener();
                if (current != null) {
                    current.onBannerAdClicked(instanceId);
                }
            });
            // onBannerAdShown is never called here, though the IronSource SDK reports it once the
            // banner is displayed.
            listener.onBannerAdLoaded(instanceId);
        });
    }

    public static void destroyISDemandOnlyBanner(String instanceId) {
        ISDemandOnlyBannerLayout layout = banners.remove(instanceId);
        if (layout != null) {
            layout.setOnClickListener(null);
            layout.removeAllViews();
        }
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int dp(Activity activity, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}
