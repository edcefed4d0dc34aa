// Stand-in for the maio SDK's interstitial load callback.
package jp.obvanex.sdk.android.v2.interstitial

interface IInterstitialLoadCallback {
    fun loaded(ad: Interstitial)
    fun failed(ad: Interstitial, errorCode: Int)
}
