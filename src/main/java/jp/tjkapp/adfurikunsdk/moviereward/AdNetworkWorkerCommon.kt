/*
 * Holds the state and helpers shared by all ad network workers. This covers the app ID, ad type
 * and user agent, the options Bundle from the delivery info, lookup IDs, the playing flags and a
 * viewability poller. Subclasses supply the network key, the name and the SDK initialization.
 * initCommon must run before options, mUserAdId or test mode are read. The poller runs on the
 * SDK's main-thread handler and checks every 200 ms until at least half of the ad view is on
 * screen, then calls onViewable once.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import java.util.UUID
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * 一つのアドネットワークで広告を読み込み再生するワーカーの共通部分
 */
abstract class AdNetworkWorkerCommon {
    companion object {
        /** 広告のビューが見えるかを調べる間隔 */
        private const val VIEWABLE_CHECK_INTERVAL = 200L

        /**
         * アドネットワークのSDKのクラスがあれば使える
         */
        fun isEnable(adNetworkKey: String, className: String): Boolean {
            val enable = Util.isExistLibrary(className)
            if (!enable) {
                LogUtil.d("adfurikun", "$adNetworkKey: $className is not found")
            }
            return enable
        }

        /**
         * アドネットワークキーのワーカーをクラス名から作る。ワーカーはキーを一つ受け取る公開コンストラクタを持つ
         * (自社広告のワーカーはキーを持たない)。作れない時はnull
         */
        fun newWorker(workerName: String, adNetworkKey: String): Any? {
            // A blank name is what getEnableAdNetworkWorkerName returns when no key matched or the
            // SDK class was missing.
            if (workerName.isBlank()) {
                LogUtil.e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                return null
            }
            return try {
                val clazz = Class.forName(workerName)
                // The 9998 and 9999 workers are built with the no-argument constructor. Every
                // other key is passed to a constructor taking one String.
                if (adNetworkKey == "9998" || adNetworkKey == "9999") {
                    clazz.getConstructor().newInstance()
                } else {
                    clazz.getConstructor(String::class.java).newInstance(adNetworkKey)
                }
            } catch (e: Exception) {
                LogUtil.e("adfurikun", "createWorker failed. $adNetworkKey")
                null
            }
        }
    }

    private var appId: String = ""
    private var userAgent: String = ""
    /**
     * Stays -1 until setAdType is called. The ad type checks, such as isNativeAd, compare against
     * it.
     */
    protected var adType: Int = -1
        private set
    private var options: Bundle? = null

    var mAdInfoDetail: AdInfoDetail? = null
    var mUserAdId: String? = null
    var mOriginalAdNetworkName: String? = null
    var mLookupId: String? = null
    var mImpressionLookupId: String? = null
    /** 再生時にアプリから渡されたカスタムパラメータ。イベントに付ける */
    var customParams: MutableMap<String, String>? = null

    var mIsSdkInitialized = false
    var mSdkVersion = ""
    var mIsTestMode = false
    var mIsPlaying = false
    var mIsFailedPlaying = false
    /**
     * The poller currently scheduled. run compares itself with this field, so a replaced or
     * cleared poller stops posting itself.
     */
    private var viewableChecker: Runnable? = null

    abstract fun getAdNetworkKey(): String

    abstract fun getAdNetworkName(): String

    /** アドネットワークSDKの初期化 */
    abstract fun initWorker()

    /** テスト広告を出せるか */
    abstract fun isProvideTestMode(): Boolean

    /** 配信情報のパラメータが揃っているか */
    abstract fun isCheckParams(options: Bundle?): Boolean

    open fun isSdkInitialized(): Boolean = mIsSdkInitialized

    open fun isPrepared(): Boolean = false

    /** 広告の読み込み */
    open fun preload() {}

    /** 広告の再生 */
    open fun play() {}

    open fun destroy() {
        stopViewableChecker()
        // With the field cleared, a poller already queued stops at its identity check instead of
        // running on.
        viewableChecker = null
        mIsPlaying = false
        customParams = null
    }

