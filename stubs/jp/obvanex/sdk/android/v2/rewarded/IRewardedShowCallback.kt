// Stand-in for the maio SDK's rewarded show callback.
package jp.obvanex.sdk.android.v2.rewarded

import jp.obvanex.sdk.android.v2.rewarddata.RewardData

interface IRewardedShowCallback {
    fun opened(ad: Rewarded)
    fun closed(ad: Rewarded)
    fun clicked(ad: Rewarded)
    fun rewarded(ad: Rewarded, reward: RewardData)
    fun failed(ad: Rewarded, errorCode: Int)
}
