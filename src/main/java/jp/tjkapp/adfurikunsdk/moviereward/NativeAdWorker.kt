/*
 * Base class for native-ad workers: a subclass loads one network's native ad and returns its view,
 * and this class holds the mediator and listener, resets per-ad state and sends tracking events.
 * Calls run in order: init sets the mediator and listener, preload starts a load, and the subclass
 * then calls notifyLoadSuccess or notifyLoadFail, followed later by the click and play
 * notifications. Load success reaches the listener through a post to the main-thread handler,
 * while the other notifications call the listener on the caller's thread. After destroy, both the
 * mediator and the listener are null, so notifications still send events but no listener hears
 * them.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * ネイティブ広告のワーカー。読み込んだ広告のビューを渡し、読み込み・クリック・再生の結果をリスナーに知らせる
 */
abstract class NativeAdWorker : AdNetworkWorkerCommon() {
    /**
     * ワーカーからアプリ(またはメディエーター)への通知
     */
    interface WorkerListener {
        fun onLoadSuccess(worker: NativeAdWorker, adInfo: AdfurikunNativeAdInfo)
        fun onLoadFail(worker: NativeAdWorker, error: AdNetworkError)
        fun onStartPlaying(worker: NativeAdWorker)
        fun onFinishPlaying(worker: NativeAdWorker, isFinished: Boolean)
        fun onFailedPlaying(worker: NativeAdWorker, error: AdfurikunMovieError)
        fun onClick(worker: NativeAdWorker)
    }

    companion object {
        /**
         * アドネットワークキーに対応するネイティブ広告ワーカーのクラス名。対応していない時、またはSDKのクラスが
         * 無い時(isLibraryEnableCheckがtrueの時だけ調べる)は空
         */
        fun getEnableNativeAdWorkerName(adNetworkKey: String, isLibraryEnableCheck: Boolean = true): String {
            // Each key maps to a worker suffix and the SDK class to look for; for example, "9999"
            // gives suffix "9998" and an empty class name.
            val (name, className) = when (adNetworkKey) {
                "6010", "6180", "6181", "6182", "6183", "6184" -> "AmoAd" to "com.amoad.AMoAdNativeViewManager"
                "6008", "6018", "6070", "6071", "6072", "6073", "6074", "6075", "6076", "6077", "6078", "6079"
                    -> "FiveCustom" to "com.five_corp.ad.FiveAd"
                "9998", "9999" -> "9998" to ""
                else -> "" to ""
            }
            // Unknown keys stop here, before any library check.
            if (name.isBlank()) return ""
            // When isLibraryEnableCheck is false, the name is returned without asking isEnable.
            if (isLibraryEnableCheck && !isEnable(adNetworkKey, className)) return ""
            // The result is a class in the same package as NativeAdWorker; for example, key "9998"
            // with the check passing gives
            // "jp.tjkapp.adfurikunsdk.moviereward.NativeAdWorker_9998".
            return "${NativeAdWorker::class.java.`package`?.name}.NativeAdWorker_$name"
        }

        /**
         * アドネットワークキーのネイティブ広告ワーカーを作る。ワーカーはキーを一つ受け取る公開コンストラクタを持つ
         * (自社広告のワーカーはキーを持たない)。作れない時はnull
         */
        fun createWorker(adNetworkKey: String): NativeAdWorker? {
            // The safe cast turns any result that is not a NativeAdWorker into null.
            return newWorker(getEnableNativeAdWorkerName(adNetworkKey), adNetworkKey) as? NativeAdWorker
        }
    }

    /**
     * Set by init and cleared by destroy; every notify method reaches the app through it.
     */
    private var workerListener: WorkerListener? = null
    /**
     * Stamped in preload and read in notifyLoadSuccess to measure the load time in milliseconds.
     */
    private var lookupStartTime = 0L

    /** 広告枠の配信情報とイベント送信に使うメディエーター */
    var baseMediator: BaseMediatorCommon? = null
        private set
    /**
     * True from preload until notifyLoadSuccess or notifyLoadFail.
     */
    var mIsLoading = false
    /** 今の広告の表示(再生)を済ませた */
    var isMovieFinished = false
    /** 今の広告を再生し直した。開始と終わりはもう知らせない */
    private var isReplayed = false
    /** 今の広告のクリエイティブID。表示のイベントに付ける */
    var creativeId: String? = null

    /**
     * 配信情報の一件とメディエーター(アプリ、広告枠の種類)を受け取り、アドネットワークSDKを初期化する
     */
    fun init(adInfoDetail: AdInfoDetail, mediator: BaseMediatorCommon, listener: WorkerListener?) {
        // initWorker runs last, so the subclass setup already sees the mediator, listener, app ID
        // and ad type.
        initCommon(adInfoDetail)
        baseMediator = mediator
        workerListener = listener
        setAppId(mediator.appId)
        setAdType(mediator.adType)
        initWorker()
    }

    /** 読み込んだ広告のビュー。読み込む前はnull */
    abstract fun getNativeAdView(): View?

    /** 広告のビューの大きさを変える。大きさの決まった広告(バナー)では何もしない */
    open fun changeAdSize(width: Int, height: Int) {}

    /** 読み込んだ広告のビューを出す大きさにする。読み込む前は何もしない */
    open fun setup(width: Int, height: Int) {
        if (isPrepared()) changeAdSize(width, height)
    }

    /** アプリが止まる時(ActivityのonPause)。ワーカーは再生を止める */
    open fun pause() {}

