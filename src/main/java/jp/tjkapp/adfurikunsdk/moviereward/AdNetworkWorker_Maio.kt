/*
 * Adapts an imported ad SDK to the AdNetworkWorker lifecycle for either a rewarded or an
 * interstitial format, chosen by isInterstitial(). initWorker reads spot_id from the options
 * bundle and must run first, because preload and every callback depend on spotId. preload asks the
 * SDK to load an ad through a load callback that is created once; when the load succeeds, the
 * callback stores the ad object, which is what makes isPrepared true. play shows that object
 * through a matching show callback and then drops it, so each loaded ad is shown once. The show
 * callbacks pass SDK events on to the base class notify methods.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import jp.obvanex.sdk.android.v2.Version
import jp.obvanex.sdk.android.v2.interstitial.IInterstitialLoadCallback
import jp.obvanex.sdk.android.v2.interstitial.IInterstitialShowCallback
import jp.obvanex.sdk.android.v2.interstitial.Interstitial
import jp.obvanex.sdk.android.v2.request.MaioRequest
import jp.obvanex.sdk.android.v2.rewarddata.RewardData
import jp.obvanex.sdk.android.v2.rewarded.IRewardedLoadCallback
import jp.obvanex.sdk.android.v2.rewarded.IRewardedShowCallback
import jp.obvanex.sdk.android.v2.rewarded.Rewarded

open class AdNetworkWorker_Maio(private val adNetworkKey: String) : AdNetworkWorker() {
    /**
     * Set only by initWorker. A null or blank value makes preload return without requesting an ad.
     */
    private var spotId: String? = null
    /**
     * Holds the ad delivered by the rewarded loaded callback until play clears it. isPrepared
     * checks it for non-null.
     */
    private var rewardedAd: Rewarded? = null
    /**
     * Callback objects are created once, kept, and reused for every later load and show. destroy
     * nulls them, so the next use builds fresh ones.
     */
    private var rewardedLoadCallback: IRewardedLoadCallback? = null
    private var rewardedShowCallback: IRewardedShowCallback? = null

    private var interstitialAd: Interstitial? = null
    private var interstitialLoadCallback: IInterstitialLoadCallback? = null
    private var interstitialShowCallback: IInterstitialShowCallback? = null

    override fun getAdNetworkKey() = adNetworkKey
    override fun getAdNetworkName() = "Maio"

    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: maio init")
        val params = getOptions()
        spotId = params?.getString("spot_id")

        // A null or blank spot_id ends init here, so mIsSdkInitialized stays false and
        // isSdkInitialized() reports false.
        if (spotId.isNullOrBlank()) {
            val message = "${getLogTag()}: init is failed. media_id is empty"
            LogUtil.d("adfurikun", message)
            notifyInitFail(message)
            return
        }

        // The state is saved as INITIALIZING and then NOTHING around the version lookup. No
        // asynchronous SDK start step happens in between.
        FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
        mSdkVersion = Version.getInstance().toString()
        LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:$mSdkVersion")
        FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
        mIsSdkInitialized = true
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MAIO)
    }

    override fun isProvideTestMode() = true

    override fun isPrepared(): Boolean {
        // The held object must match the current format. For example, a worker in interstitial
        // mode that holds only a rewardedAd reports false. play sets mIsPlaying and nulls the ad,
        // so this stays false until another load succeeds.
        val isPrepared = mIsPlaying.not() && (if (isInterstitial()) interstitialAd != null else rewardedAd != null)
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isSdkInitialized() = mIsSdkInitialized

    override fun destroy() {
        // The base cleanup runs first, then every ad reference and callback is released. A later
        // preload therefore starts from empty state.
        super.destroy()
        rewardedAd = null
        rewardedLoadCallback = null
        rewardedShowCallback = null
        interstitialAd = null
        interstitialLoadCallback = null
        interstitialShowCallback = null
    }

    override fun preload() {
        // Both guards come before super.preload, so a missing spot id or app context skips the
        // base preload bookkeeping as well as the SDK request.
        if (spotId.isNullOrBlank()) return
        val context: Context = AdfurikunSdk.getAppContext() ?: return
        super.preload()
        if (isInterstitial()) {
            // The blank check above means the real spot id is passed here, together with the
            // worker's test-mode flag.
            val maioRequest = MaioRequest(spotId ?: "", mIsTestMode)
            val callBack = getInterstitialLoadCallback() ?: return
            Interstitial.loadAd(maioRequest, context, callBack)
        } else {
            val maioRequest = MaioRequest(spotId ?: "", mIsTestMode)
            val callBack = getRewardedLoadCallback() ?: return
            Rewarded.loadAd(maioRequest, context, callBack)
        }
    }

    override fun play() {
        super.play()
        val context = AdfurikunSdk.getAppContext() ?: return
        if (isInterstitial()) {
            // The show callback is fetched even when no ad is held. In that case the safe call
            // skips show, but mIsPlaying is still set below.
            val showCallback = getInterstitialShowCallback()
            interstitialAd?.show(context, showCallback)
            // Clearing the reference right after show keeps the same ad from being shown twice and
            // makes isPrepared false.
            interstitialAd = null
        } else {
            val showCallback = getRewardedShowCallback()
            rewardedAd?.show(context, showCallback)
            rewardedAd = null
        }
        // This is reached only when an app context exists. If getAppContext returns null,
        // super.play has already run but the playing flag is left unchanged.
        mIsPlaying = true
    }


    /**
     * The loaded callback stores the ad and reports prepare success. A failure is reported twice:
     * once through sendLoadFail with the SDK error code, and once through notifyLoadFail.
     */
    private fun getRewardedLoadCallback(): IRewardedLoadCallback? {
        if (rewardedLoadCallback == null) {
            rewardedLoadCallback = object : IRewardedLoadCallback {
                override fun failed(rewardedObject: Rewarded, errorCode: Int) {
                    LogUtil.d("adfurikun", "${getLogTag()}: IRewardedLoadCallback.failed spotId:$spotId, errorCode: $errorCode")
                    sendLoadFail(getAdNetworkKey(), errorCode, null, true)
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorCode))
                }

                override fun loaded(rewardedObject: Rewarded) {
                    LogUtil.d("adfurikun", "${getLogTag()}: IRewardedLoadCallback.loaded spotId:$spotId")
                    rewardedAd = rewardedObject
                    notifyPrepareSuccess()
                }
            }
        }
        return rewardedLoadCallback
    }

    private fun getRewardedShowCallback(): IRewardedShowCallback? {
        if (rewardedShowCallback == null) {
            rewardedShowCallback = object : IRewardedShowCallback {
                override fun rewarded(rewardedObject: Rewarded, rewardData: RewardData) {
                    LogUtil.d("adfurikun", "${getLogTag()}: IRewardedShowCallback.rewarded spotId:$spotId")
                    // For rewarded ads, finish playing is reported when the reward is granted, not
                    // when the ad closes. The later closed event only reports the close.
                    notifyFinishPlaying()
                }

                override fun clicked(rewardedObject: Rewarded) {
                    // Clicks are only logged and are not passed on to the base class.
                    LogUtil.d("adfurikun", "${getLogTag()}: IRewardedShowCallback.clicked spotId:$spotId")
                }

                override fun closed(rewardedObject: Rewarded) {
                    LogUtil.d("adfurikun", "${getLogTag()}: IRewardedShowCallback.closed spotId:$spotId")
                    notifyAdClose()
                    onAdClosed()
                }

                override fun failed(rewardedObject: Rewarded, errorCode: Int) {
                    LogUtil.d("adfurikun", "${getLogTag()}: IRewardedShowCallback.failed spotId:$spotId, errorCode: $errorCode")
                    // Every show failure becomes INTERNAL_ERROR, with the SDK error code kept.
                    notifyFailedPlaying(errorCode = errorCode, errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }

                override fun opened(rewardedObject: Rewarded) {
                    LogUtil.d("adfurikun", "${getLogTag()}: IRewardedShowCallback.opened spotId:$spotId")
                    // Start of playback is reported when the SDK opens the ad, not when play calls
                    // show.
                    notifyStartPlaying()
                }
            }
        }
        return rewardedShowCallback
    }

    /**
     * Mirrors the rewarded load callback. Success stores the interstitial object, which isPrepared
     * checks in interstitial mode.
     */
    private fun getInterstitialLoadCallback(): IInterstitialLoadCallback? {
        if (interstitialLoadCallback == null) {
            interstitialLoadCallback = object : IInterstitialLoadCallback {
                override fun failed(interstitialObject: Interstitial, errorCode: Int) {
                    LogUtil.d("adfurikun", "${getLogTag()}: IInterstitialLoadCallback.failed spotId:$spotId, errorCode: $errorCode")
                    sendLoadFail(getAdNetworkKey(), errorCode, null, true)
                    notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorCode))
                }

                override fun loaded(interstitialObject: Interstitial) {
                    LogUtil.d("adfurikun", "${getLogTag()}: IInterstitialLoadCallback.loaded spotId:$spotId")
                    interstitialAd = interstitialObject
                    notifyPrepareSuccess()
                }
            }
        }
        return interstitialLoadCallback
    }

    private fun getInterstitialShowCallback(): IInterstitialShowCallback? {
        if (interstitialShowCallback == null) {
            interstitialShowCallback = object : IInterstitialShowCallback {
                override fun clicked(interstitialObject: Interstitial) {
                    LogUtil.d("adfurikun", "${getLogTag()}: IInterstitialShowCallback.clicked spotId:$spotId")
                }

                override fun closed(interstitialObject: Interstitial) {
                    LogUtil.d("adfurikun", "${getLogTag()}: IInterstitialShowCallback.closed spotId:$spotId")
                    // Interstitials have no reward event, so finish playing is reported on close,
                    // before notifyAdClose and onAdClosed.
                    notifyFinishPlaying()
                    notifyAdClose()
                    onAdClosed()
                }

                override fun failed(interstitialObject: Interstitial, errorCode: Int) {
                    LogUtil.d("adfurikun", "${getLogTag()}: IInterstitialShowCallback.failed spotId:$spotId, errorCode: $errorCode")
                    // Mapped the same way as rewarded show failures.
                    notifyFailedPlaying(errorCode = errorCode, errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                }

                override fun opened(interstitialObject: Interstitial) {
                    LogUtil.d("adfurikun", "${getLogTag()}: IInterstitialShowCallback.opened spotId:$spotId")
                    notifyStartPlaying()
                }
            }
        }
        return interstitialShowCallback
    }
}
