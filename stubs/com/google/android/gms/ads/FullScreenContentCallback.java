// Stand-in for Google Mobile Ads' FullScreenContentCallback (com.google.android.gms.ads).
package com.google.android.gms.ads;

/**
 * Every method is abstract here; Google Mobile Ads gives each an empty body.
 */
public abstract class FullScreenContentCallback {

    public abstract void onAdShowedFullScreenContent();

    public abstract void onAdImpression();

    public abstract void onAdClicked();

    public abstract void onAdDismissedFullScreenContent();

    public abstract void onAdFailedToShowFullScreenContent(AdError error);
}
