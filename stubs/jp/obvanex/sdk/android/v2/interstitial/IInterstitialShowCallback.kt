// Stand-in for the maio SDK's interstitial show callback.
package jp.obvanex.sdk.android.v2.interstitial

interface IInterstitialShowCallback {
    fun opened(interstitialObject: Interstitial)
    fun closed(interstitialObject: Interstitial)
    fun clicked(interstitialObject: Interstitial)
    fun failed(interstitialObject: Interstitial, errorCode: Int)
}
