/*
 * Shared base for app open ad workers: it maps an ad network key to a worker class and builds that
 * class by reflection, stores the setup passed to init, and turns each subclass's load, show and
 * close events into tracking events, file time records and WorkerListener calls. The expected
 * order is createWorker, then setting workerListener, then init (which ends in initWorker), then
 * preload, then play. Play and close callbacks are posted to the main thread handler, while load
 * results reach the listener on the thread that reported them. closeNotified and
 * mImpressionLookupId carry state from play through to close.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONException

/**
 * アプリ起動広告の各アドネットワーク共通処理
 */
abstract class AppOpenAdWorker : AdNetworkWorkerCommon() {
    /**
     * Load callbacks are invoked directly from notifyLoadSuccess and notifyLoadError, while the
     * play and close callbacks are posted to the main thread.
     */
    interface WorkerListener {
        /**
         * 広告取得成功（load）
         *
         */
        fun onLoadSuccess(adNetworkKey: String)

        /**
         * 広告取得失敗(load)
         *
         */
        fun onLoadFail(adNetworkError: AdNetworkError?)

        /**
         * 広告表示開始（open）
         *
         */
        fun onStartPlaying(appOpenAdData: AppOpenAdData)

        /**
         * 広告表示成功(close)
         *
         */
        fun onAdClose(appOpenAdData: AppOpenAdData)

        /**
         * 広告表示失敗(open)
         *
         */
        fun onFailedPlaying(appOpenAdData: AppOpenAdData, error: AdfurikunMovieError?)
    }

    private var listener: WorkerListener? = null
    /**
     * Built in init and cleared in destroy; getAdData substitutes a fresh object when it is null,
     * so listener callbacks never receive null.
     */
    private var adData: AppOpenAdData? = null
    var workerListener: WorkerListener?
        get() = listener
        set(value) {
            listener = value
        }

    /**
     * Wall-clock milliseconds set in sendAdLookup; notifyLoadSuccess subtracts it to report load
     * time, so it stays 0 until preload has run.
     */
    private var loadStartTime: Long = 0
    var mGetInfo: GetInfo? = null
    var mAppLogoIcon: Int? = null

    /**
     * Reset by play and set by notifyAdClose, so one show produces at most one close event even if
     * the SDK reports dismissal twice.
     */
    private var closeNotified: Boolean = false

    /**
     * The base answer is always ready; the AdMob worker overrides it to report whether an ad is
     * actually held.
     */
    override fun isPrepared(): Boolean {
        return true
    }

    /**
     * Dropping the listener means a dispatch still queued on the main thread calls nothing,
     * because the dispatch helpers read listener only when they run.
     */
    override fun destroy() {
        super.destroy()
        this.listener = null
        this.mGetInfo = null
        this.adData = null
    }

    /**
     * Default used until init, which overwrites it from the config in getInfo.
     */
    var adnwTimeout = 3

