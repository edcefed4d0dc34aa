// Stand-in for the maio SDK's rewarded show callback.
package jp.obvanex.sdk.android.v2.rewarded

import jp.obvanex.sdk.android.v2.rewarddata.RewardData

interface IRewardedShowCallback {
    fun opened(rewardedObject: Rewarded)
    fun closed(rewardedObject: Rewarded)
    fun clicked(rewardedObject: Rewarded)
    fun rewarded(rewardedObject: Rewarded, rewardData: RewardData)
    fun failed(rewardedObject: Rewarded, errorCode: Int)
}
