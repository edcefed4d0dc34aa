// Stand-in for the maio SDK's internal banner container listener (BannerAdListener).
package jp.obvanex.sdk.android.v2.banner

import jp.obvanex.sdk.android.v2.banner.container.AdContainer

internal interface BannerAdListener {
    fun onLoad(container: AdContainer)
    fun onImpression(container: AdContainer)
    fun onClick(container: AdContainer)
    fun onFailed(container: AdContainer, error: BannerAdError)
    fun onLeftApplication(container: AdContainer)
    fun onFinish(container: AdContainer): Boolean
    fun onReward(container: AdContainer, reward: String): Boolean
}