    companion object {
        private fun dispatchAdClose(worker: AppOpenAdWorker) {
            worker.listener?.onAdClose(worker.getAdData())
        }

        private fun dispatchStartPlaying(worker: AppOpenAdWorker) {
            worker.listener?.onStartPlaying(worker.getAdData())
        }

        /**
         * Wraps the single failure, tagged with this worker's key, into a one-element list, since
         * AdfurikunMovieError takes a list of network errors.
         */
        private fun dispatchPlayFail(worker: AppOpenAdWorker,errorCode: Int,errorMessage: String?,errorType: AdfurikunMovieError.MovieErrorType) {
            val adNetworkErrors = ArrayList<AdNetworkError>()
            adNetworkErrors.add(AdNetworkError(worker.getAdNetworkKey(), errorCode,errorMessage ))
            val adfurikunMovieError = AdfurikunMovieError(errorType,adNetworkErrors)
            worker.listener?.onFailedPlaying(worker.getAdData(), adfurikunMovieError)
        }

        /**
         * アドネットワークキーからアドネットワーク名を取得
         */
        fun convertAdNetworkKeyToName(adNetworkKey: String): String {
            // Example: "6060" gives "AdMob"; any key outside the three groups gives an empty
            // string, which getEnableOpenAdsWorkerName treats as unsupported.
            return when (adNetworkKey) {
                "6019",
                "6060",
                "6220" -> {
                    "AdMob"
                }
                "6120",
                "6121",
                "6122",
                "6123",
                "6124",
                "6125",
                "6126",
                "6127",
                "6128",
                "6129" -> {
                    "Mintegral"
                }
                "6017",
                "6090",
                "6091",
                "6092",
                "6093",
                "6094",
                "6095",
                "6096",
                "6097",
                "6098" -> {
                    "Pangle"
                }
                else -> {""}
            }
        }

        fun getEnableOpenAdsWorkerName(
            adNetworkKey: String,
            isLibraryEnableCheck: Boolean = true
        ): String {
            val adnwName = convertAdNetworkKeyToName(adNetworkKey)
            // Each name is paired with a class from that network's SDK, which is passed to
            // AdNetworkWorkerCommon.isEnable; an unknown name yields two blank strings.
            val (workerName, className) = when (adnwName) {
                "AdMob" -> {
                    "AdMob" to "com.google.android.gms.ads.admanager.AdManagerAdView"
                }
                "Mintegral" -> {
                    "Mintegral" to "com.mbridge.msdk.MBridgeSDK"
                }
                "Pangle" -> {
                    "Pangle" to "com.bytedance.sdk.openadsdk.api.init.PAGSdk"
                }
                else -> {
                    "" to  ""
                }
            }

            // Returns empty when the name is blank, or when the check is on and isEnable rejects
            // the key and class; passing isLibraryEnableCheck as false skips only the isEnable
            // part.
            if ((isLibraryEnableCheck && !AdNetworkWorkerCommon.isEnable(adNetworkKey,className)) || workerName.isBlank()) {
                return ""
            }

            // Example: "6220" yields this package's name plus ".AppOpenAdWorker_AdMob", the class
            // that createWorker loads.
            return AppOpenAdWorker::class.java.`package`?.name + ".AppOpenAdWorker_" + workerName
        }

        /**
         * 各AdNetworkWorkerインスタンス取得
         */
        fun createWorker(
            adNetworkKey: String
        ): AppOpenAdWorker? {
            try {
                val workerName = getEnableOpenAdsWorkerName(adNetworkKey)

                if (workerName.isBlank()) {
                    LogUtil.e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                    return null
                }
                LogUtil.d("adfurikun", "AppOpenAdWorker_ workerName[${workerName}]")
                // Reflection needs a public constructor taking the key String, as
                // AppOpenAdWorker_AdMob has; a missing class or constructor throws and is caught
                // below, returning null.
                val worker = Class.forName(workerName).getConstructor(String::class.java)
                    .newInstance(adNetworkKey)
                // A loaded class that is not an AppOpenAdWorker yields null rather than a cast
                // failure.
                return if (worker is AppOpenAdWorker) worker else null
            } catch (e: Exception) {
                LogUtil.e(
                    "adfurikun",
                    "createWorker failed. $adNetworkKey"
                )
            }
            return null
        }
    }

    override fun play() {
        super.play()
        AdfurikunDebugLogEventManager.addDebugLogEvent(getAppId(), "appopenad play init called. adNetworkKey: ${getAdNetworkKey()}")
        FileUtil.clearFullscreenAdStatusTime(getAppId())
        // Cleared for each show so that notifyAdClose can report a close again for this play.
        this.closeNotified = false
    }

    @Throws(JSONException::class)
    fun init(
        adInfoDetail: AdInfoDetail,
        getInfo: GetInfo?,
        appId: String?,
        userAgent: String?,
        adType: Int,
        appLogoIcon: Int?
    ) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(getAppId(), "appopenad worker init called. adNetworkKey: ${getAdNetworkKey()}")

