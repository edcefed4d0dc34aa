/*
 * Wraps a Mintegral MBBannerView in the BannerWorker contract. initWorker requires app_key,
 * app_id, placement_id and unit_id, starts the Mintegral SDK from a configuration map, and builds
 * the view with its size, listener and layout params in one step; preload then only calls load on
 * that view. A listener created once reports clicks and load results and stores the ad info on
 * success, and isPrepared checks that info together with the view. destroy releases the view and
 * clears all three fields, so initWorker must run again before another load can happen.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

class BannerWorker_Mintegral(private val adNetworkKey: String) : BannerWorker() {

    /**
     * Created in initWorker and released in destroy. While it is null, preload only logs and play
     * reports AD_NOT_READY.
     */
    private var bannerView: MBBannerView? = null
    /**
     * Set in onLoadSuccessed after the success notification; isPrepared needs it to be non-null.
     */
    private var adInfo: AdfurikunNativeAdInfo? = null
    /**
     * Created lazily by getAdListener and cleared in destroy.
     */
    private var adListener: BannerAdListener? = null

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun getNativeAdView(): View? {
        return bannerView
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: init")
        // A null application context returns without notifying failure or saving state.
        val applicationContext: Context = AdfurikunSdk.getAppContext() ?: return
        val params = getOptions()
        // Missing options become empty strings, so the blank checks below treat missing and blank
        // values alike.
        val appKey = params?.getString("app_key") ?: ""
        val appId = params?.getString("app_id") ?: ""
        val placementId = params?.getString("placement_id") ?: ""
        val unitId = params?.getString("unit_id") ?: ""

        if (appKey.isBlank() || appId.isBlank()) {
            val message = "${getLogTag()}: init is failed. app_key is empty or app_id is empty"
            LogUtil.d("adfurikun", message)
            notifyInitFail(message)
            return
        }

        // Both ids are checked before any SDK call, because the banner view built below is
        // initialized with them.
        if (placementId.isBlank() || unitId.isBlank()) {
            val message = "${getLogTag()}: init is failed. placement_id is empty or unit_id is empty"
            LogUtil.d("adfurikun", message)
            notifyInitFail(message)
            return
        }

        FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)

        val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
        val map = mBridgeSDK.getMBConfigurationMap(appId, appKey)
        // When the configuration map is null, the SDK settings and init call are skipped, but the
        // banner view is still built below.
        if (map != null) {
            AdNetworkSetting.setMintegral(applicationContext, mBridgeSDK)
            mBridgeSDK.init(map, applicationContext, object : SDKInitStatusListener {
                override fun onInitFail(message: String?) {
                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                    LogUtil.d("adfurikun", "${getLogTag()}: SDKInitStatusListener.onInitFail message: $message")
                }

                override fun onInitSuccess() {
                    mIsSdkInitialized = true
                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                    LogUtil.d("adfurikun", "${getLogTag()}: SDKInitStatusListener.onInitSuccess")
                }
            })
        }

        // init banner
        bannerView = MBBannerView(applicationContext).also {
            it.init(BannerSize(
                if (isRectangle()) { 2 } else { 4 },
                0,
                0), placementId, unitId)
            // The listener comes from getAdListener, so a repeated initWorker reuses the same
            // listener object until destroy clears it.
            it.setBannerAdListener(getAdListener())

            // The layout is 300x250 dp for a rectangle and 320x50 dp otherwise, converted to
            // pixels by Util.convertDpToPx with the application context.
            it.layoutParams = ViewGroup.LayoutParams(
                Util.convertDpToPx(
                    applicationContext,
                    if (isRectangle()) { 300 } else { 320 }),
                Util.convertDpToPx(
                    applicationContext,
                    if (isRectangle()) { 250 } else { 50 })
            )
        }

        mSdkVersion = "MAL_17.0.61"
        LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isPrepared(): Boolean {
        // Both a view and a completed load are required; adInfo is set only by a load success that
        // carries ids.
        val result = bannerView != null && adInfo != null
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $result")
        return result
    }

    override fun preload() {
        // super.preload runs only when the view exists, so a worker whose init stopped early never
        // enters the loading state.
        bannerView?.let {
            super.preload()
            it.load()
        } ?: run {
            LogUtil.d("adfurikun", "${getLogTag()}: preload - zone_id is null. can not init")
        }
    }

    override fun play() {
        // Only the view's existence is checked here. isMovieFinished ensures that only the first
        // call starts a viewable checker.
        bannerView?.let {
            if (!isMovieFinished) {
                isMovieFinished = true
                createViewableChecker()
            }
        } ?: run {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
        }
    }

    override fun destroy() {
        super.destroy()
        // The view is released before the reference is dropped; a null view makes this a no-op.
        bannerView?.release()
        bannerView = null
        adInfo = null
        adListener = null
    }

    private fun getAdListener(): BannerAdListener? {
        // Built once and cached, so every call until destroy returns the same listener instance.
        if (adListener == null) {
            adListener = object : BannerAdListener {
                override fun closeFullScreen(ids: MBridgeIds?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: BannerAdListener.closeFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onClick(ids: MBridgeIds?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: BannerAdListener.onClick placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    notifyClick()
                }

                override fun onCloseBanner(ids: MBridgeIds?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: BannerAdListener.onCloseBanner placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLeaveApp(ids: MBridgeIds?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: BannerAdListener.onLeaveApp placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: BannerAdListener.onLoadFailed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                    // Only the message is supplied; the error code falls back to the defaults of
                    // sendLoadFail and AdNetworkError.
                    sendLoadFail(getAdNetworkKey(), errorMessage = message)
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMessage = message))
                }

                override fun onLoadSuccessed(ids: MBridgeIds?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: BannerAdListener.onLoadSuccessed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    // A success with null ids neither notifies nor sets adInfo, so isPrepared
                    // stays false. When ids are present, the placement id becomes the ad id.
                    ids?.let {
                        val info = if (isRectangle()) {
                            AdfurikunRectangleAdInfo(this@BannerWorker_Mintegral, getAdNetworkKey(), it.placementId)
                        } else {
                            AdfurikunBannerAdInfo(this@BannerWorker_Mintegral, getAdNetworkKey(), it.placementId)
                        }
                        notifyLoadSuccess(info)
                        adInfo = info
                    }
                }

                override fun onLogImpression(ids: MBridgeIds?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: BannerAdListener.onLogImpression placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun showFullScreen(ids: MBridgeIds?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: BannerAdListener.showFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }
            }
        }
        return adListener
    }
}
