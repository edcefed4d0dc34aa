// Stand-in for the maio SDK's banner listener interface (MaioBannerListener).
package jp.obvanex.sdk.android.v2.banner

public interface MaioBannerListener {
    public fun loaded(view: MaioBannerView)
    public fun failedToLoad(view: MaioBannerView, errorCode: Int)
    public fun failedToShow(view: MaioBannerView, errorCode: Int)
    public fun impression(view: MaioBannerView)
    public fun clicked(view: MaioBannerView)
    public fun leftApplication(view: MaioBannerView)
}
