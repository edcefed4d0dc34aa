/*
 * Base for the per-network workers of rewarded and interstitial ads. It builds worker instances by
 * reflection from an ad network key, then wraps the load and playback lifecycle. The mediator
 * calls init, then preload, then play. Subclasses call the notify methods as their SDK reports
 * progress; each one sends the matching tracking event before informing the WorkerListener.
 * preload creates a lookup ID and play copies it into the impression ID, so playback events stay
 * tied to the load that produced the ad. After destroy, the notify methods reach no listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * 動画リワード・インタースティシャルのワーカー。読み込みと再生の結果をイベントで送り、メディエーターに知らせる
 */
abstract class AdNetworkWorker : AdNetworkWorkerCommon() {
    /**
     * ワーカーからメディエーターへの通知
     */
    interface WorkerListener {
        fun onPrepareSuccess(worker: AdNetworkWorker)
        fun onLoadFail(worker: AdNetworkWorker, error: AdNetworkError)
        fun onStartPlaying(worker: AdNetworkWorker)
        fun onFinishPlaying(worker: AdNetworkWorker)
        fun onAdClose(worker: AdNetworkWorker, isRewarded: Boolean)
        fun onFailedPlaying(worker: AdNetworkWorker, error: AdfurikunMovieError)
    }

    companion object {
        /** 再生の失敗を知らせる時のエラーコード */
        private const val PLAY_ERROR = "play_error"

        /**
         * アドネットワークキーに対応するワーカーのクラス名。対応していない時、またはSDKのクラスが無い時
         * (isLibraryEnableCheckがtrueの時だけ調べる)は空
         */
        fun getEnableAdNetworkWorkerName(adNetworkKey: String, adType: Int, isLibraryEnableCheck: Boolean = true): String {
            // Keys are mapped in groups to a worker class suffix and to the SDK class that must be
            // present. For example, "6121" gives the suffix Mintegral, checks
            // com.mbridge.msdk.MBridgeSDK, and returns the package name followed by
            // ".AdNetworkWorker_Mintegral". Any key starting with "7" maps to Rtb, and
            // "9998"/"9999" map to the suffix 9998; both have an empty SDK class name.
            val (name, className) = when (adNetworkKey) {
                "6004", "6100", "6101", "6102", "6103", "6104" -> "Maio" to "jp.obvanex.sdk.android.v2.rewarded.Rewarded"
                "6010", "6180", "6181", "6182", "6183", "6184" -> "AmoAd" to "com.amoad.AMoAdInterstitialVideo"
                "6110", "6111", "6112", "6113", "6114", "6115", "6116", "6117", "6118", "6119"
                    -> "IronSource" to "com.ironsource.mediationsdk.IronSource"
                "6120", "6121", "6122", "6123", "6124", "6125", "6126", "6127", "6128", "6129"
                    -> "Mintegral" to "com.mbridge.msdk.MBridgeSDK"
                "6140", "6141", "6142", "6143", "6144", "6145", "6146", "6147", "6148", "6149"
                    -> "Fyber" to "com.fyber.inneractive.sdk.external.InneractiveAdManager"
                "6190", "6191", "6192", "6193", "6194", "6195", "6196", "6197", "6198", "6199"
                    -> "InMobi" to "com.inmobi.sdk.InMobiSdk"
                "9998", "9999" -> "9998" to ""
                else -> if (adNetworkKey.startsWith("7")) "Rtb" to "" else "" to ""
            }
            // Unmatched keys return "" here, which newWorker treats as "sdk not found".
            if (name.isBlank()) return ""
            if (isLibraryEnableCheck && !isEnable(adNetworkKey, className)) return ""
            return "${AdNetworkWorker::class.java.`package`?.name}.AdNetworkWorker_$name"
        }

        /**
         * アドネットワークキーのワーカーを作る。ワーカーはキーを一つ受け取る公開コンストラクタを持つ。
         * 作れない時はnull
         */
        fun createWorker(adNetworkKey: String, adType: Int): AdNetworkWorker? {
            // as? turns an object of the wrong type into null instead of throwing a cast error.
            return newWorker(getEnableAdNetworkWorkerName(adNetworkKey, adType), adNetworkKey) as? AdNetworkWorker
        }
    }

