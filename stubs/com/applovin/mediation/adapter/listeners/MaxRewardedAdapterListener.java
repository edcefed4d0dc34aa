// Stand-in for AppLovin MAX's MaxRewardedAdapterListener (com.applovin.mediation.adapter.listeners): how a rewarded adapter reports to MAX.
package com.applovin.mediation.adapter.listeners;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxRewardedAdapterListener {
    void onRewardedAdLoaded();

    void onRewardedAdLoadFailed(MaxAdapterError error);

    void onRewardedAdDisplayed();

    void onRewardedAdDisplayFailed(MaxAdapterError error);

    void onUserRewarded(MaxReward reward);

    void onRewardedAdHidden();
}
