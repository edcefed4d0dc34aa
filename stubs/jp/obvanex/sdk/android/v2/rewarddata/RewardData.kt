// Stand-in for the maio SDK's reward data handed to the rewarded callback.
package jp.obvanex.sdk.android.v2.rewarddata

class RewardData(val value: String)
