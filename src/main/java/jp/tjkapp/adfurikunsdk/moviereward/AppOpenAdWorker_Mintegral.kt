/*
 * Adapts the Mintegral splash SDK to the AppOpenAdWorker contract. initWorker reads the app and
 * placement keys from the options bundle, starts the SDK and builds one MBSplashHandler, which is
 * tied to a load listener that is created lazily. preload asks that handler to load, and the
 * listener reports the outcome through notifyLoadSuccess or notifyLoadError. play never shows the
 * ad directly: it hands this worker to AdfurikunAppOpenAdActivity through a static field and
 * starts that activity. destroy releases the handler and the listener, so a later init builds
 * fresh ones.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * Mintegral AppOpenAdWorker
 *
 * @property adNetworkKey アドネットワークキー
 */
internal class AppOpenAdWorker_Mintegral(
    private val adNetworkKey: String,
) : AppOpenAdWorker() {

    /**
     * Stays null unless initWorker gets a context, non-blank keys and a configuration map;
     * isPrepared then reports false and preload does nothing. It is internal, so other classes in
     * the module can reach it.
     */
    internal var mbSplashHandler: MBSplashHandler? = null
    private var splashLoadListener: MBSplashLoadListener? = null

    /**
     * Creates the listener on first use and caches it, so the handler always gets the same
     * instance until destroy clears it. Only the load outcomes are forwarded to the base class;
     * isSupportZoomOut is only logged.
     */
    private fun getSplashLoadListener(): MBSplashLoadListener? {
        if (null == splashLoadListener) {
            splashLoadListener = object : MBSplashLoadListener {
                override fun isSupportZoomOut(ids: MBridgeIds?, status: Boolean) {
                    LogUtil.d("adfurikun", "${getLogTag()}: MBSplashLoadListener.isSupportZoomOut")
                }

                override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
                    LogUtil.d("adfurikun", "${getLogTag()}: MBSplashLoadListener.onLoadFailed code: $code, message: $message")

                    // The SDK's code and message are passed through unchanged to the base class
                    // error path.
                    notifyLoadError(code, message)
                }

                override fun onLoadSuccessed(ids: MBridgeIds?, code: Int) {
                    LogUtil.d("adfurikun", "${getLogTag()}: MBSplashLoadListener.onLoadSuccessed")

                    notifyLoadSuccess()
                }
            }
        }
        return splashLoadListener
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun initWorker() {
        LogUtil.d("adfurikun", "${getLogTag()}: init")

        // Without an application context nothing is built, so the worker stays uninitialized and
        // mbSplashHandler stays null.
        val context = AdfurikunSdk.getAppContext()
        if (null == context) {
            return
        }

        // A missing key becomes "", so the blank check below treats null, empty and whitespace
        // alike. For example, an app_id of " " fails and sends a severe error.
        val appKey = getOptions()?.getString("app_key") ?: ""
        val appId = getOptions()?.getString("app_id") ?: ""
        if (appKey.isBlank() || appId.isBlank()) {
            val message = "${getLogTag()}: init is failed. app_key is empty or app_id is empty"
            LogUtil.d("adfurikun", message)
            AdfurikunEventTracker.sendSevereError(message = message, getInfo = mGetInfo)
            return
        }
        val placementId = getOptions()?.getString("placement_id") ?: ""
        val unitId = getOptions()?.getString("unit_id") ?: ""
        if (placementId.isBlank() || unitId.isBlank()) {
            val message = "${getLogTag()}: init is failed. placement_id is empty or unit_id is empty"
            LogUtil.d("adfurikun", message)
            AdfurikunEventTracker.sendSevereError(message = message, getInfo = mGetInfo)
            return
        }

        // The state is INITIALIZING while the asynchronous init runs. Both callbacks set it back
        // to NOTHING, but only success sets mIsSdkInitialized.
        FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)

        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        val map = sdk.getMBConfigurationMap(appId, appKey)
        // If the SDK returns no configuration map, neither init nor the handler is set up, yet the
        // SDK version below is still recorded.
        if (null != map) {
            AdNetworkSetting.setMintegral(context, sdk)
            sdk.init(map, context, object : SDKInitStatusListener {
                override fun onInitFail(message: String?) {
                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                    LogUtil.d("adfurikun", "${getLogTag()}: SDKInitStatusListener.onInitFail message: $message")
                }

                override fun onInitSuccess() {
                    mIsSdkInitialized = true
                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                    LogUtil.d("adfurikun", "${getLogTag()}: SDKInitStatusListener.onInitSuccess")
                }
            })

            // The handler is built right after init starts, without waiting for onInitSuccess. Its
            // orientation is fixed to portrait.
            mbSplashHandler = MBSplashHandler(placementId, unitId).also {
                it.setOrientation(Configuration.ORIENTATION_PORTRAIT)
                it.setSplashLoadListener(getSplashLoadListener())
                try {
                    // mAppLogoIcon is used as a drawable resource id. Any exception here, such as
                    // a missing resource, is swallowed, and the splash simply has no logo.
                    val applogoRes = mAppLogoIcon?.toInt()
                    if (applogoRes != null) {
                        val drawable = ContextCompat.getDrawable(context, applogoRes)
                        var width = drawable?.intrinsicWidth ?: 0
                        var height = drawable?.intrinsicHeight ?: 0
                        // A drawable without an intrinsic size reports -1, so a 48dp square
                        // converted to pixels is used instead. For example, at density 2.0 this
                        // gives 96x96.
                        if (width <= 0 || height <= 0) {
                            height = Util.convertDpToPx(context, 48)
                            width = height
                        }
                        val imageView = ImageView(context)
                        imageView.setImageResource(applogoRes)
                        it.setLogoView(imageView, width, height)
                    }
                } catch (e: Exception) {
                    // NOP
                }
            }
        }
        mSdkVersion = "MAL_17.0.61"
        LogUtil.d("adfurikun", "${getLogTag()}: >>>>>> sdk_version:$mSdkVersion")
    }

    /**
     * Reports the finish only if playback has not been marked as failed, then always reports the
     * close. play resets mIsFailedPlaying to false before each show.
     */
    fun onAdClose() {
        if (!mIsFailedPlaying) {
            notifyFinishPlaying()
        }

        notifyAdClose()
    }

    /**
     * The base teardown runs first, then the handler is destroyed. Clearing the listener makes
     * getSplashLoadListener build a new one after a later init.
     */
    override fun destroy() {
        super.destroy()
        mbSplashHandler?.onDestroy()
        mbSplashHandler = null
        splashLoadListener = null
    }

    override fun isSdkInitialized(): Boolean = mIsSdkInitialized

    override fun isProvideTestMode(): Boolean = false

    override fun isCheckParams(options: Bundle?): Boolean {
        return AdNetworkSetting.isCheckParams(options, AdfurikunAdNetwork.AdNetwork.MINTEGRAL)
    }

    override fun isPrepared(): Boolean {
        // Readiness comes entirely from the handler, and a missing handler counts as not ready.
        val isPrepared = mbSplashHandler?.isReady ?: false
        LogUtil.d("adfurikun", "${getLogTag()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        super.play()

        // With no current activity, the flags are left unchanged and nothing is shown after
        // super.play().
        AdfurikunSdk.getCurrentActivity()?.also {
            mIsFailedPlaying = false
            mIsPlaying = true

            // The static field is the hand-off to the activity. It is set before startActivity so
            // the new activity can find this worker.
            AdfurikunAppOpenAdActivity.sAdWorker = this
            it.startActivity(Intent(it, AdfurikunAppOpenAdActivity::class.java))
        }
    }

    override fun preload() {
        // super.preload() runs only when a handler exists, so a failed init produces no preload
        // bookkeeping.
        mbSplashHandler?.also {
            super.preload()
            it.preLoad()
        }
    }
}