    var mediatorCommon: BaseMediatorCommon? = null
        private set
    private var workerListener: WorkerListener? = null
    /**
     * Set by preload and used by notifyPrepareSuccess to report the load time in milliseconds.
     */
    private var lookupStartTime = 0L
    /**
     * Becomes true in notifyFinishPlaying and is reset by play and onAdClosed. notifyAdClose reads
     * it to decide whether the reward was earned.
     */
    private var isFinished = false
    private var creativeId: String? = null

    /**
     * true from preload until notifyPrepareSuccess or notifyLoadFail.
     */
    var mIsLoading = false

    /** 再生する広告の中身のID(RTB)。再生の前に一度消してから入れる */
    private var playingContentId: String? = null

    fun setPlayingContentId(contentId: String?) {
        playingContentId = contentId
    }

    /** 配信情報で広告枠に付けられた別名のID。無い時は空 */
    val alternateAppId: String
        get() = mediatorCommon?.mGetInfo?.adInfo?.alternate ?: ""

    /**
     * 配信情報の一件とメディエーターを受け取り、アドネットワークSDKを初期化する
     */
    fun init(adInfoDetail: AdInfoDetail, mediator: BaseMediatorCommon, adType: Int, userAgent: String?, listener: WorkerListener) {
        // initCommon runs first because it calls the subclass's getAdNetworkName and
        // isProvideTestMode and builds the options Bundle. initWorker runs last, so options,
        // appId, user agent and ad type are all set before it starts.
        initCommon(adInfoDetail)
        mediatorCommon = mediator
        workerListener = listener
        setAppId(adInfoDetail.appId ?: "")
        setUserAgent(userAgent ?: "")
        setAdType(adType)
        initWorker()
    }

    /** ログに出し、デバッグログのイベントにも残す */
    fun debugLog(message: String) {
        LogUtil.d("adfurikun", "${getLogTag()}: $message")
        AdfurikunDebugLogEventManager.addDebugLogEvent(getAppId(), "${getLogTag()}: $message")
    }

    /** 広告枠がインタースティシャル(14, 23)か */
    fun isInterstitial(): Boolean = adType == 14 || adType == 23

    /** 広告枠がリワード(12)か */
    fun isRewarded(): Boolean = adType == 12

    /** 読み込んだ広告のクリエイティブID。再生のイベントに付ける */
    fun setCreativeId(creativeId: String?) {
        this.creativeId = creativeId
    }

    private fun getInfo(): GetInfo? = mediatorCommon?.mGetInfo

    override fun preload() {
        mIsLoading = true
        // Each load gets a fresh lookup ID, which the events of that load carry.
        createLookupId()
        lookupStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(mediatorCommon, getAdNetworkKey(), getInfo(), mLookupId)
    }

    override fun play() {
        isFinished = false
        // Keeps the loaded ad's ID for the playback events, since a later preload replaces
        // mLookupId.
        mImpressionLookupId = mLookupId
        FileUtil.clearFullscreenAdStatusTime(getAppId())
    }

    override fun destroy() {
        super.destroy()
        workerListener = null
        mediatorCommon = null
    }

    /** 読み込みに成功した */
    fun notifyPrepareSuccess() {
        mIsLoading = false
        // The fourth argument is the milliseconds since preload. For example, a preload at 1000
        // and ready at 3500 gives 2500.
        AdfurikunEventTracker.sendAdReady(mediatorCommon, getAdNetworkKey(), 0, System.currentTimeMillis() - lookupStartTime, getInfo(), mLookupId)
        workerListener?.onPrepareSuccess(this)
    }

