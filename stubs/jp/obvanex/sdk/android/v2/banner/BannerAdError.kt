// Stand-in for the maio SDK's banner error (BannerAdError).
package jp.obvanex.sdk.android.v2.banner

internal class BannerAdError(val code: Int)
