/*
 * Adapts the Vungle banner SDK to the BannerWorker contract. initWorker reads application_id and
 * placement_reference_id from the options, saves an INITIALIZING state for the network and starts
 * the process-wide Vungle SDK unless it is already running. preload then builds a new
 * VungleBannerView, sized MREC or BANNER, and starts its load. The view's listener reports back
 * through notifyLoadSuccess, notifyLoadFail, notifyClick and notifyMovieFailed and sets
 * isAdLoaded, which isPrepared checks together with a non-null view. The working order is
 * initWorker, preload, then play, and destroy finishes the view and detaches its listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError

internal open class BannerWorker_Vungle(private val adNetworkKey: String) : BannerWorker() {

    /**
     * Holds the view from the latest preload; getNativeAdView returns it and destroy sets it back
     * to null.
     */
    private var bannerView: VungleBannerView? = null
    /**
     * Read in initWorker; while it is null, preload returns before doing anything.
     */
    private var placementReferenceId: String? = null
    /**
     * Reset at the start of every preload and set only in onAdLoaded, so it tracks the load of the
     * newest view.
     */
    private var isAdLoaded = false
    /**
     * Recomputed on each read: a rectangle worker asks for MREC, any other for BANNER.
     */
    private val adSize: VungleAdSize
        get() {
            return if (isRectangle()) {
                VungleAdSize.MREC
            } else {
                VungleAdSize.BANNER
            }
        }

    override fun destroy() {
        super.destroy()
        // The view is finished before its listener is cleared, so any late callbacks from it no
        // longer reach this worker.
        bannerView?.also {
            it.finishAd()
            it.setAdListener(null)
        }
        bannerView = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", getLogTag() + ": init")
        // Without an app context, init stops here and no failure is reported.
        val context = AdfurikunSdk.getAppContext() ?: return
        val appId = getOptions()?.getString("application_id")
        // Only a missing key counts as a failure here; the placement id is checked separately
        // below.
        if (appId == null) {
            val msg = getLogTag() + ": init is failed. application_id is empty"
            LogUtil.d("adfurikun", msg)
            notifyInitFail(msg)
            return
        }
        placementReferenceId = getOptions()?.getString("placement_reference_id")
        // A missing or blank placement id skips SDK setup and goes to the run block, which reports
        // the init failure.
        placementReferenceId?.takeIf { it.isNotBlank() }?.also {
            // INITIALIZING is saved before the SDK starts; the success callback, the error
            // callback and the already-initialized branch each reset it to NOTHING.
            FileUtil.saveAdnwState(
                getAppId(),
                getAdNetworkKey(),
                FileUtil.AdnwState.INITIALIZING
            )
            AdNetworkSetting.setVungle()
            // The Vungle SDK is initialized once per process, so a later worker marks itself
            // initialized right away instead of calling init again.
            if (!VungleAds.isInitialized()) {
                VungleAds.init(
                    context,
                    appId,
                    object : InitializationListener {
                        // On error the state is reset and the error is logged, but notifyInitFail
                        // is not called and mIsSdkInitialized stays false.
                        override fun onError(vungleError: VungleError) {
                            FileUtil.saveAdnwState(
                                getAppId(),
                                getAdNetworkKey(),
                                FileUtil.AdnwState.NOTHING
                            )
                            LogUtil.e("adfurikun", getLogTag() + ": InitializationListener.onError, reason: ${vungleError.localizedMessage}")
                        }

                        override fun onSuccess() {
                            // isSdkInitialized needs this flag and VungleAds.isInitialized() to
                            // both be true.
                            mIsSdkInitialized = true
                            FileUtil.saveAdnwState(
                                getAppId(),
                                getAdNetworkKey(),
                                FileUtil.AdnwState.NOTHING
                            )
                            LogUtil.d("adfurikun", getLogTag() + ": InitializationListener.onSuccess")
                        }
                    }
                )
                // Read right after init is called, without waiting for the listener callback.
                mSdkVersion = VungleAds.getSdkVersion()
                LogUtil.d("adfurikun", getLogTag() + ": >>>>>> sdk_version:" + mSdkVersion)
            } else {
                FileUtil.saveAdnwState(
                    getAppId(),
                    getAdNetworkKey(),
                    FileUtil.AdnwState.NOTHING
                )
                mIsSdkInitialized = true
            }
        } ?: run {
            val msg = getLogTag() + ": init is failed. placement_id is empty"
            LogUtil.d("adfurikun", msg)
            notifyInitFail(msg)
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.VUNGLE)
    }

    override fun isPrepared(): Boolean {
        val prepared = bannerView != null && isAdLoaded
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $prepared")
        return prepared
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun play() {
        if (isPrepared()) {
            // A second play while one is already running does nothing.
            if (!mIsPlaying) {
                mIsPlaying = true
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
        }
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized && VungleAds.isInitialized()
    }

    override fun preload() {
        // Captured here so that onAdLoaded can build the ad info with this id.
        val placementId: String = placementReferenceId ?: return
        super.preload()
        val context = AdfurikunSdk.getAppContext() ?: return
        isAdLoaded = false
        // A fresh view is created per load; the previous one is finished and loses its listener
        // first.
        bannerView?.also {
            it.finishAd()
            it.setAdListener(null)
        }
        val view = VungleBannerView(context, placementReferenceId ?: "", adSize)
        view.setAdListener(object : BannerAdListener {
            override fun onAdClicked(baseAd: BaseAd) {
                LogUtil.d("adfurikun", getLogTag() + ": BaseAdListener.onAdClicked")
                notifyClick()
            }

            override fun onAdEnd(baseAd: BaseAd) {
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                // mIsLoading is cleared on both load outcomes, success and failure.
                mIsLoading = false
                LogUtil.e(
                    "adfurikun",
                    getLogTag() + ": BaseAdListener.onAdFailedToLoad baseAd.placementId:" + baseAd.placementId
                )

                LogUtil.e("adfurikun", adError.toString())
                // The Vungle code and message go to sendLoadFail, while the listener gets an
                // AdNetworkError that carries only the network key.
                sendLoadFail(getAdNetworkKey(), adError.code, adError.localizedMessage)
                notifyLoadFail(AdNetworkError(getAdNetworkKey()))
            }

            // Any play failure is reported as INTERNAL_ERROR, along with the Vungle error code and
            // message.
            override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                notifyMovieFailed(
                    AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR),
                    adError.code,
                    adError.errorMessage
                )
            }

            override fun onAdImpression(baseAd: BaseAd) {
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {
                LogUtil.d("adfurikun", getLogTag() + ": BaseAdListener.onAdLeftApplication")
            }

            override fun onAdLoaded(baseAd: BaseAd) {
                mIsLoading = false
                isAdLoaded = true
                // The info type follows the same isRectangle choice as adSize.
                val adfurikunNativeAdInfo: AdfurikunNativeAdInfo =
                    if (isRectangle()) {
                        AdfurikunRectangleAdInfo(this@BannerWorker_Vungle, getAdNetworkKey(), placementId)
                    } else {
                        AdfurikunBannerAdInfo(this@BannerWorker_Vungle, getAdNetworkKey(), placementId)
                    }
                adfurikunNativeAdInfo.mediaTypeStatus = "Image"
                notifyLoadSuccess(adfurikunNativeAdInfo)
                LogUtil.d(
                    "adfurikun",
                    "${getLogTag()}: BaseAdListener.onAdLoaded baseAd.placementId:${baseAd.placementId}, baseAd.creativeId:${baseAd.creativeId}"
                )
                creativeId = baseAd.creativeId
            }

            override fun onAdStart(baseAd: BaseAd) {
            }
        })
        view.load()
        // The field is assigned after load() is called on the new view.
        bannerView = view
    }

}
