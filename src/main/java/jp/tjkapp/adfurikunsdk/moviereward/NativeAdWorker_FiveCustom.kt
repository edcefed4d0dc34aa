/*
 * Adapts the Five ad SDK to the adfurikun NativeAdWorker contract for native and rectangle ads.
 * initWorker reads app_id and slot_id from the options and sets up the process-wide FiveAd
 * singleton. preload then posts loadFiveAd to the main thread, which builds a fresh FiveAdNative
 * for the slot, attaches two lazily built listeners and starts an async load. Load callbacks wrap
 * the ad in an info object or report failure, and view callbacks forward clicks, impressions,
 * movie events and replays. initWorker must store a non-blank slotId before preload does anything,
 * and destroy drops the ad and listeners so the next load rebuilds them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdLoadListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdState
import com.five_corp.ad.FiveAdViewEventListener
import java.util.EnumSet

/**
 * The constructor is internal to the module; adNetworkKey is returned by getAdNetworkKey and tags
 * the state saves, ad infos and load errors this worker produces.
 */
open class NativeAdWorker_FiveCustom internal constructor(adNetworkKey: String)
    : NativeAdWorker() {

    private val adNetworkKey: String
    /**
     * Set only by initWorker; while it is null or blank, preload returns without loading.
     */
    private var slotId: String? = null
    /**
     * Replaced on each load; its state gates preload and decides isPrepared.
     */
    private var fiveAdNative: FiveAdNative? = null
    /**
     * Built once on first load and reused for each later FiveAdNative until destroy clears it.
     */
    private var loadListener: FiveAdLoadListener? = null
    private var viewEventListener: FiveAdViewEventListener? = null

    init {
        this.adNetworkKey = adNetworkKey
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "FiveCustom"
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.FIVE)
    }

    /**
     * Test mode reaches the Five SDK through AdNetworkSetting.setFive, which receives mIsTestMode
     * while the config is built.
     */
    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: init")

        // Without an app context the worker returns silently: no init failure is reported and
        // applyPackageName is skipped.
        val context = AdfurikunSdk.getAppContext() ?: return

        val options = getOptions()
        val appId = options?.getString("app_id")
        // A missing bundle or app_id fails init and leaves slotId null, so later preloads do
        // nothing.
        if (options == null || appId == null) {
            val message = "${getLogTag()}: init is failed. app_id is empty"
            LogUtil.e("adfurikun", message)
            notifyInitFail(message)
        } else {
            slotId = getOptions()?.getString("slot_id")
            if (slotId.isNullOrBlank()) {
                val message = "${getLogTag()}: init is failed. slot_id is empty"
                LogUtil.e("adfurikun", message)
                notifyInitFail(message)
            } else {
                // The state is saved as INITIALIZING before SDK setup and reset to NOTHING once
                // setup and the version read are done.
                FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

                // FiveAd is a process-wide singleton, so only the first worker to get here
                // supplies the app_id, formats and test mode.
                if (!FiveAd.isInitialized()) {
                    FiveAdConfig(appId).apply {
                        formats = EnumSet.of(FiveAdFormat.VIDEO_REWARD, FiveAdFormat.W320_H180, FiveAdFormat.CUSTOM_LAYOUT)
                        AdNetworkSetting.setFive(this, mIsTestMode)
                    }.let { config ->
                        FiveAd.initialize(context, config)
                    }
                }

                // The SDK counts as initialized here even when FiveAd was set up earlier by
                // another worker; isSdkInitialized also checks FiveAd.isInitialized().
                mIsSdkInitialized = true
                mSdkVersion = FiveAd.getSingleton().version.toString()
                LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:$mSdkVersion")

                FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
            }
        }

        applyPackageName(getOptions()?.getString("package_name"))
    }

    override fun preload() {
        if (slotId.isNullOrBlank()) {
            return
        }

        // An ad that was never created counts as NOT_LOADED, so the first preload after init
        // starts a load.
        val currentState = fiveAdNative?.getState() ?: FiveAdState.NOT_LOADED
        // Loading and loaded ads are left alone to avoid a duplicate request; any other state
        // starts a new load.
        if (currentState != FiveAdState.LOADING && currentState != FiveAdState.LOADED) {
            try {
                // The load is posted to the main thread; if there is no handler nothing is loaded,
                // and exceptions from post are dropped.
                AdfurikunSdk.getMainThreadHandler()?.post { loadFiveAd() }
            } catch (e: Exception) {
            }
        }
    }

    private fun loadFiveAd() {
        AdfurikunSdk.getAppContext()?.let { context ->
            val fiveAdNative = FiveAdNative(context, slotId)
            this.fiveAdNative = fiveAdNative

            // super.preload runs after the new ad is stored but before the listeners are attached
            // and loadAdAsync is called, so the base-class step comes before any load callback.
            super.preload()

            fiveAdNative.apply {
                setLoadListener(getLoadListener())
                setViewEventListener(getViewEventListener())
                fiveAdNative.loadAdAsync()
            }
        }
    }

    private fun getLoadListener(): FiveAdLoadListener {
        if (loadListener == null) {
            // Inside the object expression, this means the listener, so the worker is captured for
            // the info constructors.
            val worker = this@NativeAdWorker_FiveCustom

            loadListener = object : FiveAdLoadListener {
                override fun onFiveAdLoad(adInterface: FiveAdInterface) {
                    val slotId = adInterface.getSlotId()
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdLoadListener.onFiveAdLoad slotId:$slotId")

                    // isNativeAd() picks the info type: true wraps the ad as AdfurikunNativeAdInfo
                    // with a media type, false as AdfurikunRectangleAdInfo.
                    // The parts capture the worker's current fiveAdNative at callback time, so it
                    // should still be the object that loaded.
                    val fiveParts = FiveParts(worker, fiveAdNative = fiveAdNative)
                    if (isNativeAd()) {
                        val adInfo = AdfurikunNativeAdInfo(worker, adNetworkKey, slotId, fiveParts)
                        // For example, a MOVIE creative gives "Movie", and any creative type other
                        // than IMAGE or MOVIE gives "Unknown".
                        adInfo.mediaTypeStatus = when (adInterface.getCreativeType()) {
                            CreativeType.IMAGE -> "Image"
                            CreativeType.MOVIE -> "Movie"
                            else -> "Unknown"
                        }
                        notifyLoadSuccess(adInfo)
                    } else {
                        val adInfo = AdfurikunRectangleAdInfo(worker, adNetworkKey, slotId, fiveParts)
                        notifyLoadSuccess(adInfo)
                    }
                }

                override fun onFiveAdLoadError(adInterface: FiveAdInterface, errorCode: FiveAdErrorCode) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdLoadListener.onFiveAdLoadError slotId:${adInterface.getSlotId()}, errorCode: ${errorCode.value}")
                    // The error goes to both sendLoadFail and notifyLoadFail only while the
                    // current ad is not LOADED; otherwise it is just logged.
                    if (fiveAdNative?.getState() != FiveAdState.LOADED) {
                        sendLoadFail(adNetworkKey, errorCode.value)

                        notifyLoadFail(AdNetworkError(adNetworkKey, errorCode.value))
                    }
                }
            }
        }
        return loadListener!!
    }

    private fun getViewEventListener(): FiveAdViewEventListener {
        if (viewEventListener == null) {
            viewEventListener = object : FiveAdViewEventListener {
                override fun onFiveAdImpression(adInterface: FiveAdInterface) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdViewEventListener.onFiveAdImpression")

                    // An impression starts the viewable check instead of notifying an impression
                    // directly.
                    createViewableChecker()
                }
                override fun onFiveAdClick(adInterface: FiveAdInterface) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdViewEventListener.onFiveAdClick")

                    notifyClick()
                }
                override fun onFiveAdViewThrough(adInterface: FiveAdInterface) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdViewEventListener.onFiveAdViewThrough")

                    // Movie finish and start are forwarded only while the base class is not
                    // suppressing movie events.
                    if (!isMovieEventSuppressed()) {
                        notifyMovieFinish(true)
                    }
                }
                override fun onFiveAdStart(adInterface: FiveAdInterface) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdViewEventListener.onFiveAdStart: slotId:${adInterface.getSlotId()}")

                    if (!isMovieEventSuppressed()) {
                        notifyMovieStart()
                    }
                }
                override fun onFiveAdClose(adInterface: FiveAdInterface) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdViewEventListener.onFiveAdClose")
                }
                override fun onFiveAdStall(adInterface: FiveAdInterface) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdViewEventListener.onFiveAdStall")
                }
                override fun onFiveAdPause(adInterface: FiveAdInterface) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdViewEventListener.onFiveAdPause")
                }
                override fun onFiveAdViewError(adInterface: FiveAdInterface, errorCode: FiveAdErrorCode) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdViewEventListener.onFiveAdViewError slotId:${adInterface.getSlotId()}, errorCode:${errorCode.value}")

                    // A display error is only sent through sendLoadFail; no load failure is
                    // notified to listeners.
                    sendLoadFail(adNetworkKey, errorCode.value)
                }
                override fun onFiveAdResume(adInterface: FiveAdInterface) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdViewEventListener.onFiveAdResume")
                }
                override fun onFiveAdRecover(adInterface: FiveAdInterface) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdViewEventListener.onFiveAdRecover")
                }
                override fun onFiveAdReplay(adInterface: FiveAdInterface) {
                    LogUtil.d("adfurikun", "${getLogTag()}: FiveAdViewEventListener.onFiveAdReplay")

                    // Marks the ad as replayed; the replay itself raises no other notification.
                    setReplayed(true)
                }
            }
        }
        return viewEventListener!!
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized && FiveAd.isInitialized()
    }

    override fun play() {
    }

    override fun isPrepared(): Boolean {
        // True only for a stored ad whose state is LOADED; before any load, or after destroy, this
        // is false.
        val isPrepared = fiveAdNative?.getState() == FiveAdState.LOADED
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun getNativeAdView(): View? {
        return null
    }

    override fun changeAdSize(width: Int, height: Int) {
    }

    override fun destroy() {
        // The base destroy runs first, then the references are cleared; slotId is kept, so a later
        // preload can build a new ad and new listeners.
        super.destroy()

        fiveAdNative = null
        loadListener = null
        viewEventListener = null
    }
}
