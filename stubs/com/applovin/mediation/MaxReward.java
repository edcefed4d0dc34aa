// Stand-in for AppLovin MAX's MaxReward (com.applovin.mediation): the reward an adapter hands to MAX; nothing reads its label or amount.
package com.applovin.mediation;

public class MaxReward {
}
