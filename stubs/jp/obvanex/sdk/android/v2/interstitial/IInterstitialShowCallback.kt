// Stand-in for the maio SDK's interstitial show callback.
package jp.obvanex.sdk.android.v2.interstitial

interface IInterstitialShowCallback {
    fun opened(ad: Interstitial)
    fun closed(ad: Interstitial)
    fun clicked(ad: Interstitial)
    fun failed(ad: Interstitial, errorCode: Int)
}
