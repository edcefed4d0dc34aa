/*
 * Adapts the AmoAd interstitial video SDK to the AdNetworkWorker contract. initWorker reads a
 * required sid and an optional tag from the options bundle, configures AdNetworkSetting, and
 * builds one AMoAdInterstitialVideo whose listener turns SDK callbacks into the base class's
 * notify calls. preload posts the load to the main thread, isPrepared reports the loaded state,
 * play shows the video, and destroy dismisses it and drops the reference. initWorker must succeed
 * first: while video is null, preload loads nothing and isPrepared returns false.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.amoad.AMoAdInterstitialVideo
import com.amoad.AdResult

open class AdNetworkWorker_AmoAd(
    private val networkKey: String
) : AdNetworkWorker() {
    /**
     * Set by createVideo and cleared by destroy.
     */
    private var video: AMoAdInterstitialVideo? = null
    private var sid: String? = null

    override fun getAdNetworkKey() = networkKey

    override fun getAdNetworkName() = "AmoAd"

    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: init")
        val context = AdfurikunSdk.getAppContext() ?: return

        val extras = getOptions()
        // the setting may carry the literal text "null" instead of no tag
        val tag = extras?.getString("tag").takeIf { it != "null" }
        sid = extras?.getString("sid")
        val currentSid = sid
        // A null or blank sid reports an init failure, and mIsSdkInitialized stays false.
        if (!currentSid.isNullOrBlank()) {
            FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
            AdNetworkSetting.setAmoAd(mIsTestMode)
            createVideo(context, currentSid, tag)
            mSdkVersion = VERSION
            LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:" + mSdkVersion)
            FileUtil.saveAdnwState(getAppId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
            // Set as soon as setup returns, since no SDK init callback is awaited here.
            mIsSdkInitialized = true
        } else {
            val msg = "${getLogTag()}: init is failed. sid is empty"
            LogUtil.d("adfurikun", msg)
            notifyInitFail(msg)
        }
    }

    private fun createVideo(context: Context, sid: String, tag: String?) {
        video = AMoAdInterstitialVideo.sharedInstance(context, sid, tag)
        video?.apply {
            // Only non-rewarded ads may be closed early, because cancellable is the negation of
            // isRewarded().
            setCancellable(isRewarded().not())
            setListener(object: AMoAdInterstitialVideo.Listener {
                override fun onClick(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.v("adfurikun", "${getLogTag()} AMoAdInterstitialVideo.Listener() onClick")
                }
                override fun onStart(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.v("adfurikun", "${getLogTag()} AMoAdInterstitialVideo.Listener() onStart")
                }
                override fun onComplete(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.v("adfurikun", "${getLogTag()} AMoAdInterstitialVideo.Listener() onComplete")
                    // The finish is reported only while checkFinishPlaying() is false, and
                    // isFinishAd(true) marks it.
                    if (checkFinishPlaying().not()) {
                        notifyFinishPlaying()
                        isFinishAd(true)
                    }
                }
                override fun onShown(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.v("adfurikun", "${getLogTag()} AMoAdInterstitialVideo.Listener() onShown")
                    notifyStartPlaying()
                }
                override fun onDismissed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.v("adfurikun", "${getLogTag()} AMoAdInterstitialVideo.Listener() onDismissed")
                    notifyAdClose()
                    onAdClosed()
                }
                override fun onLoad(amoadInterstitialVideo: AMoAdInterstitialVideo, result: AdResult) {
                    LogUtil.d("adfurikun", "${getLogTag()}: AMoAdInterstitialVideo.Listener().onLoad : ${result.name}")
                    // Failure and Empty take the same path, with messages such as "onLoad : Empty"
                    // sent to both the load-fail report and the AdNetworkError.
                    when (result) {
                        AdResult.Success -> {
                            notifyPrepareSuccess()
                        }
                        AdResult.Failure,
                        AdResult.Empty -> {
                            val msg = "onLoad : ${result.name}"
                            sendLoadFail(getAdNetworkKey(), errorMessage = msg, isLoadFail = true)
                            val info = AdNetworkError(getAdNetworkKey(), errorMessage = msg)
                            notifyLoadFail(info)
                        }
                    }
                }
                override fun onFailed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                    LogUtil.v("adfurikun", "${getLogTag()} AMoAdInterstitialVideo.Listener() onFailed")
                    // A failure is treated as a playback error only after play has set mIsPlaying;
                    // load problems arrive through onLoad instead.
                    if (mIsPlaying) {
                        notifyFailedPlaying(errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                        onAdClosed()
                    }
                }
            })
        }
    }

    override fun isProvideTestMode() = false

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.AMOAD)
    }

    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }

    override fun isPrepared(): Boolean {
        // A loaded video that is currently being shown does not count as prepared.
        val ready = video?.isLoaded == true && mIsPlaying.not()
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $ready")
        return ready
    }

    override fun play() {
        super.play()
        val context = AdfurikunSdk.getAppContext() ?: return
        // This is set before show, so an onFailed raised during show is reported as a playback
        // failure.
        mIsPlaying = true
        video?.show(context)
    }

    override fun preload() {
        // Loading is posted to the main thread handler; if there is no handler, nothing loads.
        AdfurikunSdk.getMainThreadHandler()?.post {
            loadVideo()
        }
    }

    private fun loadVideo() {
        val context = AdfurikunSdk.getAppContext() ?: return
        val v = video ?: return
        // An already loaded video is not requested again, and super.preload runs only when a load
        // really starts.
        if (v.isLoaded.not()) {
            super.preload()
            v.load(context)
        }
    }

    override fun destroy() {
        super.destroy()
        val context = AdfurikunSdk.getAppContext() ?: return
        video?.dismiss(context)
        video = null
    }

    companion object {
        /**
         * Reported as mSdkVersion; it is a fixed string and is not read from the SDK.
         */
        private const val VERSION = "5.2.31"
    }
}
