/*
 * Adapts the Fyber Marketplace SDK to the BannerWorker contract for banner and rectangle slots.
 * initWorker reads app_id and placement_id from the options, starts the Fyber SDK and creates one
 * ad spot with an ad-view unit controller. preload must come after that, since it returns early
 * without the spot. preload sends a request through one cached request listener, whose success
 * callback notifies the host and then binds the creative into a new FrameLayout. That layout is
 * what getNativeAdView exposes and what play requires, and clicks reach the host through an events
 * listener rebuilt on each successful load.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener

open class BannerWorker_Fyber(
    private val adNetworkKey: String
) : BannerWorker() {

    /**
     * Created once in initWorker and reused by every preload; isPrepared reads its readiness.
     */
    private var adSpot: InneractiveAdSpot? = null
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    private var eventsListener: InneractiveAdViewEventsListener? = null
    /**
     * The placement_id option, copied in initWorker and sent with each request; if init stops
     * early this stays empty, but adSpot is then null too, so preload never sends it.
     */
    private var requestAdId = ""
    /**
     * Set only after a successful load finds a current activity and an ad-view controller; it is
     * built on that activity, not on the app context.
     */
    private var nativeAdView: FrameLayout? = null

    override fun getAdNetworkKey(): String = adNetworkKey

    override fun getAdNetworkName(): String = "Fyber"

    /**
     * Drops both listeners, so the next getRequestListener call builds a new request listener.
     */
    override fun destroy() {
        super.destroy()
        adSpot?.destroy()
        nativeAdView = null
        requestListener = null
        eventsListener = null
    }

    override fun getNativeAdView(): View? {
        return nativeAdView
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", getLogTag() + ": fyber init")
        val context = AdfurikunSdk.getAppContext() ?: return
        val appId = getOptions()?.getString("app_id")
        val placementId = getOptions()?.getString("placement_id")
        // isNullOrBlank covers a missing options bundle, a missing key and whitespace, so a
        // placement_id of " " also ends in notifyInitFail.
        if (appId.isNullOrBlank() || placementId.isNullOrBlank()) {
            val message = getLogTag() + ": init is failed. app_id or placement_id is empty"
            LogUtil.d("adfurikun", message)
            notifyInitFail(message)
            return
        }

        // INITIALIZING is saved before the SDK call, and NOTHING is saved right after the spot is
        // built without waiting for the Fyber init callback.
        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)
        requestAdId = placementId

        AdNetworkSetting.setFyber()

        // Initialize Fyber Marketplace
        InneractiveAdManager.initialize(context, appId, OnFyberMarketplaceInitializedListener { status ->
            logInitStatus(this, status)
        })

        // The unit controller added next is the one the success callback later expects to find as
        // selectedUnitController.
        adSpot = InneractiveAdSpotManager.get().createSpot()

        val controller = InneractiveAdViewUnitController()
        adSpot?.addUnitController(controller)

        mSdkVersion = InneractiveAdManager.getVersion()
        LogUtil.d("adfurikun", getLogTag() + ": >>>>>> sdk_version:" + mSdkVersion)
        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)

        // Marked initialized synchronously, whatever status the Fyber callback later reports; that
        // status is only logged.
        mIsSdkInitialized = true
    }

    private fun logInitStatus(fyber: BannerWorker_Fyber, status: OnFyberMarketplaceInitializedListener.FyberInitStatus) {
        LogUtil.d("adfurikun", fyber.getLogTag() + ": OnFyberMarketplaceInitializedListener.onFyberMarketplaceInitialized status: " + status.name)
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FYBER)
    }

    /**
     * Reflects only the spot's readiness, not whether nativeAdView has been bound, which play
     * checks separately.
     */
    override fun isPrepared(): Boolean {
        val flg = adSpot?.isReady == true
        LogUtil.d("adfurikun", getLogTag() + ": try isPrepared: " + flg)
        return flg
    }

    override fun play() {
        // A null view means no successful load has bound a layout yet. The host is told
        // AD_NOT_READY in that case.
        if (nativeAdView == null) {
            notifyMovieFailed(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
            return
        }

        // A repeat call while mIsPlaying is set returns without creating a second viewability
        // checker.
        if (mIsPlaying) {
            return
        }

        mIsPlaying = true

        createViewableChecker()
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    override fun isProvideTestMode(): Boolean = false

    override fun preload() {
        // Without a spot from initWorker nothing is requested, and super.preload is skipped as
        // well.
        val spot = adSpot ?: return
        super.preload()

        val request = InneractiveAdRequest(requestAdId)
        spot.setRequestListener(getRequestListener())
        spot.requestAd(request)
    }

    /**
     * Stores a new listener object on each call; only onAdClicked reaches the host through
     * notifyClick, and every other event is only logged.
     */
    private fun createEventsListener() : InneractiveAdViewEventsListener {
        eventsListener = object: InneractiveAdViewEventsListener {
            override fun onAdClicked(spot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", getLogTag() + ": InneractiveAdViewEventsListener.onAdClicked adSpotId: " + spot?.requestedSpotId)
                notifyClick()
            }

            override fun onAdCollapsed(spot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", getLogTag() + ": InneractiveAdViewEventsListener.onAdCollapsed adSpotId: " + spot?.requestedSpotId)
            }

            override fun onAdEnteredErrorState(spot: InneractiveAdSpot?, displayErrorType: InneractiveUnitController.AdDisplayError?) {
                LogUtil.d("adfurikun", getLogTag() + ": InneractiveAdViewEventsListener.onAdEnteredErrorState adSpotId: " + spot?.requestedSpotId + ", message: " + displayErrorType?.message)
            }

            override fun onAdExpanded(spot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", getLogTag() + ": InneractiveAdViewEventsListener.onAdExpanded adSpotId: " + spot?.requestedSpotId)
            }

            override fun onAdImpression(spot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", getLogTag() + ": InneractiveAdViewEventsListener.onAdImpression adSpotId: " + spot?.requestedSpotId)
            }

            override fun onAdResized(spot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", getLogTag() + ": InneractiveAdViewEventsListener.onAdResized adSpotId: " + spot?.requestedSpotId)
            }

            override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", getLogTag() + ": InneractiveAdViewEventsListener.onAdWillCloseInternalBrowser adSpotId: " + spot?.requestedSpotId)
            }

            override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot?) {
                LogUtil.d("adfurikun", getLogTag() + ": InneractiveAdViewEventsListener.onAdWillOpenExternalApp adSpotId: " + spot?.requestedSpotId)
            }
        }

        // The non-null assertion reads the field assigned just above.
        return eventsListener!!
    }

    /**
     * Builds the request listener on first use and returns the same object afterwards, so the
     * nullable return type yields a value here.
     */
    private fun getRequestListener() : InneractiveAdSpot.RequestListener? {

        if (requestListener == null) {
            requestListener = object: InneractiveAdSpot.RequestListener {
                override fun onInneractiveFailedAdRequest(spot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?) {
                    LogUtil.d("adfurikun", getLogTag() + ": RequestListener.onInneractiveFailedAdRequest adSpotId: " + spot?.requestedSpotId + ", errorCode: " + errorCode?.name)
                    // A failed request is reported twice, through sendLoadFail and to the host,
                    // both carrying the Fyber error code name, or null when no code is given.
                    sendLoadFail(adNetworkKey, errorMessage = errorCode?.name)
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = errorCode?.name))
                }

                override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot?) {
                    LogUtil.d("adfurikun", getLogTag() + ": RequestListener.onInneractiveSuccessfulAdRequest adSpotId: " + spot?.requestedSpotId)

                    // ロード成功通知
                    val nativeAd = if (!isRectangle()) {
                        AdfurikunBannerAdInfo(this@BannerWorker_Fyber, adNetworkKey, spot?.requestedSpotId)
                    } else {
                        AdfurikunRectangleAdInfo(this@BannerWorker_Fyber, adNetworkKey, spot?.requestedSpotId)
                    }
                    nativeAd.mediaTypeStatus = "Image"
                    notifyLoadSuccess(nativeAd)

                    // イベントリスナーの再設定
                    val activity = AdfurikunSdk.getCurrentActivity() ?: return
                    val controller = (adSpot?.selectedUnitController as? InneractiveAdViewUnitController) ?: return
                    val layout = FrameLayout(activity)

                    controller.setEventsListener(createEventsListener())
                    // The layout is stored before bindView, so getNativeAdView returns the same
                    // FrameLayout the creative is bound into.
                    nativeAdView = layout
                    controller.bindView(layout)
                }
            }
        }
        return requestListener
    }
}
