// Stand-in for the maio SDK's rewarded load callback.
package jp.obvanex.sdk.android.v2.rewarded

interface IRewardedLoadCallback {
    fun loaded(rewardedObject: Rewarded)
    fun failed(rewardedObject: Rewarded, errorCode: Int)
}