        // initCommon runs first and initWorker last, so the subclass sees the options, app id,
        // user agent and getInfo set in between.
        super.initCommon(adInfoDetail)
        mAdInfoDetail = adInfoDetail
        this.mGetInfo = getInfo
        // Falls back to 3 when any link in the config chain is null.
        adnwTimeout = getInfo?.adInfo?.adInfoConfig?.adnwTimeout ?: 3
        setAppId(appId ?: "")
        setUserAgent(userAgent ?: "")
        setAdType(adType)
        // Snapshot passed to every play, fail and close listener callback; it is built after the
        // network key is available.
        adData = AppOpenAdData(appId, getAdNetworkKey(), getAdNetworkName())
        this.mAppLogoIcon = appLogoIcon
        initWorker()
    }

    override fun preload() {
        AdfurikunDebugLogEventManager.addDebugLogEvent(getAppId(), "appopenad preload init called. adNetworkKey: ${getAdNetworkKey()}")
        sendAdLookup()
    }

    private fun sendAdLookup() {
        // A new lookup id per preload ties this load's lookup, ready and error events together,
        // and loadStartTime starts the timer that notifyLoadSuccess reads.
        createLookupId()
        this.loadStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(adNetworkKey = getAdNetworkKey(), getInfo = mGetInfo)
    }

    private fun getAdData(): AppOpenAdData {
        return this.adData ?: AppOpenAdData(getAppId(),getAdNetworkKey(),getAdNetworkName())
    }

    open fun notifyLoadSuccess() {
        // Integer division truncates to whole seconds: a load that finishes 2,500 ms after preload
        // reports 2.
        val loadingTime = ((System.currentTimeMillis() - this@AppOpenAdWorker.loadStartTime) / 1000)
        AdfurikunEventTracker.sendAdReady(adNetworkKey = getAdNetworkKey(), retryCount = 0, tryTime = loadingTime, getInfo =  mGetInfo)
        AdfurikunEventTracker.sendAdFill(getInfo = mGetInfo)
        // Runs on whatever thread the subclass reported the load from, unlike the show callbacks,
        // which are posted.
        listener?.onLoadSuccess(getAdNetworkKey())
    }
    open fun notifyLoadError(errorCode:Int?, errorMessage: String?) {
        listener?.onLoadFail(
            AdNetworkError(
                adNetworkKey = getAdNetworkKey(),
                errorCode = errorCode,
                errorMessage = errorMessage
            )
        )
    }
    open fun notifyPlaySuccess() {
        LogUtil.i(
            "adfurikun",
            "onStartPlaying: [コールバック]動画視聴開始(アドネットワーク:$mOriginalAdNetworkName, アドネットワークキー:${getAdNetworkKey()})"
        )
        // Freezes the lookup id of the shown ad so the close event uses it even if a later preload
        // replaces mLookupId.
        mImpressionLookupId = mLookupId
        onPlayStart()
        AdfurikunEventTracker.sendVideoImpression(adNetworkKey = getAdNetworkKey(),customParams = customParams,getInfo = mGetInfo)
        // If the handler is null no listener callback is made, but the impression event and the
        // play start time are still recorded.
        AdfurikunSdk.getMainThreadHandler()?.post {
            dispatchStartPlaying(this)
        }
        FileUtil.setPlayStartTimeInfo(getAppId(), getAdNetworkKey())
    }
    open fun notifyPlayFail(
        errorCode:Int=0,
        errorMessage:String?="",
        errorType: AdfurikunMovieError.MovieErrorType
    ) {
        // Read on dismissal to skip finish reporting, as the AdMob worker does.
        mIsFailedPlaying = true
        val eventErrorInfo = EventErrorInfo("play_error", errorCode, errorMessage)
        AdfurikunEventTracker.sendVideoError(
            adNetworkKey = getAdNetworkKey(),
            errorInfo = eventErrorInfo,
            getInfo = mGetInfo,
            lookupId = mLookupId
        )
        AdfurikunSdk.getMainThreadHandler()?.post {
            dispatchPlayFail(this,errorCode,errorMessage,errorType)
        }
        FileUtil.setPlayFailTimeInfo(getAppId(), getAdNetworkKey())
    }
    open fun notifyAdClose() {
        if (!this@AppOpenAdWorker.closeNotified) {
            this@AppOpenAdWorker.closeNotified = true
            LogUtil.i(
                "adfurikun",
                "onAdClose: [コールバック]広告を閉じた(アドネットワーク:${mOriginalAdNetworkName}, アドネットワークキー:${getAdNetworkKey()})"
            )
            // Uses the lookup id saved by notifyPlaySuccess, so the close is matched to the
            // impression of the same show.
            AdfurikunEventTracker.sendVideoClose(
                adNetworkKey = getAdNetworkKey(),
                customParams = customParams,
                lookupId = mImpressionLookupId,
                getInfo = mGetInfo
            )

            AdfurikunSdk.getMainThreadHandler()?.post {
                dispatchAdClose(this)
            }
            FileUtil.setCloseTimeInfo(getAppId(), getAdNetworkKey())
        }
    }
}
