// Stand-in for AppLovin MAX's MediationAdapterBase (com.applovin.mediation.adapters): base of adapters, which MAX builds by class name with (AppLovinSdk).
package com.applovin.mediation.adapters;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {

    public MediationAdapterBase(AppLovinSdk sdk) {
    }

    /** The reward to hand to MAX in onUserRewarded. */
    protected MaxReward getReward() {
        return new MaxReward();
    }
}
