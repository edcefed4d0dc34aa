/*
 * Adapts the Mintegral SDK to the adfurikun worker contract, driving either an interstitial
 * handler or a reward-video handler depending on isInterstitial(). initWorker() checks the keys in
 * getOptions(), starts SDK init and builds exactly one handler; after that, preload() asks it to
 * load, isPrepared() polls its ready flag and play() shows it. The listener callbacks feed back
 * into the base-class notify methods: a finished media load becomes prepare success, load failure
 * is both reported and notified, show starts playback, completion ends it, and close runs
 * notifyAdClose then onAdClosed. FileUtil records INITIALIZING while SDK init runs and NOTHING
 * once it resolves either way, and mIsSdkInitialized is set only by the init success callback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.mbridge.msdk.out.SDKInitStatusListener

/**
 * adNetworkKey is both the value of getAdNetworkKey() and the key attached to every load-failure
 * report sent from the listeners.
 */
internal class AdNetworkWorker_Mintegral(private val adNetworkKey : String) : AdNetworkWorker() {

    /**
     * Only one of these two handlers is set by initWorker(), chosen by isInterstitial(); both are
     * null before init and after destroy().
     */
    private var rewardVideoHandler : MBRewardVideoHandler? = null
    private var interstitialHandler : MBNewInterstitialHandler? = null

    override fun getAdNetworkKey() = adNetworkKey
    override fun getAdNetworkName() = "Mintegral"