    /** アプリが戻った時(ActivityのonResume)。ワーカーは止めた再生を続ける */
    open fun resume() {}

    /** 広告枠がレクタングル(17)か。それ以外はバナーの大きさ */
    fun isRectangle(): Boolean = adType == 17

    /**
     * Null before init and after destroy; the tracker calls then receive null.
     */
    private fun getInfo(): GetInfo? = baseMediator?.mGetInfo

    /**
     * Clears every per-ad flag and the creative ID so nothing from the previous ad carries over,
     * then opens a new lookup ID whose timing and events belong to this load.
     */
    override fun preload() {
        mIsLoading = true
        mIsPlaying = false
        isMovieFinished = false
        isReplayed = false
        creativeId = null
        createLookupId()
        lookupStartTime = System.currentTimeMillis()
        AdfurikunEventTracker.sendAdLookup(baseMediator, getAdNetworkKey(), getInfo(), mLookupId)
    }

    /**
     * Later notify calls still send events, but with a null mediator and no listener.
     */
    override fun destroy() {
        super.destroy()
        workerListener = null
        baseMediator = null
    }

    /** 初期化に失敗した。このワーカーでは読み込めない */
    fun notifyInitFail(message: String) {
        LogUtil.d("adfurikun", "${getLogTag()}: $message")
        AdfurikunEventTracker.sendSevereError(baseMediator, message, getInfo(), getAppId(), getAdNetworkKey())
        // Goes through notifyLoadFail, so mIsLoading is cleared and the listener hears a load
        // failure that carries the message.
        notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorMessage = message))
    }

    /** 読み込みの失敗をイベントで送る */
    fun sendLoadFail(adNetworkKey: String, errorCode: Int = 0, errorMessage: String? = null) {
        // Only sends the event; the caller must still call notifyLoadFail to clear mIsLoading and
        // tell the listener.
        AdfurikunEventTracker.sendLoadError(baseMediator, adNetworkKey, EventErrorInfo("load_fail", errorCode, errorMessage), getInfo(), mLookupId)
    }

    /** 読み込みに成功した。広告の情報は、ワーカーのコールバックが終わってから(ビューと読み込み済みの印の後で)渡す */
    fun notifyLoadSuccess(adInfo: AdfurikunNativeAdInfo) {
        mIsLoading = false
        // The elapsed time is measured from preload; for example, a lookup at 1000 ms and success
        // at 3500 ms reports 2500.
        AdfurikunEventTracker.sendAdReady(baseMediator, getAdNetworkKey(), 0, System.currentTimeMillis() - lookupStartTime, getInfo(), mLookupId)
        // If no main-thread handler is returned, the listener is never told, although mIsLoading
        // is already false.
        AdfurikunSdk.getMainThreadHandler()?.post { workerListener?.onLoadSuccess(this, adInfo) }
    }

    /** 読み込みに失敗した */
    fun notifyLoadFail(error: AdNetworkError) {
        mIsLoading = false
        // Unlike success, this reaches the listener at once on the calling thread.
        workerListener?.onLoadFail(this, error)
    }

    /** 広告がクリックされた */
    fun notifyClick() {
        AdfurikunEventTracker.sendAdClick(baseMediator, getAdNetworkKey(), customParams, getInfo())
        workerListener?.onClick(this)
    }

    /** 動画の再生が始まった */
    open fun notifyMovieStart() {
        // onPlayStart runs before the listener is told.
        onPlayStart()
        workerListener?.onStartPlaying(this)
    }

    fun setReplayed(replayed: Boolean) {
        // preload resets this to false for each new ad.
        isReplayed = replayed
    }

    /** 動画の開始と終わりを知らせない時(再生し直した広告) */
    fun isMovieEventSuppressed(): Boolean = isReplayed

    /** 動画の再生が終わった。finishedは最後まで再生したか */
    fun notifyMovieFinish(finished: Boolean) {
        mIsPlaying = false
        workerListener?.onFinishPlaying(this, finished)
    }

    /** 表示(再生)に失敗した。アドネットワークのエラーコードとメッセージがあれば付ける。statusCodeは再生エラーのイベントに付ける */
    fun notifyMovieFailed(error: AdfurikunMovieError, errorCode: Int = 0, errorMessage: String? = null, statusCode: Int = -1) {
        // The flags are set before the event and the listener call, so the listener already sees a
        // stopped, failed state.
        mIsPlaying = false
        mIsFailedPlaying = true
        AdfurikunEventTracker.sendVideoError(baseMediator, getAdNetworkKey(), EventErrorInfo("play_error", errorCode, errorMessage, statusCode), getInfo(), mImpressionLookupId, creativeId)
        // Without a code or message, the given error passes through unchanged; for example, code 0
        // with message "timeout" makes a new error of the same type that holds one AdNetworkError.
        val movieError = if (errorCode == 0 && errorMessage == null) error
            else AdfurikunMovieError(error.errorType, listOf(AdNetworkError(getAdNetworkKey(), errorCode, errorMessage)))
        workerListener?.onFailedPlaying(this, movieError)
    }

    /**
     * Viewability is checked on the ad's view, which is null before load.
     */
    override fun getViewableCheckTarget(): View? = getNativeAdView()

    override fun onViewable() {
        // creativeId is null unless the subclass set it after preload.
        AdfurikunEventTracker.sendAdRender(baseMediator, getAdNetworkKey(), getInfo(), creativeId)
    }
}