    /**
     * 配信情報の一件から共通の設定を取る
     */
    open fun initCommon(adInfoDetail: AdInfoDetail) {
        mAdInfoDetail = adInfoDetail
        // The options Bundle is rebuilt from the detail each time initCommon runs.
        options = adInfoDetail.convertParamToBundle()
        mUserAdId = adInfoDetail.userAdId
        mOriginalAdNetworkName = getAdNetworkName()
        // Test mode needs both this worker's support and the SDK-wide test flag.
        mIsTestMode = isProvideTestMode() && AdfurikunSdk.isAdNetworkTestMode()
        AdfurikunEventTracker.setAdnetworkAdapterCreateTime(adInfoDetail.appId, adInfoDetail.userAdId)
    }

    fun getOptions(): Bundle? = options

    fun getAppId(): String = appId

    fun setAppId(appId: String) {
        this.appId = appId
    }

    fun setUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }

    fun getUserAgent(): String = userAgent

    fun getLogTag(): String = "${getAdNetworkName()}(${getAdNetworkKey()})"

    fun setAdType(adType: Int) {
        this.adType = adType
    }

    /** 広告枠がネイティブ広告(15)か */
    fun isNativeAd(): Boolean = adType == 15

    /** 配信情報のパラメータpackage_nameで指定されたパッケージ名。このSDKでは読むところが無い */
    fun applyPackageName(packageName: String?) {}

    fun getAdNetworkVersion(): String = mSdkVersion

    /** 読み込みごとのID */
    fun createLookupId() {
        mLookupId = UUID.randomUUID().toString()
    }

    /** 再生開始の記録 */
    fun onPlayStart() {
        mIsPlaying = true
        mIsFailedPlaying = false
        mAdInfoDetail?.startImpressionTime = System.currentTimeMillis()
    }

    /** 最後まで再生した */
    open fun notifyFinishPlaying() {
        FileUtil.setFinishTimeInfo(getAppId(), getAdNetworkKey())
    }

    /** 見え方を調べる広告のビュー。ビューをアドネットワークのSDKが持つ時はnull */
    protected open fun getViewableCheckTarget(): View? = null

    /** 広告のビューが見えた。表示のイベントを送る */
    protected open fun onViewable() {}

    /**
     * 広告のビューが画面に半分以上見えるまで一定間隔で調べ、見えたら表示のイベントを送る。ビューをSDKが持つ時
     * (getViewableCheckTargetがnull)は、SDKが知らせたインプレッションを見えた印にする
     */
    fun createViewableChecker() {
        stopViewableChecker()
        viewableChecker = object : Runnable {
            override fun run() {
                // Stops when a newer poller has replaced this one, or when the field was cleared
                // by destroy or by an earlier successful check.
                if (viewableChecker !== this) return
                if (isViewable(getViewableCheckTarget())) {
                    // Cleared before onViewable, so the viewable callback fires once per
                    // createViewableChecker.
                    viewableChecker = null
                    LogUtil.d("adfurikun", "${getLogTag()}: viewable")
                    onViewable()
                } else {
                    // If there is no main-thread handler, polling simply stops here.
                    AdfurikunSdk.getMainThreadHandler()?.postDelayed(this, VIEWABLE_CHECK_INTERVAL)
                }
            }
        }
        startViewableChecker()
    }

    /** 止めた見え方の確認を続ける */
    fun startViewableChecker() {
        val handler = AdfurikunSdk.getMainThreadHandler() ?: return
        viewableChecker?.let {
            // Removing first keeps only one pending post when start is called repeatedly.
            handler.removeCallbacks(it)
            handler.post(it)
        }
    }

    /** 見え方の確認を止める(startViewableCheckerで続ける) */
    fun stopViewableChecker() {
        viewableChecker?.let { AdfurikunSdk.getMainThreadHandler()?.removeCallbacks(it) }
    }

    private fun isViewable(view: View?): Boolean {
        // No target view means the SDK owns the view, and this counts as viewable at once.
        view ?: return true
        if (!view.isShown || view.width <= 0 || view.height <= 0) return false
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect)) return false
        // Half or more of the view's area must be visible. For example, a 1080x1920 view (2073600
        // pixels) needs a visible rectangle of at least 1036800 pixels. The products are computed
        // as Long so they cannot overflow Int.
        return rect.width().toLong() * rect.height() * 2 >= view.width.toLong() * view.height
    }
}
