/*
 * Adapts the AmoAd native main-video SDK to the NativeAdWorker contract. initWorker reads the sid
 * option, prepares the shared view manager and builds the video view with its playback listener.
 * preload then renders the ad into that view on the main thread with the native and failure
 * listeners. Those callbacks set isLoaded and forward load results, clicks, movie start and finish
 * through the base class notify methods. initWorker must succeed before preload does anything,
 * because preload returns early while sid or viewManager is null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.amoad.AMoAdNativeFailureListener
import com.amoad.AMoAdNativeListener
import com.amoad.AMoAdNativeMainVideoView
import com.amoad.AMoAdNativeViewManager

internal class NativeAdWorker_AmoAd(private val adNetworkKey: String) : NativeAdWorker() {
    override fun getAdNetworkKey(): String = adNetworkKey
    override fun getAdNetworkName(): String = "AmoAd"
    private var sid: String? = null
    private var viewManager: AMoAdNativeViewManager? = null
    override fun getNativeAdView(): View?
        = mainVideoView
    override fun isProvideTestMode(): Boolean = false
    /**
     * True only after every step of initWorker's try block has run without throwing.
     */
    override fun isSdkInitialized(): Boolean {
        return mIsSdkInitialized
    }
    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: AfiO init")
        // With no application context the method returns without notifying failure, so
        // mIsSdkInitialized stays false.
        val appContext = AdfurikunSdk.getAppContext() ?: return
        sid = getOptions()?.getString("sid")
        // Both a missing key and a blank value such as "  " end up here and are reported through
        // notifyInitFail.
        if (sid.isNullOrBlank()) {
            val msg = "${getLogTag()}: init is failed. sid is empty"
            LogUtil.d("adfurikun", msg)
            notifyInitFail(msg)
            return
        }
        try {
            FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)
            AdNetworkSetting.setAmoAd(mIsTestMode)
            val manager = AMoAdNativeViewManager.getInstance(appContext)
            manager.prepareAd(sid, true, true)
            viewManager = manager
            // The tag assigned here is the same string that preload passes to renderAd and
            // updateAd.
            mainVideoView = AMoAdNativeMainVideoView(appContext).apply {
                tag = "AMoAdNativeViewMainVideo"
                setListener(getVideoListener())
            }
            mSdkVersion = "5.2.31"
            LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:$mSdkVersion")
            FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
            mIsSdkInitialized = true
        } catch (e: Exception) {
            // Any exception thrown during setup is reported with this sid message, whatever its
            // actual cause.
            val msg = "${getLogTag()}: init is failed. sid is invalid"
            LogUtil.d("adfurikun", msg)
            notifyInitFail(msg)
        }
    }
    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.AMOAD)
    }
    // 動画再生関連処理
    private var mainVideoView: AMoAdNativeMainVideoView? = null
    private var nativeListener: AMoAdNativeListener? = null
    private var videoListener: AMoAdNativeMainVideoView.Listener? = null
    private var failureListener: AMoAdNativeFailureListener? = null

    /**
     * Set only by onImageReceived. Nothing in this class sets it back to false, including destroy.
     */
    private var isLoaded = false

    override fun isPrepared(): Boolean
        {
            // For example, right after a successful initWorker the view exists but isLoaded is
            // false, so this returns false until the first successful image callback.
            val isPrepared = (mainVideoView != null && isLoaded)
            LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $isPrepared")
            return isPrepared
        }
    override fun setup(width: Int, height: Int) {
        // Before the ad has loaded, a requested size is dropped rather than stored. changeAdSize
        // applies a size whenever the view exists.
        if (isLoaded) {
            mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
        }
    }
    override fun preload() {
        // Each guard returns silently, so calling preload before a successful initWorker does
        // nothing.
        val sid = this.sid ?: return
        if (sid.isBlank()) return
        val viewManager = this.viewManager ?: return
        val handler = AdfurikunSdk.getMainThreadHandler() ?: return
        // super.preload runs inside the posted runnable, so it happens on the main thread together
        // with the render calls.
        handler.post(Runnable {
            super.preload()
            // The view manager draws the ad into mainVideoView. Its success or failure comes back
            // later through the native listener and the failure listener, not through a return
            // value.
            viewManager.renderAd(sid,
                    "AMoAdNativeViewMainVideo",
                    mainVideoView,
                    getFailureListener(),
                    getNativeListener(),
                    null,
                    null)
            viewManager.updateAd(sid, "AMoAdNativeViewMainVideo")
        })
    }

    override fun changeAdSize(width: Int, height: Int) {
        mainVideoView?.layoutParams = FrameLayout.LayoutParams(width, height)
    }

    override fun destroy() {
        super.destroy()
        viewManager = null
        mainVideoView?.removeAllViews()
        mainVideoView?.setListener(null)
        mainVideoView = null
        nativeListener = null
    }
    /**
     * Built once and cached, so repeated preloads hand the SDK the same listener object until
     * destroy clears the cache.
     */
    private fun getNativeListener(): AMoAdNativeListener {
        nativeListener?.let { return it }
        val adWorker = this
        val listener = object : AMoAdNativeListener {
            override fun onReceived(sid: String, tag: String, view: View, result: AMoAdNativeListener.Result) {
                LogUtil.d("adfurikun", "${getLogTag()}: AMoAdNativeListener.onReceived : ${result.name}")
                // A successful onReceived reports nothing. Load success is reported only from
                // onImageReceived.
                if (AMoAdNativeListener.Result.Success != result) {
                    sendLoadFail(adNetworkKey, errorMessage = result.name)
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = result.name))
                }
            }

            override fun onImageReceived(sid: String, tag: String, view: View, result: AMoAdNativeListener.Result) {
                LogUtil.d("adfurikun", "${getLogTag()}: AMoAdNativeListener.onImageReceived : ${result.name}")
                // Once a success sets isLoaded, later image callbacks are ignored. After a failure
                // isLoaded stays false, so a later successful callback can still report the load.
                if (!isLoaded) {
                    isLoaded = when (result) {
                        AMoAdNativeListener.Result.Success -> {
                            val adInfo = AdfurikunNativeAdInfo(
                                    adWorker = adWorker,
                                    adnw = adNetworkKey,
                                    adId = sid
                            )
                            adInfo.mediaTypeStatus = "Movie"
                            notifyLoadSuccess(adInfo)
                            true
                        }
                        else -> {
                            sendLoadFail(adNetworkKey, errorMessage = result.name)
                            notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = result.name))
                            false
                        }
                    }
                }
            }

            override fun onIconReceived(sid: String, tag: String, view: View, result: AMoAdNativeListener.Result) {
                LogUtil.d("adfurikun", "${getLogTag()}: AMoAdNativeListener.onIconReceived")
            }

            override fun onClicked(sid: String, tag: String, view: View) {
                LogUtil.d("adfurikun", "${getLogTag()}: AMoAdNativeListener.onClicked")
                notifyClick()
            }
        }
        nativeListener = listener
        return listener
    }

    private fun getVideoListener(): AMoAdNativeMainVideoView.Listener {
        videoListener?.let { return it }
        val listener = object : AMoAdNativeMainVideoView.Listener {
            override fun onStart(view: AMoAdNativeMainVideoView?) {
                LogUtil.d("adfurikun", "${getLogTag()}: AMoAdNativeMainVideoViewListener.onStart")
                // The mIsPlaying check lets repeated onStart callbacks trigger notifyMovieStart
                // only once.
                if (!mIsPlaying) {
                    notifyMovieStart()
                    mIsPlaying = true
                }
            }

            override fun onComplete(view: AMoAdNativeMainVideoView?) {
                LogUtil.d("adfurikun", "${getLogTag()}: AMoAdNativeMainVideoViewListener.onComplete")
                // The isMovieFinished check keeps notifyMovieFinish(true) to a single call even if
                // onComplete fires more than once.
                if (!isMovieFinished) {
                    notifyMovieFinish(true)
                    isMovieFinished = true
                }
            }

            override fun onFailed(view: AMoAdNativeMainVideoView?) {
                LogUtil.d("adfurikun", "$adNetworkKey: AMoAdNativeMainVideoViewListener.onComplete")
                notifyLoadFail(AdNetworkError(adNetworkKey))
            }
        }
        videoListener = listener
        return listener
    }

    private fun getFailureListener(): AMoAdNativeFailureListener {
        failureListener?.let { return it }
        // The local name shadows the field, which is why the assignment below uses this. The
        // callback's arguments are ignored, and every failure is reported with only the network
        // key.
        val failureListener = AMoAdNativeFailureListener { sid, tag, view ->
            LogUtil.d("adfurikun", "${getLogTag()}: AMoAdNativeFailureListener.onFailure")
            notifyLoadFail(AdNetworkError(adNetworkKey))
        }
        this.failureListener = failureListener
        return failureListener
    }

    companion object
}
