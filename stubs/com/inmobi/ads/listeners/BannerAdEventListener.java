// Stand-in for the InMobi SDK's banner event listener.
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.util.Map;

/**
 * Every callback is abstract here; InMobi's version gives each an empty default body.
 */
public abstract class BannerAdEventListener {
    public abstract void onRequestPayloadCreated(byte[] payload);

    public abstract void onRequestPayloadCreationFailed(InMobiAdRequestStatus status);

    public abstract void onAdFetchSuccessful(InMobiBanner banner, AdMetaInfo info);

    public abstract void onAdFetchFailed(InMobiBanner banner, InMobiAdRequestStatus status);

    public abstract void onAdLoadSucceeded(InMobiBanner banner, AdMetaInfo info);

    public abstract void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

    public abstract void onAdDisplayed(InMobiBanner banner);

    public abstract void onAdImpression(InMobiBanner banner);

    public abstract void onAdClicked(InMobiBanner banner, Map<Object, Object> params);

    public abstract void onRewardsUnlocked(InMobiBanner banner, Map<Object, Object> rewards);

    public abstract void onUserLeftApplication(InMobiBanner banner);

    public abstract void onAdDismissed(InMobiBanner banner);
}