    /** 初期化に失敗した。このワーカーでは読み込めない */
    fun notifyInitFail(message: String) {
        LogUtil.d("adfurikun", "${getLogTag()}: $message")
        AdfurikunEventTracker.sendSevereError(mediatorCommon, message, getInfo(), getAppId(), getAdNetworkKey())
        // After the severe error event, the failure reaches the listener as a load failure that
        // carries only a message.
        notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMessage = message))
    }

    /** 読み込みの失敗をイベントで送る */
    fun sendLoadFail(adNetworkKey: String, errorCode: Int = 0, errorMessage: String?, isLoadFail: Boolean) {
        // isLoadFail picks the error kind: true gives "load_fail", false gives "load_error".
        val errorInfo = EventErrorInfo(if (isLoadFail) "load_fail" else "load_error", errorCode, errorMessage)
        AdfurikunEventTracker.sendLoadError(mediatorCommon, adNetworkKey, errorInfo, getInfo(), mLookupId)
    }

    /** 読み込みに失敗した */
    fun notifyLoadFail(error: AdNetworkError) {
        mIsLoading = false
        workerListener?.onLoadFail(this, error)
    }

    /** 再生が始まった */
    fun notifyStartPlaying() {
        // Marks the worker as playing and stamps the impression time before the impression event
        // is sent.
        onPlayStart()
        AdfurikunEventTracker.sendVideoImpression(mediatorCommon, getAdNetworkKey(), customParams, getInfo(), mImpressionLookupId, creativeId)
        FileUtil.setPlayStartTimeInfo(getAppId(), getAdNetworkKey())
        workerListener?.onStartPlaying(this)
    }

    override fun notifyFinishPlaying() {
        super.notifyFinishPlaying()
        // Set before the listener runs, so a notifyAdClose made from inside the listener already
        // counts as finished.
        isFinished = true
        AdfurikunEventTracker.sendVideoFinish(mediatorCommon, getAdNetworkKey(), customParams, getInfo(), mImpressionLookupId, creativeId)
        workerListener?.onFinishPlaying(this)
    }

    /** この再生で最後まで再生したと知らせ済みか */
    fun checkFinishPlaying(): Boolean = isFinished

    /** 最後まで再生したかを記録する */
    fun isFinishAd(finished: Boolean) {
        isFinished = finished
    }

    /** 広告が閉じられた。最後まで再生していればリワード付与 */
    fun notifyAdClose() {
        // Both events carry isFinished, and the listener receives the same value as isRewarded.
        AdfurikunEventTracker.sendRewarded(mediatorCommon, getAdNetworkKey(), customParams, getInfo(), mImpressionLookupId, isFinished)
        AdfurikunEventTracker.sendVideoClose(mediatorCommon, getAdNetworkKey(), customParams, getInfo(), mImpressionLookupId, isFinished, creativeId)
        FileUtil.setCloseTimeInfo(getAppId(), getAdNetworkKey())
        workerListener?.onAdClose(this, isFinished)
    }

    /** 広告がクリックされた */
    fun notifyClick() {
        AdfurikunEventTracker.sendAdClick(mediatorCommon, getAdNetworkKey(), customParams, getInfo())
    }

    /** 閉じた後の片付け */
    fun onAdClosed() {
        // Resets both flags so the next playback starts as not finished.
        mIsPlaying = false
        isFinished = false
    }

    /** 再生に失敗した */
    fun notifyFailedPlaying(errorCode: Int = 0, errorMessage: String = "", statusCode: Int = -1, errorType: AdfurikunMovieError.MovieErrorType) {
        mIsPlaying = false
        // Stays true until the next onPlayStart clears it.
        mIsFailedPlaying = true
        AdfurikunEventTracker.sendVideoError(mediatorCommon, getAdNetworkKey(), EventErrorInfo(PLAY_ERROR, errorCode, errorMessage, statusCode), getInfo(), mImpressionLookupId, creativeId)
        FileUtil.setPlayFailTimeInfo(getAppId(), getAdNetworkKey())
        // The listener receives a one-entry error list built from this worker's key and the given
        // code and message.
        val error = AdfurikunMovieError(errorType, listOf(AdNetworkError(getAdNetworkKey(), errorCode, errorMessage)))
        workerListener?.onFailedPlaying(this, error)
    }
}
