/*
 * Adapts a Five native ad to the SDK's LightAdWorker flow. initWorker reads app_id and slot_id
 * from the options and sets up the Five SDK; preload then posts loadFiveAd to the main thread,
 * which builds a FiveAdNative for the slot and attaches the two listeners. The load listener
 * reports a native or rectangle ad info wrapping FiveParts, and the event listener forwards click,
 * play, impression and view-through events. The loaded flag is shared state: set on a successful
 * load, cleared on load error, impression or view error, and read by isPrepared and preload.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdLoadListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdNativeEventListener

class LightAdWorker_FiveCustom(private val adNetworkKey: String) : LightAdWorker() {

    private var fiveAdNative: FiveAdNative? = null
    private var slotId: String? = null
    private var loaded: Boolean = false

    private var loadListener: FiveAdLoadListener? = null
    /**
     * Created on first use and cached, so every FiveAdNative this worker loads shares one listener
     * until destroy clears it.
     */
    private fun getLoadListener() = loadListener ?: object : FiveAdLoadListener {

        override fun onFiveAdLoad(ad: FiveAdInterface) {
            val slot = ad.slotId
            LogUtil.d("adfurikun", "${getLogTag()}: FiveAdLoadListener.onFiveAdLoad slotId:${slot}")
            loaded = true

            // Native placements get a media type from the creative: MOVIE becomes "Movie", IMAGE
            // "Image", anything else "Unknown"; other placements get a rectangle ad info without
            // one.
            if (isNativeAd()) {
                notifyLoadSuccess(
                    AdfurikunNativeAdInfo(
                        null,
                        getAdNetworkKey(),
                        slot,
                        FiveParts(worker = this@LightAdWorker_FiveCustom, fiveAdNative = fiveAdNative)
                    ).also {
                        it.mediaTypeStatus = (
                            when (ad.creativeType) {
                                CreativeType.MOVIE -> "Movie"
                                CreativeType.IMAGE -> "Image"
                                else -> "Unknown"
                            }
                        )
                    }
                )
            }
            else {
                notifyLoadSuccess(
                    AdfurikunRectangleAdInfo(
                        null,
                        getAdNetworkKey(),
                        slot,
                        FiveParts(worker = this@LightAdWorker_FiveCustom, fiveAdNative = fiveAdNative)
                    )
                )
            }
        }

        override fun onFiveAdLoadError(ad: FiveAdInterface, errorCode: FiveAdErrorCode) {
            LogUtil.d("adfurikun", "${getLogTag()}: FiveAdLoadListener.onFiveAdLoadError slotId:${ad.slotId}, errorCode: ${errorCode.value}")
            // The Five error code is reported unchanged; clearing loaded lets the next preload
            // start a new load.
            notifyLoadFail(
                AdNetworkError(
                    adNetworkKey = adNetworkKey,
                    errorCode = errorCode.value
                )
            )
            loaded = false
        }
    }.also { loadListener = it }

    private var eventListener: FiveAdNativeEventListener? = null
    /**
     * Cached the same way as the load listener and reset to null by destroy.
     */
    private fun getEventListener() = eventListener ?: object : FiveAdNativeEventListener {

        override fun onClick(ad: FiveAdNative) {
            LogUtil.d("adfurikun", "${getLogTag()}: FiveAdNativeEventListener.onClick")
            notifyClick()
        }

        override fun onImpression(ad: FiveAdNative) {
            LogUtil.d("adfurikun", "${getLogTag()}: FiveAdNativeEventListener.onImpression")
            // An impression uses up the loaded ad, so loaded is cleared and the next preload
            // fetches a fresh one; viewability checking starts here.
            createViewableChecker()
            loaded = false
        }

        override fun onPause(ad: FiveAdNative) {
            LogUtil.d("adfurikun", "${getLogTag()}: FiveAdNativeEventListener.onPause")
        }

        override fun onPlay(ad: FiveAdNative) {
            LogUtil.d("adfurikun", "${getLogTag()}: FiveAdNativeEventListener.onPlay")
            notifyStart()
        }

        override fun onRemove(ad: FiveAdNative) {
            LogUtil.d("adfurikun", "${getLogTag()}: FiveAdNativeEventListener.onRemove")
        }

        override fun onViewError(ad: FiveAdNative, errorCode: FiveAdErrorCode) {
            LogUtil.d("adfurikun", "${getLogTag()}: FiveAdNativeEventListener.onViewError slotId:${ad.slotId}, errorCode:${errorCode.value}")
            notifyLoadFail(
                AdNetworkError(
                    adNetworkKey = adNetworkKey,
                    errorCode = errorCode.value
                )
            )
            // The broken ad is no longer ready, so the next requestAd loads a new one.
            loaded = false
        }

        override fun onViewThrough(ad: FiveAdNative) {
            LogUtil.d("adfurikun", "${getLogTag()}: FiveAdNativeEventListener.onViewThrough")
            notifyViewThrough(true)
        }
    }.also { eventListener = it }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FIVE)
    }

    override fun pause() {
        // The viewability checker stops before the base pause and restarts only after the base
        // resume.
        stopViewableChecker()
        super.pause()
    }

    override fun resume() {
        super.resume()
        startViewableChecker()
    }

    override fun isPrepared(): Boolean {
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $loaded")
        return loaded
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "FiveCustom"
    }

    override fun getAdView(): View? {
        return null
    }

    override fun isSdkInitialized(): Boolean {
        // True only when this worker completed initWorker and the Five SDK itself reports it is
        // initialized.
        return mIsSdkInitialized && FiveAd.isInitialized()
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: init")
        AdfurikunSdk.getAppContext()?.let { context ->
            getOptions()?.getString("app_id")?.let { appId ->
                slotId = getOptions()?.getString("slot_id")
                // Without a slot_id nothing is initialized and mIsSdkInitialized stays false.
                if (!slotId.isNullOrBlank()) {
                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                    // FiveAd.initialize runs only when the SDK reports it is not yet initialized,
                    // so only the worker that performs it records mSdkVersion; a later worker
                    // still marks itself initialized.
                    if (!FiveAd.isInitialized()) {
                        val config = FiveAdConfig(appId)
                        AdNetworkSetting.setFive(config, mIsTestMode)
                        FiveAd.initialize(context, config)
                        mSdkVersion = FiveAd.getSdkSemanticVersion()
                        LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:$mSdkVersion")
                    }
                    mIsSdkInitialized = true
                    FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                }
                else {
                    LogUtil.e("adfurikun", "${getLogTag()}: init is failed. slot_id is empty")
                }
            }
            ?: LogUtil.e("adfurikun", "${getLogTag()}: init is failed. app_id is empty")

            // Runs whenever an app context exists, even if app_id or slot_id was missing.
            applyPackageName(getOptions()?.getString("package_name"))
        }
    }

    /**
     * Does nothing; the start of playback is reported through onPlay instead.
     */
    override fun play() {}

    override fun changeAdSize(width: Int, height: Int) {}

    /**
     * Listeners are dropped after the base destroy; a later load would create new ones through the
     * getters.
     */
    override fun destroy() {
        super.destroy()
        fiveAdNative = null
        loadListener = null
        eventListener = null
    }

    override fun preload() {
        // A load needs a current activity and a slot_id; if an ad is already loaded the call
        // returns without loading another.
        if (AdfurikunSdk.getCurrentActivity() != null && !slotId.isNullOrBlank()) {
            if (loaded) return
            try {
                // If posting throws, the failure is reported without an error code.
                AdfurikunSdk.getMainThreadHandler()?.post { loadFiveAd(this) }
            }
            catch (e: Exception) {
                notifyLoadFail(
                    AdNetworkError(
                        adNetworkKey = adNetworkKey
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Each call creates a new FiveAdNative and replaces the worker's reference, so the
         * FiveParts built in onFiveAdLoad point to the latest one; nothing happens without an app
         * context.
         */
        private fun loadFiveAd(worker: LightAdWorker_FiveCustom) {
            AdfurikunSdk.getAppContext()?.let { context ->
                val fiveAdNative = FiveAdNative(
                    context,
                    worker.slotId
                )
                worker.fiveAdNative = fiveAdNative
                worker.getLoadListener()?.let(fiveAdNative::setLoadListener)
                worker.getEventListener()?.let(fiveAdNative::setEventListener)
                fiveAdNative.loadAdAsync()
            }
        }
    }
}
