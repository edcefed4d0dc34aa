// Stand-in for the maio SDK's banner ad request (BannerAdRequest).
package jp.obvanex.sdk.android.v2.banner

internal class BannerAdRequest(
    val zoneId: String,
    val size: MaioBannerSize,
    val test: Boolean,
    val bidData: String?
)
