/*
 * Adapts Pangle app-open ads to the AppOpenAdWorker contract. initWorker checks the appid and
 * ad_slot_id options and starts PAGSdk. preload then loads an ad into appOpenAd through a cached
 * load listener. play shows that ad on the current activity with an interaction callback, which
 * maps show, dismiss and failure to the base notifications. A loaded ad serves at most one play,
 * because play clears appOpenAd. The companion keeps the last shown worker so that a close can
 * still be reported when the Pangle ad activity is destroyed.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import kotlin.jvm.JvmStatic

/**
 * Pangle AppOpenAdWorker
 *
 * @property adNetworkKey アドネットワークキー
 */
internal class AppOpenAdWorker_Pangle(
    private val adNetworkKey: String,
) : AppOpenAdWorker() {

    /**
     * This state is static, so all Pangle workers share it. Only the worker from the most recent
     * onAdShowed is kept.
     */
    companion object {
        // Missing CloseCallback対応の為、表示中のWorkerを保持
        private var shownWorker: AppOpenAdWorker_Pangle? = null

        /**
         * Missing CloseCallback対応
         *
         * @param destroyActivityName 終了Activity名
         */
        @JvmStatic
        fun checkMissingCloseCallback(destroyActivityName : String?) {
            // Only the destruction of this exact activity name triggers a close. Every call then
            // clears shownWorker, so at most one close comes from each recorded show.
            if ("com.bytedance.sdk.openadsdk.activity.TTAppOpenAdActivity" == destroyActivityName) {
                shownWorker?.notifyAdClose()
            }
            shownWorker = null
        }
    }

    /**
     * Set by onAdLoaded and cleared by both play and destroy; isPrepared requires it to be
     * non-null.
     */
    private var appOpenAd: PAGAppOpenAd? = null
    /**
     * Read from the options in initWorker; preload and isPrepared both need it to be non-blank.
     */
    private var adSlotId: String? = null

    private var loadListener: PAGAppOpenAdLoadListener? = null
    private var interactionCallback: PAGAppOpenAdInteractionCallback? = null

    private fun getLoadListener(): PAGAppOpenAdLoadListener? {
        if (null == loadListener) {
            loadListener =  object : PAGAppOpenAdLoadListener {
                override fun onAdLoaded(ad: PAGAppOpenAd?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: PAGAppOpenAdLoadListener.onAdLoaded")

                    // A null ad is ignored, and neither success nor an error is reported for it.
                    ad?.also {
                        appOpenAd = it
                        notifyLoadSuccess()
                    }
                }

                override fun onError(code: Int, message: String?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: PAGAppOpenAdLoadListener.onError code: $code, message: $message")

                    notifyLoadError(code, message)
                }
            }
        }
        return loadListener
    }

    private fun getInteractionCallback(): PAGAppOpenAdInteractionCallback? {
        if (null == interactionCallback) {
            interactionCallback =  object : PAGAppOpenAdInteractionCallback {
                override fun onAdClicked() {
                    LogUtil.d("adfurikun", "${getLogTag()}: PAGAppOpenAdInteractionCallback.onAdClicked")
                }

                override fun onAdDismissed() {
                    LogUtil.d("adfurikun", "${getLogTag()}: PAGAppOpenAdInteractionCallback.onAdDismissed")

                    // The finish is reported before the close, matching the order used by the base
                    // notifications elsewhere.
                    notifyFinishPlaying()

                    notifyAdClose()
                }

                override fun onAdShowFailed(error: PAGErrorModel) {
                    LogUtil.d("adfurikun", "${getLogTag()}: PAGAppOpenAdInteractionCallback.onAdShowFailed errorCode: ${error.errorCode}, errorMessage: ${error.errorMessage}")

                    // Every show failure is reported as INTERNAL_ERROR, with the SDK's own code
                    // and message kept.
                    notifyPlayFail(error.errorCode, error.errorMessage, AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }

                override fun onAdShowed() {
                    LogUtil.d("adfurikun", "${getLogTag()}: PAGAppOpenAdInteractionCallback.onAdShowed")

                    notifyPlaySuccess()
                    // Recorded only after a successful show, so checkMissingCloseCallback does
                    // nothing for an ad that never appeared.
                    shownWorker = this@AppOpenAdWorker_Pangle
                }
            }
        }
        return interactionCallback
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Pangle"
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: init")

        val context = AdfurikunSdk.getAppContext()
        if (null == context) {
            return
        }

        // adSlotId is stored before validation. If either value is null or blank, init stops and a
        // severe error is sent.
        val appId = getOptions()?.getString("appid")
        adSlotId = getOptions()?.getString("ad_slot_id")
        if (appId.isNullOrBlank() || adSlotId.isNullOrBlank()) {
            val message = "${getLogTag()}: init is failed. app_id or ad_slot_id is empty"
            LogUtil.e("adfurikun", message)
            AdfurikunEventTracker.sendSevereError(message = message, getInfo = mGetInfo)
            return
        }

        // The state is INITIALIZING while the asynchronous init runs. Both callbacks reset it to
        // NOTHING, but only success marks the SDK as initialized.
        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

        PAGSdk.init(
            context,
            PAGConfig.Builder().apply {
                appId(appId)
                useTextureView(true)
                // AdNetworkSetting.setPangle applies further settings to the same builder before
                // build(), including the worker's test mode flag.
                AdNetworkSetting.setPangle(this, mIsTestMode)
            }.build(),
            object : PAGSdk.PAGInitCallback {
                override fun success() {
                    mIsSdkInitialized = true
                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                    LogUtil.d("adfurikun", "${getLogTag()}: PAGInitCallback.success")
                }

                override fun fail(code: Int, message: String?) {
                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                    LogUtil.d("adfurikun", "${getLogTag()}: PAGInitCallback.fail code: $code, message: $message")
                }
            })
        // The version is read right after the init call, and a null version becomes "".
        mSdkVersion = PAGSdk.getSDKVersion() ?: ""
        LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun destroy() {
        super.destroy()
        loadListener = null
        interactionCallback = null
        appOpenAd = null
    }

    override fun isSdkInitialized(): Boolean = mIsSdkInitialized

    override fun isProvideTestMode(): Boolean = false

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.PANGLE)
    }

    override fun isPrepared(): Boolean {
        // Both a usable slot id and a loaded ad are required; for example, a loaded ad with a
        // blank slot id still reports false.
        val isPrepared = (!adSlotId.isNullOrBlank() && null != appOpenAd)
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        super.play()

        // If there is no ad or no current activity, nothing is shown.
        appOpenAd?.also { ad ->
            AdfurikunSdk.getCurrentActivity()?.also { activity ->
                mIsPlaying = true
                // The callback is attached just before show, so show, dismiss and failure events
                // reach this worker.
                ad.setAdInteractionListener(getInteractionCallback())
                ad.show(activity)
            }
        }
        // Cleared whether or not the ad was shown, so every play needs a fresh preload before the
        // next isPrepared returns true.
        appOpenAd = null
    }

    override fun preload() {
        if (adSlotId.isNullOrBlank()) {
            return
        }
        // Copies the mutable property into a local so the non-null id can be passed to loadAd.
        val id = adSlotId ?: ""
        if (id.isBlank()) {
            return
        }

        getLoadListener()?.also {
            super.preload()
            // adnwTimeout is multiplied by 1000, so it is taken as seconds and passed as
            // milliseconds. For example, 5 becomes 5000.
            val appOpenRequest = PAGAppOpenRequest().also { request ->
                request.setTimeout(adnwTimeout * 1000)
            }
            // The result arrives asynchronously through the cached listener, which stores the ad
            // in appOpenAd.
            PAGAppOpenAd.loadAd(id, appOpenRequest, it)
        }
    }
}
