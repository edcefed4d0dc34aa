// Stand-in for the InMobi SDK's interstitial (and rewarded) event listener.
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

/**
 * Every callback is abstract here; InMobi's version gives each an empty default body.
 */
public abstract class InterstitialAdEventListener {
    public abstract void onRequestPayloadCreated(byte[] payload);

    public abstract void onRequestPayloadCreationFailed(InMobiAdRequestStatus status);

    public abstract void onAdFetchSuccessful(InMobiInterstitial ad, AdMetaInfo info);

    public abstract void onAdFetchFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

    public abstract void onAdLoadSucceeded(InMobiInterstitial ad, AdMetaInfo info);

    public abstract void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

    public abstract void onAdWillDisplay(InMobiInterstitial ad);

    public abstract void onAdDisplayed(InMobiInterstitial ad, AdMetaInfo info);

    public abstract void onAdDisplayFailed(InMobiInterstitial ad);

    public abstract void onAdImpression(InMobiInterstitial ad);

    public abstract void onAdClicked(InMobiInterstitial ad, Map<Object, Object> params);

    public abstract void onRewardsUnlocked(InMobiInterstitial ad, Map<Object, Object> rewards);

    public abstract void onUserLeftApplication(InMobiInterstitial ad);

    public abstract void onAdDismissed(InMobiInterstitial ad);
}
