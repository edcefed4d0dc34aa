/*
 * Adapts IronSource demand-only interstitial and rewarded video ads to the AdNetworkWorker
 * contract, with each worker keyed by an instance ID read from its options bundle. initWorker
 * starts the IronSource SDK with the app_key option and records the instance ID. preload then
 * registers this worker's own listener in a companion-level map and requests a load. play
 * reinstalls the shared forwarding listener and shows the ad, and destroy drops the map entry. The
 * SDK-wide setters take one listener per format, so one shared forwarder passes each callback to
 * the worker registered under that callback's instance ID, and isInterstitial() picks the
 * interstitial or rewarded branch throughout.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.InitListener
import com.unity3d.ironsourceads.InitRequest
import com.unity3d.ironsourceads.IronSourceAds
import java.util.Collections

/**
 * adNetworkKey is returned as-is by getAdNetworkKey and is the key attached to every load-failure
 * report sent from the listeners below.
 */
open class AdNetworkWorker_IronSource(
    private val adNetworkKey: String
) : AdNetworkWorker() {
    /**
     * Built lazily by getOrCreateInterstitialListener and kept for the worker's lifetime; this
     * object, not the SDK-facing forwarder, is what gets stored in interstitialListenerMap under
     * instanceId.
     */
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null
    /**
     * Rewarded counterpart of interstitialListener, stored in rewardListenerMap under instanceId.
     */
    private var rewardedVideoListener: ISDemandOnlyRewardedVideoListener? = null
    /**
     * Stays empty until initWorker reads the instance_id option. With an empty ID the
     * isNullOrBlank check in setInterstitialListener and setRewardListener registers nothing, yet
     * preload still issues the load request for that ID.
     */
    private var instanceId = ""

    /**
     * Created once and reused, so the registry holds one instance for this worker across loads.
     */
    private fun getOrCreateInterstitialListener(): ISDemandOnlyInterstitialListener? {
        if (interstitialListener == null) {
            interstitialListener = object : ISDemandOnlyInterstitialListener {
                override fun onInterstitialAdReady(instanceId: String?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdReady instanceId: $instanceId")
                    // Interstitial ready and rewarded load success both end in
                    // notifyPrepareSuccess, so the base class gets the same prepared signal
                    // whichever format is loaded.
                    notifyPrepareSuccess()
                }

                override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdLoadFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                    // A null error is reported as code 0 with an empty message. sendLoadFail runs
                    // before notifyLoadFail, and both get the same key, code and message.
                    sendLoadFail(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "", true)
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: ""))
                }

                override fun onInterstitialAdOpened(instanceId: String?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdOpened instanceId: $instanceId")
                    notifyStartPlaying()
                }

                override fun onInterstitialAdClosed(instanceId: String?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdClosed instanceId: $instanceId")
                    // Close runs notifyFinishPlaying, notifyAdClose and then onAdClosed, in that
                    // order; interstitials have no reward callback, so playback counts as finished
                    // here.
                    notifyFinishPlaying()
                    notifyAdClose()
                    onAdClosed()
                }

                override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdShowFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                    // Every show failure is reported as INTERNAL_ERROR, whatever code IronSource
                    // supplies; a null error again becomes code 0 with an empty message.
                    notifyFailedPlaying(
                        error?.errorCode ?: 0,
                        error?.errorMessage ?: "",
                        errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR
                    )
                }

                override fun onInterstitialAdClicked(instanceId: String?) {
                    // Clicks are only logged and trigger no notify call; the rewarded listener
                    // does the same.
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyInterstitialListener.onInterstitialAdClicked instanceId: $instanceId")
                }
            }
        }
        return interstitialListener
    }

    /**
     * Created once and reused, so the registry holds one instance for this worker across loads.
     */
    private fun getOrCreateRewardedVideoListener(): ISDemandOnlyRewardedVideoListener? {
        if (rewardedVideoListener == null) {
            rewardedVideoListener = object : ISDemandOnlyRewardedVideoListener {
                override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadSuccess instanceId: $instanceId")
                    notifyPrepareSuccess()
                }

                override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdLoadFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                    sendLoadFail(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: "", true)
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), error?.errorCode ?: 0, error?.errorMessage ?: ""))
                }

                override fun onRewardedVideoAdOpened(instanceId: String?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdOpened instanceId: $instanceId")
                    notifyStartPlaying()
                }

                override fun onRewardedVideoAdClosed(instanceId: String?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClosed instanceId: $instanceId")
                    // Unlike the interstitial close, notifyFinishPlaying is not called here. For
                    // rewarded video it comes only from onRewardedVideoAdRewarded, so a video
                    // closed without a reward callback never reports finished playing.
                    notifyAdClose()
                    onAdClosed()
                }

                override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdShowFailed instanceId: $instanceId, errorCode: ${error?.errorCode}, errorMessage: ${error?.errorMessage}")
                    notifyFailedPlaying(
                        error?.errorCode ?: 0,
                        error?.errorMessage ?: "",
                        errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR
                    )
                }

                override fun onRewardedVideoAdClicked(instanceId: String?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdClicked instanceId: $instanceId")
                }

                override fun onRewardedVideoAdRewarded(instanceId: String?) {
                    LogUtil.d("adfurikun", "${getLogTag()}: ISDemandOnlyRewardedVideoListener.onRewardedVideoAdRewarded instanceId: $instanceId")
                    // The reward callback is what marks a rewarded video as finished; close then
                    // follows separately with notifyAdClose and onAdClosed.
                    notifyFinishPlaying()
                }
            }
        }
        return rewardedVideoListener
    }

    /**
     * Removes only this worker's registry entry for the active format under the current
     * instanceId. The shared forwarder stays installed in the SDK, and later callbacks for this ID
     * find no entry and are dropped.
     */
    private fun removeListener() {
        if (isInterstitial()) {
            removeInterstitialListener(instanceId)
        } else {
            removeRewardListener(instanceId)
        }
    }

    override fun destroy() {
        // super.destroy() runs first, then the entry is removed, which frees the instance ID so
        // another worker can register its own listener for it.
        super.destroy()
        removeListener()
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "IronSource"
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", getLogTag() + ": " + "init")

        // Without a current activity the method returns having done nothing: no state is saved,
        // instanceId is left unchanged and notifyInitFail is not called.
        val activity = AdfurikunSdk.getCurrentActivity()
        if (activity != null) {
            val appKey = getOptions()?.getString("app_key")
            if (appKey != null) {
                // The state is set to INITIALIZING before the asynchronous init starts and is set
                // back to NOTHING in both the success and failure callbacks.
                FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                // A missing instance_id option leaves instanceId empty rather than null.
                instanceId = getOptions()?.getString("instance_id") ?: ""

                AdNetworkSetting.setIronSource()

                // The init request lists all three legacy formats, REWARDED, INTERSTITIAL and
                // BANNER, whichever format this worker serves.
                val initRequest = InitRequest.Builder(appKey).withLegacyAdFormats(
                    listOf(
                        IronSourceAds.AdFormat.REWARDED,
                        IronSourceAds.AdFormat.INTERSTITIAL,
                        IronSourceAds.AdFormat.BANNER
                    )
                ).build()
                IronSourceAds.init(
                    activity,
                    initRequest,
                    object : InitListener {
                        override fun onInitSuccess() {
                            // isSdkInitialized() reports initialization only after this callback. A failed init
                            // leaves the flag false.
                            mIsSdkInitialized = true
                            FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                            LogUtil.d("adfurikun", "${getLogTag()}: LevelPlayInitListener.onInitSuccess")
                        }

                        // Failure only resets the saved state and logs. mIsSdkInitialized is not
                        // changed, and nothing is passed to notifyInitFail.
                        override fun onInitFailed(error: IronSourceError) {
                            FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                            LogUtil.d("adfurikun", "${getLogTag()}: LevelPlayInitListener.fail onInitFailed: ${error.errorCode}, message: ${error.errorMessage}")
                        }
                    }
                )

                // The version is read straight after init is started, without waiting for either
                // init callback.
                mSdkVersion = IronSourceAds.getSdkVersion()
                LogUtil.d("adfurikun", "${getLogTag()}: " + ">>>>>> sdk_version:" + mSdkVersion)

                return
            }

            // Reached only when an activity exists but the app_key option is missing; this is the
            // one path that calls notifyInitFail.
            val log = "${getLogTag()}: init is failed. app_key is empty"
            LogUtil.e("adfurikun", log)
            notifyInitFail(log)
        }
    }

    override fun isCheckParams(adNetworkOption: Bundle?): Boolean {
        // Parameter validation is delegated to AdNetworkSetting with the IRONSOURCE network
        // constant.
        return AdNetworkSetting.isCheckParams(adNetworkOption, AdfurikunAdNetwork.AdNetwork.IRONSOURCE)
    }

    override fun isPrepared(): Boolean {
        // Readiness is queried from the SDK for the current instanceId on every call; no prepared
        // flag is cached in this class.
        val ret = if (isInterstitial()) {
            IronSource.isISDemandOnlyInterstitialReady(instanceId)
        } else {
            IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)
        }
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $ret")

        return ret
    }

    override fun isProvideTestMode(): Boolean {
        // Always false: this worker offers no test mode.
        return false
    }

    override fun play() {
        super.play()
        // mIsPlaying is set before the show call and is not cleared anywhere in this class.
        mIsPlaying = true

        if (isInterstitial()) {
            // The shared forwarder stays the SDK-wide interstitial listener, so other instances'
            // callbacks still reach their own workers.
            IronSource.setISDemandOnlyInterstitialListener(getSharedInterstitialListener())
            IronSource.showISDemandOnlyInterstitial(instanceId)
        } else {
            // The shared forwarder stays the SDK-wide rewarded listener, so other instances'
            // callbacks still reach their own workers.
            IronSource.setISDemandOnlyRewardedVideoListener(getSharedRewardListener())
            IronSource.showISDemandOnlyRewardedVideo(instanceId)
        }
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    override fun preload() {
        val activity = AdfurikunSdk.getCurrentActivity()

        // With no current activity, neither super.preload() nor a load request runs.
        if (activity != null) {
            super.preload()

            if (isInterstitial()) {
                // The listener is put in the map before the load request, so the forwarder can
                // route the ready or failed callback. If the ID is already registered, the
                // existing entry is kept and this call changes nothing.
                setInterstitialListener(instanceId, getOrCreateInterstitialListener())
                IronSource.loadISDemandOnlyInterstitial(activity, instanceId)
            } else {
                setRewardListener(instanceId, getOrCreateRewardedVideoListener())
                IronSource.loadISDemandOnlyRewardedVideo(activity, instanceId)
            }
        }
    }

    companion object {
        /**
         * Both maps are wrapped by Collections.synchronizedMap, so each single get, put or remove
         * is synchronized. A null key is possible through the String? parameters; null values are
         * never stored, because the setters check the listener first.
         */
        internal val rewardListenerMap: MutableMap<String, ISDemandOnlyRewardedVideoListener?> = Collections.synchronizedMap(mutableMapOf())
        internal val interstitialListenerMap: MutableMap<String, ISDemandOnlyInterstitialListener?> = Collections.synchronizedMap(mutableMapOf())

        /**
         * Created at most once per process and shared by every worker; the SDK is only ever given
         * this object, never a worker's own listener.
         */
        private var sharedInterstitialListener: ISDemandOnlyInterstitialListener? = null
        private fun getSharedInterstitialListener(): ISDemandOnlyInterstitialListener? {
            if (sharedInterstitialListener == null) {
                // Forwards each callback to the listener registered for its instance ID
                sharedInterstitialListener = object : ISDemandOnlyInterstitialListener {
                    override fun onInterstitialAdReady(instanceId: String?) {
                        // An ID with no entry, for example after destroy removed it, makes each
                        // forwarded callback a no-op.
                        interstitialListenerMap[instanceId]?.onInterstitialAdReady(instanceId)
                    }

                    override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                        interstitialListenerMap[instanceId]?.onInterstitialAdLoadFailed(instanceId, error)
                    }

                    override fun onInterstitialAdOpened(instanceId: String?) {
                        interstitialListenerMap[instanceId]?.onInterstitialAdOpened(instanceId)
                    }

                    override fun onInterstitialAdClosed(instanceId: String?) {
                        interstitialListenerMap[instanceId]?.onInterstitialAdClosed(instanceId)
                    }

                    override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
                        interstitialListenerMap[instanceId]?.onInterstitialAdShowFailed(instanceId, error)
                    }

                    override fun onInterstitialAdClicked(instanceId: String?) {
                        interstitialListenerMap[instanceId]?.onInterstitialAdClicked(instanceId)
                    }
                }
            }
            return sharedInterstitialListener
        }

        /**
         * Rewarded counterpart of sharedInterstitialListener, created once and shared by all
         * rewarded workers.
         */
        private var sharedRewardListener: ISDemandOnlyRewardedVideoListener? = null
        private fun getSharedRewardListener(): ISDemandOnlyRewardedVideoListener? {
            if (sharedRewardListener == null) {
                // Forwards each callback to the listener registered for its instance ID
                sharedRewardListener = object : ISDemandOnlyRewardedVideoListener {
                    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
                        rewardListenerMap[instanceId]?.onRewardedVideoAdLoadSuccess(instanceId)
                    }

                    override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
                        rewardListenerMap[instanceId]?.onRewardedVideoAdLoadFailed(instanceId, error)
                    }

                    override fun onRewardedVideoAdOpened(instanceId: String?) {
                        rewardListenerMap[instanceId]?.onRewardedVideoAdOpened(instanceId)
                    }

                    override fun onRewardedVideoAdClosed(instanceId: String?) {
                        rewardListenerMap[instanceId]?.onRewardedVideoAdClosed(instanceId)
                    }

                    override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
                        rewardListenerMap[instanceId]?.onRewardedVideoAdShowFailed(instanceId, error)
                    }

                    override fun onRewardedVideoAdClicked(instanceId: String?) {
                        rewardListenerMap[instanceId]?.onRewardedVideoAdClicked(instanceId)
                    }

                    override fun onRewardedVideoAdRewarded(instanceId: String?) {
                        // The reward uses the same lookup, so it reaches only the worker
                        // registered under that instance ID.
                        rewardListenerMap[instanceId]?.onRewardedVideoAdRewarded(instanceId)
                    }
                }
            }
            return sharedRewardListener
        }

        fun removeInterstitialListener(instanceId: String?) {
            // Any exception from the map is swallowed, and removing an ID that is absent is a
            // no-op.
            try {
                interstitialListenerMap.remove(instanceId)
            } catch (e : Exception) {
                // do nothing
            }
        }

        fun removeRewardListener(instanceId: String?) {
            // Same behaviour as removeInterstitialListener, applied to the rewarded map.
            try {
                rewardListenerMap.remove(instanceId)
            } catch (e : Exception) {
                // do nothing
            }
        }

        fun setInterstitialListener(instanceId: String?, listener: ISDemandOnlyInterstitialListener?) {
            try {
                // Registers only when the ID is non-blank, the listener is non-null and the ID is
                // not yet present. The first worker to register an ID keeps it until removal: if
                // worker A registers "5" and worker B then calls with "5", B is ignored and "5"
                // callbacks reach A only. Each new registration also reinstalls the shared
                // forwarder in the SDK.
                if (!instanceId.isNullOrBlank() && listener != null && !interstitialListenerMap.containsKey(instanceId)) {
                    interstitialListenerMap[instanceId] = listener
                    IronSource.setISDemandOnlyInterstitialListener(getSharedInterstitialListener())
                }
            } catch (e: Exception) {
                // do nothing
            }
        }

        fun setRewardListener(instanceId: String?, listener: ISDemandOnlyRewardedVideoListener?) {
            try {
                // Same rules as setInterstitialListener, applied to the rewarded map and the
                // rewarded forwarder; any exception is swallowed in the same way.
                if (!instanceId.isNullOrBlank() && listener != null && !rewardListenerMap.containsKey(instanceId)) {
                    rewardListenerMap[instanceId] = listener
                    IronSource.setISDemandOnlyRewardedVideoListener(getSharedRewardListener())
                }
            } catch (e: Exception) {
                // do nothing
            }
        }
    }
}
