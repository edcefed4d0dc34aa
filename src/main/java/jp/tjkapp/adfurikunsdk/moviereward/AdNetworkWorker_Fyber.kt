/*
 * Adapts the Fyber (Inneractive) marketplace SDK to the AdNetworkWorker contract. initWorker needs
 * both app_id and placement_id, starts the SDK, and sets mIsSdkInitialized only in the SDK's init
 * callback, whatever status that callback carries. Each preload builds a new ad spot with a
 * fullscreen unit controller and a video content controller, then requests an ad for placementId.
 * play attaches the event, rewarded and video content listeners to the selected controller and
 * shows it on the current activity. The get methods build listeners lazily and cache them in
 * fields. releaseAds destroys the spot and controller and clears every cache; it runs on dismiss
 * and on destroy, so later calls build everything anew.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.fyber.inneractive.sdk.external.VideoContentListener

open class AdNetworkWorker_Fyber(
    private val networkKey: String
) : AdNetworkWorker() {
    /**
     * Replaced by each preload and set to null by releaseAds, so it is null before the first
     * preload and after a dismiss.
     */
    private var adSpot: InneractiveAdSpot? = null
    private var contentController: InneractiveFullscreenVideoContentController? = null
    /**
     * This field and the three below cache listener objects. Each is built on first use by its get
     * method and reset to null by releaseAds.
     */
    private var requestListener: InneractiveAdSpot.RequestListener? = null
    private var eventsListener: InneractiveFullscreenAdEventsListener? = null
    private var videoContentListener: VideoContentListener? = null
    private var rewardedListener: InneractiveFullScreenAdRewardedListener? = null
    /**
     * Stays empty until initWorker accepts a non-blank placement_id; every ad request in preload
     * uses it.
     */
    private var placementId = ""

    override fun getAdNetworkKey() = networkKey

    override fun getAdNetworkName() = "Fyber"

    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: fyber init")
        val context = AdfurikunSdk.getAppContext() ?: return

        val extras = getOptions()
        val appId = extras?.getString("app_id")
        val placement = extras?.getString("placement_id")

        // If either value is null or blank, an init failure is reported and the SDK is not
        // started.
        if (!appId.isNullOrBlank() && !placement.isNullOrBlank()) {
            FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
            placementId = placement
            AdNetworkSetting.setFyber()

            // The init result may arrive later through onFyberInitialized. The version and the
            // NOTHING state below are saved right after this call, without waiting for the
            // callback.
            InneractiveAdManager.initialize(context, appId) {
                onFyberInitialized(it)
            }
            mSdkVersion = InneractiveAdManager.getVersion()
            LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:" + mSdkVersion)
            FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
        } else {
            val msg = "${getLogTag()}: init is failed. app_id or spot_id is empty"
            LogUtil.d("adfurikun", msg)
            notifyInitFail(msg)
        }
    }

    override fun isProvideTestMode() = false

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FYBER)
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    override fun preload() {
        // Each load builds a new spot and controllers; the earlier spot and its controller are
        // destroyed first.
        contentController?.destroy()
        adSpot?.destroy()
        // Each request gets a fresh spot. The cached request listener is attached again, so
        // success or failure of this load goes to notifyPrepareSuccess or notifyLoadFail.
        adSpot = InneractiveAdSpotManager.get().createSpot()
        val controller = InneractiveFullscreenUnitController()
        contentController = InneractiveFullscreenVideoContentController()
        controller.addContentController(contentController)
        adSpot?.apply {
            // The base preload runs only when a spot was created.
            super.preload()
            addUnitController(controller)
            val request = InneractiveAdRequest(placementId)
            setRequestListener(this@AdNetworkWorker_Fyber.getRequestListener())
            requestAd(request)
        }
    }

    override fun isPrepared(): Boolean {
        // Readiness comes from the spot alone and does not check mIsPlaying.
        val ready = adSpot?.isReady == true
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $ready")
        return ready
    }

    override fun play() {
        super.play()
        // Without a current activity, nothing is shown and mIsPlaying is left unchanged.
        val activity = AdfurikunSdk.getCurrentActivity() ?: return

        // If the selected controller is not a fullscreen one, the cast yields null and play does
        // nothing more.
        val unitController = adSpot?.selectedUnitController as? InneractiveFullscreenUnitController
        unitController?.apply {
            setEventsListener(this@AdNetworkWorker_Fyber.getEventsListener())
            // The rewarded listener is attached only for rewarded ads, and its callback only logs.
            if (isRewarded()) {
                setRewardedListener(this@AdNetworkWorker_Fyber.getRewardedListener())
            }
            this@AdNetworkWorker_Fyber.contentController?.setEventsListener(getVideoContentListener())
            applyMuteSetting()
            show(activity)
            // This is set only after show has been called on a fullscreen controller.
            mIsPlaying = true
        }
    }

    private fun applyMuteSetting() {
        // ENABLE unmutes and DISABLE mutes. Any other sound status returns early and leaves the
        // SDK's mute setting as it was.
        val isMute = when {
            (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.ENABLE) -> false
            (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.DISABLE) -> true
            else -> return
        }
        InneractiveAdManager.setMuteVideo(isMute)
    }

    override fun destroy() {
        super.destroy()
        releaseAds()
    }

    private fun onFyberInitialized(status: OnFyberMarketplaceInitializedListener.FyberInitStatus) {
        LogUtil.d("adfurikun", "${getLogTag()}: OnFyberMarketplaceInitializedListener.onFyberMarketplaceInitialized status: ${status.name}")
        // Any status, including a failed one, marks the SDK as initialized.
        mIsSdkInitialized = true
    }

    private fun getRequestListener(): InneractiveAdSpot.RequestListener {
        // Returns the cached listener, or builds it and stores it in requestListener so later
        // loads reuse the same object.
        return requestListener
            ?: object: InneractiveAdSpot.RequestListener {
                override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${spot?.requestedSpotId}")
                    notifyPrepareSuccess()
                }
                override fun onInneractiveFailedAdRequest(spot: InneractiveAdSpot?, errCode: InneractiveErrorCode?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${spot?.requestedSpotId}, errorCode: ${errCode?.name}")
                    // A null error code gives a null error message in both the report and the
                    // AdNetworkError.
                    sendLoadFail(getAdNetworkKey(), errorMessage = errCode?.name, isLoadFail = true)
                    val info = AdNetworkError(getAdNetworkKey(), errorMessage = errCode?.name)
                    notifyLoadFail(info)
                }
            }.also { requestListener = it }
    }

    private fun getEventsListener(): InneractiveFullscreenAdEventsListener {
        return eventsListener
            ?: object: InneractiveFullscreenAdEventsListener {
                override fun onAdClicked(spot: InneractiveAdSpot?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: InneractiveFullscreenAdEventsListener.onAdClicked adSpotId: ${spot?.requestedSpotId}")
                }
                override fun onAdDismissed(spot: InneractiveAdSpot?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: InneractiveFullscreenAdEventsListener.onAdDismissed adSpotId: ${spot?.requestedSpotId}")
                    // non-video ads give no completion callback, so finish here
                    if (spot?.adContent?.isVideoAd == false) {
                        // A null spot or adContent gives null rather than false, so in that case
                        // no finish is reported here.
                        notifyFinishPlaying()
                    }
                    notifyAdClose()
                    onAdClosed()
                    // Releasing after close makes isPrepared false until the next preload, and it
                    // drops every listener.
                    releaseAds()
                }
                // Display errors are only logged; they neither fail playback nor close the ad.
                override fun onAdEnteredErrorState(spot: InneractiveAdSpot?, errCode: InneractiveUnitController.AdDisplayError?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: InneractiveFullscreenAdEventsListener.onAdEnteredErrorState adSpotId: ${spot?.requestedSpotId}, message: ${errCode?.message}")
                }
                override fun onAdImpression(spot: InneractiveAdSpot?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: InneractiveFullscreenAdEventsListener.onAdImpression adSpotId: ${spot?.requestedSpotId}")
                    notifyStartPlaying()
                }
                override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: InneractiveFullscreenAdEventsListener.onAdWillCloseInternalBrowser adSpotId: ${spot?.requestedSpotId}")
                }
                override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: InneractiveFullscreenAdEventsListener.onAdWillOpenExternalApp adSpotId: ${spot?.requestedSpotId}")
                }
            }.also { eventsListener = it }
    }

    private fun getVideoContentListener(): VideoContentListener {
        return videoContentListener
            ?: object: VideoContentListener {
                override fun onCompleted() {
                    LogUtil.d("adfurikun", "${getLogTag()}: VideoContentListener.onCompleted")
                    // For video ads, this is where the finish is reported, since onAdDismissed
                    // reports it only for non-video content.
                    notifyFinishPlaying()
                }
                override fun onPlayerError() {
                    LogUtil.d("adfurikun", "${getLogTag()}: VideoContentListener.onPlayerError")
                    notifyFailedPlaying(errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }
                override fun onProgress(totalDurationInMsec: Int, positionInMsec: Int) {
                }
            }.also { videoContentListener = it }
    }

    private fun getRewardedListener(): InneractiveFullScreenAdRewardedListener {
        return rewardedListener
            ?: InneractiveFullScreenAdRewardedListener {
                onAdRewarded(it)
            }.also { rewardedListener = it }
    }

    private fun onAdRewarded(spot: InneractiveAdSpot?) {
        LogUtil.d("adfurikun", "${getLogTag()}: InneractiveFullScreenAdRewardedListener.onAdRewarded adSpotId: ${spot?.requestedSpotId}")
    }

    private fun releaseAds() {
        // The controller is destroyed before the spot, in the same order preload uses when it
        // replaces them.
        contentController?.destroy()
        contentController = null
        adSpot?.destroy()
        adSpot = null
        requestListener = null
        eventsListener = null
        videoContentListener = null
        rewardedListener = null
    }
}