    /**
     * Builds the interstitial handler for the given placement and unit ids and attaches the
     * listener before storing it, so preload() and play() never see a handler without its
     * listener.
     */
    private fun setupInterstitial(context: Context, placement_id: String, unit_id: String){
        val interstitial = MBNewInterstitialHandler(context, placement_id, unit_id)
        interstitial.setInterstitialVideoListener(object : NewInterstitialListener {
            override fun onAdClose(mbridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
                LogUtil.d("adfurikun", "${getLogTag()}: NewInterstitialListener.onAdClose " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                // notifyAdClose runs before onAdClosed, so the close notification goes out before
                // the base class's own close handling.
                notifyAdClose()
                onAdClosed()
            }

            override fun onAdShow(mbridgeIds: MBridgeIds?) {
                LogUtil.d("adfurikun", "${getLogTag()}: NewInterstitialListener.onAdShow " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                notifyStartPlaying()
            }

            // Campaign success only logs; readiness is reported later, from onResourceLoadSuccess.
            override fun onLoadCampaignSuccess(mbridgeIds: MBridgeIds?) {
                LogUtil.d("adfurikun", "${getLogTag()}: NewInterstitialListener.onLoadCampaignSuccess " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

            override fun onResourceLoadSuccess(mbridgeIds: MBridgeIds?) {
                LogUtil.d("adfurikun", "${getLogTag()}: NewInterstitialListener.onResourceLoadSuccess " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                notifyPrepareSuccess()
            }

            override fun onResourceLoadFail(mbridgeIds: MBridgeIds?, message: String?) {
                LogUtil.d("adfurikun", "${getLogTag()}: NewInterstitialListener.onResourceLoadFail " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}, message: $message")
                // A load failure is reported twice: sendLoadFail with isLoadFail = true, then
                // notifyLoadFail; a null message becomes an empty string in both.
                sendLoadFail(adNetworkKey, errorMessage = message ?: "", isLoadFail = true)
                notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = message ?: ""))
            }

            override fun onShowFail(mbridgeIds: MBridgeIds?, message: String?) {
                LogUtil.d("adfurikun", "${getLogTag()}: NewInterstitialListener.onShowFail " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}, message: $message")
                // Every show failure maps to INTERNAL_ERROR whatever the message says.
                notifyFailedPlaying(errorMessage = message ?: "",
                    errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
            }

            override fun onVideoComplete(mbridgeIds: MBridgeIds?) {
                LogUtil.d("adfurikun", "${getLogTag()}: NewInterstitialListener.onVideoComplete " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                notifyFinishPlaying()
            }

            override fun onEndcardShow(mbridgeIds: MBridgeIds?) {
                LogUtil.d("adfurikun", "${getLogTag()}: NewInterstitialListener.onEndcardShow " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

            // Closing with a reward only logs; close handling is left to onAdClose.
            override fun onAdCloseWithNIReward(mbridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
                LogUtil.d("adfurikun", "${getLogTag()}: NewInterstitialListener.onAdCloseWithNIReward " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

            override fun onAdClicked(mbridgeIds: MBridgeIds?) {
                LogUtil.d("adfurikun", "${getLogTag()}: NewInterstitialListener.onAdClicked " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

        })
        interstitialHandler = interstitial
    }

    /**
     * Mirrors setupInterstitial with the reward-video listener, except that readiness comes from
     * onVideoLoadSuccess and onLoadSuccess only logs.
     */
    private fun setupRewardVideo(context: Context, placement_id: String, unit_id: String) {

        val rewardVideo = MBRewardVideoHandler(context, placement_id, unit_id)
        rewardVideo.setRewardVideoListener(object : RewardVideoListener {
            override fun onAdClose(mbridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
                LogUtil.d("adfurikun", "${getLogTag()}: RewardVideoListener.onAdClose " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                notifyAdClose()
                onAdClosed()
            }

            override fun onAdShow(mbridgeIds: MBridgeIds?) {
                LogUtil.d("adfurikun", "${getLogTag()}: RewardVideoListener.onAdShow " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                notifyStartPlaying()
            }

            override fun onVideoComplete(mbridgeIds: MBridgeIds?) {
                LogUtil.d("adfurikun", "${getLogTag()}: RewardVideoListener.onVideoComplete " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                notifyFinishPlaying()
            }

            override fun onVideoAdClicked(mbridgeIds: MBridgeIds?) {
                LogUtil.d("adfurikun", "${getLogTag()}: RewardVideoListener.onVideoAdClicked " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

            override fun onLoadSuccess(mbridgeIds: MBridgeIds?) {
                LogUtil.d("adfurikun", "${getLogTag()}: RewardVideoListener.onLoadSuccess " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

            override fun onVideoLoadSuccess(mbridgeIds: MBridgeIds?) {
                LogUtil.d("adfurikun", "${getLogTag()}: RewardVideoListener.onVideoLoadSuccess " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
                // Prepare success is signalled only once the video itself has loaded, not on the
                // earlier onLoadSuccess.
                notifyPrepareSuccess()
            }

            override fun onVideoLoadFail(mbridgeIds: MBridgeIds?, message: String?) {
                LogUtil.d("adfurikun", "${getLogTag()}: RewardVideoListener.onVideoLoadFail " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}, message: $message")
                // Same double report as the interstitial path, with a null message replaced by an
                // empty string.
                sendLoadFail(adNetworkKey, errorMessage = message ?: "", isLoadFail = true)
                notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = message ?: ""))
            }

            override fun onShowFail(mbridgeIds: MBridgeIds?, message: String?) {
                LogUtil.d("adfurikun", "${getLogTag()}: RewardVideoListener.onShowFail " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}, message: $message")
                notifyFailedPlaying(errorMessage = message ?: "",
                    errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
            }

            override fun onEndcardShow(mbridgeIds: MBridgeIds?) {
                LogUtil.d("adfurikun", "${getLogTag()}: RewardVideoListener.onEndcardShow " +
                        "placementId: ${mbridgeIds?.placementId}, unitId: ${mbridgeIds?.unitId}")
            }

        })
        rewardVideoHandler = rewardVideo
    }

    /**
     * Steps run in order: app context, app keys, placement keys, state save, SDK init, handler
     * setup. A missing context returns silently without notifyInitFail. Example: app_key "abc"
     * with app_id "  " is blank, so notifyInitFail fires, no state is saved and no handler is
     * built.
     */
    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: mintegral init")

        val context = AdfurikunSdk.getAppContext() ?: return
        val app_key  = getOptions()?.getString("app_key") ?: ""
        val app_id   = getOptions()?.getString("app_id") ?: ""

        if (app_key.isBlank() || app_id.isBlank()) {
            val error_message ="${getLogTag()}: init is failed. app_key is empty or app_id is empty"
            LogUtil.d("adfurikun", error_message)
            notifyInitFail(error_message)
            return
        }
        // Placement and unit ids are checked only after the app keys pass, and each failure path
        // gives its own message.
        val placement_id = getOptions()?.getString("placement_id") ?: ""
        val unit_id = getOptions()?.getString("unit_id") ?: ""
        if (placement_id.isBlank() || unit_id.isBlank()) {
            val error_message ="${getLogTag()}: init is failed. placement_id is empty or unit_id is empty"
            LogUtil.d("adfurikun", error_message)
            notifyInitFail(error_message)
            return
        }
        // INITIALIZING is saved before init starts; both init callbacks reset the state to
        // NOTHING, so the saved state does not show whether init succeeded.
        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)
        val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
        val mbConfigurationMap = mBridgeSDK.getMBConfigurationMap(app_id, app_key)
        // When the configuration map is null, SDK init is not started and mIsSdkInitialized stays
        // false, yet the handler below is still built.
        if (mbConfigurationMap != null) {
            AdNetworkSetting.setMintegral(context, mBridgeSDK)
            mBridgeSDK.init(mbConfigurationMap, context, object : SDKInitStatusListener {
                override fun onInitFail(message: String?) {
                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                    LogUtil.d("adfurikun", "${getLogTag()}: SDKInitStatusListener.onInitFail message: $message")
                }

                override fun onInitSuccess() {
                    // This flag is the only value isSdkInitialized() returns, and it is set only
                    // here.
                    mIsSdkInitialized = true
                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                    LogUtil.d("adfurikun", "${getLogTag()}: SDKInitStatusListener.onInitSuccess")
                }
            })
        }
        // Only one handler is created, so calls aimed at the other type find null and do nothing.
        if (isInterstitial()) {
            setupInterstitial(context, placement_id, unit_id)
        } else {
            setupRewardVideo(context, placement_id, unit_id)
        }

        // 17.0.61
        mSdkVersion = "MAL_17.0.61"
        // Reached only when all four keys are present; the early returns skip both setting
        // mSdkVersion and this log.
        LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun isPrepared() : Boolean {
        val result = if (isInterstitial()) {
            interstitialHandler?.isReady ?: false
        } else {
            // The reward branch also requires that no playback is running, and == true treats a
            // missing handler as not prepared.
            rewardVideoHandler?.isReady == true && !mIsPlaying
        }
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $result")

        return result
    }

    /**
     * Parameter checking is delegated to AdNetworkSetting with the MINTEGRAL network type.
     */
    override fun isCheckParams(bundle: Bundle?) : Boolean {
        return AdNetworkSetting.isCheckParams(bundle, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    /**
     * super.play() always runs first; if the handler is missing or not ready, nothing is shown and
     * no failure is notified.
     */
    override fun play() {
        super.play()
        if (isInterstitial()) {
            val handler = interstitialHandler
            if (handler?.isReady == true) {
                // ENABLE and DISABLE each pass their own code to playVideoMute before show(); any
                // other status skips the call, so the handler keeps its current mute setting.
                when (AdfurikunMovieOptions.soundStatus) {
                    AdfurikunSdk.Sound.ENABLE  -> handler.playVideoMute(2)
                    AdfurikunSdk.Sound.DISABLE -> handler.playVideoMute(1)
                    else -> {}
                }
                // mIsPlaying is set before show(), so a check made while the ad is on screen
                // already sees playback running.
                mIsPlaying = true
                handler.show()
            }
        } else {
            val handler = rewardVideoHandler
            if (handler?.isReady == true) {
                // Setting mIsPlaying here makes isPrepared() return false for the reward handler
                // until the base class clears the flag.
                mIsPlaying = true
                when (AdfurikunMovieOptions.soundStatus) {
                    AdfurikunSdk.Sound.ENABLE  -> handler.playVideoMute(2)
                    AdfurikunSdk.Sound.DISABLE -> handler.playVideoMute(1)
                    else -> {}
                }
                handler.show()
            }
        }
    }

    override fun isSdkInitialized() : Boolean {
        return mIsSdkInitialized
    }

    override fun preload() {
        if (isInterstitial()) {
            // With no handler (setup never ran) isReady falls back to true, so no load is
            // attempted and super.preload() is skipped; a load only starts when a handler exists
            // and reports not ready.
            val isReady = interstitialHandler?.isReady ?: true
            if (!isReady) {
                // Base preload runs only right before an actual load request, so each
                // super.preload() is paired with one load() call.
                super.preload()
                interstitialHandler?.load()
            }
        } else {
            val isReady = rewardVideoHandler?.isReady ?: true
            if (!isReady) {
                super.preload()
                rewardVideoHandler?.load()
            }
        }
    }

    /**
     * Video caches are cleared before the handlers are dropped; after this, isPrepared() returns
     * false and preload() does nothing.
     */
    override fun destroy() {
        // The base class is torn down before the handler caches are cleared.
        super.destroy()
        rewardVideoHandler?.clearVideoCache()
        rewardVideoHandler = null
        interstitialHandler?.clearVideoCache()
        interstitialHandler = null
    }

    /**
     * Test mode is reported as available for this network.
     */
    override fun isProvideTestMode() = true
}
