// Stand-in for Google Mobile Ads' AdManagerAdView (com.google.android.gms.ads.admanager): only looked up by name, to find the AdMob library present.
package com.google.android.gms.ads.admanager;

public class AdManagerAdView {
}
