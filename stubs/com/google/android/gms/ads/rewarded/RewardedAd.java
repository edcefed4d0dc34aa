// Stand-in for Google Mobile Ads' RewardedAd (com.google.android.gms.ads.rewarded): only looked up by name, to find the AdMob library present.
package com.google.android.gms.ads.rewarded;

public class RewardedAd {
}
