// Stand-in for the maio SDK's interstitial load callback.
package jp.obvanex.sdk.android.v2.interstitial

interface IInterstitialLoadCallback {
    fun loaded(interstitialObject: Interstitial)
    fun failed(interstitialObject: Interstitial, errorCode: Int)
}
