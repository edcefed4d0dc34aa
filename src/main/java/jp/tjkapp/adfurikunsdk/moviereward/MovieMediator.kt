/*
 * Runs one rewarded video slot. load() gets delivery info, orders the details by delivery mode,
 * and tries one worker at a time, each with its own timeout, until one reports prepared. play()
 * gives the prepared worker the trimmed custom params and starts it. Close or play failure
 * destroys the worker, and in auto mode a close starts the next load. Worker callbacks may come
 * from any thread and pass through runOnMain; callbacks from any worker other than loadingWorker
 * are ignored, so a late reply after a timeout cannot restart the chain.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.UUID
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * 動画広告のメディエーター。配信情報を取り、その順にワーカーを一つずつ読み込ませて、最初に読み込めた
 * ワーカーで再生する。状態はメインスレッドで変える
 */
class MovieMediator(appId: String, adType: Int, private val isManual: Boolean) :
    BaseMediatorCommon(appId, adType), GetInfo.GetInfoListener, AdNetworkWorker.WorkerListener {

    var listener: AdfurikunMovieRewardListener? = null

    /**
     * Every state change runs on this main-thread handler, which is also shared through mHandler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Filled asynchronously; workers created before it arrives receive null.
     */
    private var userAgent: String? = null
    private var details: List<AdInfoDetail> = emptyList()
    /**
     * Index into details of the worker being tried; -1 until the first loadNext increments it.
     */
    private var detailIndex = -1
    /**
     * Gathers each network's failure for the final error; replaced at the start of each load.
     */
    private var errors: MutableList<AdNetworkError> = Collections.synchronizedList(ArrayList())
    private var loadingWorker: AdNetworkWorker? = null
    private var preparedWorker: AdNetworkWorker? = null
    /**
     * True from load start until a worker prepares or the chain fails; it rejects a second load
     * and makes late delivery info be ignored.
     */
    private var loading = false
    private var playing = false
    /**
     * The app init event is sent only for the first delivery info in this mediator's life.
     */
    private var appInitSent = false
    private var loadStartTime = 0L

    private val timeoutTask = Runnable {
        // Treats the worker being loaded as failed, which moves the chain to the next detail.
        loadingWorker?.let { onLoadFail(it, AdNetworkError(it.getAdNetworkKey(), errorMessage = "load timeout")) }
    }

    init {
        mHandler = handler
        mWorkerList = Collections.synchronizedList(ArrayList())
        mPlayableList = Collections.synchronizedList(ArrayList())
        // 前回のセッションで初期化中に止まったADNWを報告してから、新しいセッションを始める
        AdfurikunEventTracker.sendAdnwCriticalError(appId)
        // A new session id for each mediator, stored so that FileUtil.getSessionId returns it.
        val sessionId = UUID.randomUUID().toString()
        FileUtil.saveSessionId(appId, sessionId)
        AdfurikunEventTracker.setInitTime(appId)
        mGetInfo = GetInfo(appId, null, adType, sessionId).apply { setGetInfoListener(this@MovieMediator) }
        GlossomAdsDevice.loadUserAgent(AdfurikunSdk.getAppContext()) { ua ->
            userAgent = ua
            mGetInfo?.mUserAgent = ua ?: ""
        }
    }

    val isPrepared: Boolean
        get() = preparedWorker?.isPrepared() == true

    private fun data() = MovieRewardData(appId)

    fun load() = handler.post {
        // Checks run in order: a running load is rejected, an already prepared ad succeeds at once
        // without reloading, and a missing connection fails.
        when {
            loading -> listener?.onPrepareFailure(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.ALREADY_LOADING))
            isPrepared -> listener?.onPrepareSuccess(isManual)
            !AdfurikunSdk.isConnected() -> listener?.onPrepareFailure(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NETWORK_DISCONNECT))
            else -> {
                loading = true
                loadStartTime = System.currentTimeMillis()
                errors = Collections.synchronizedList(ArrayList())
                AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "load called")
                val getInfo = mGetInfo
                val adInfo = getInfo?.getAdInfo(GetInfo.CacheExpirationSettings.SERVER_SETTINGS)
                if (adInfo != null) {
                    onAdInfo(adInfo)
                } else if (getInfo == null || getInfo.isGetInfoCanceled) {
                    // キャッシュが別の種類の広告枠のものだった
                    fail(AdfurikunMovieError.MovieErrorType.INVALID_APP_ID)
                }
                // それ以外は取得の結果をupdateSuccess/updateFailで待つ
            }
        }
    }

    override fun updateSuccess(adInfo: AdInfo) {
        // Ignored when no load is running, for example after a failure or destroy.
        handler.post { if (loading) onAdInfo(adInfo) }
    }

    override fun updateFail(failType: Int, reason: String?, e: Exception?) {
        // 取得した配信情報が別の種類の広告枠のものだった場合はINVALID_APP_ID
        val errorType = if (mGetInfo?.isGetInfoCanceled == true) AdfurikunMovieError.MovieErrorType.INVALID_APP_ID
            else AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE
        handler.post { if (loading) fail(errorType) }
    }

    private fun onAdInfo(adInfo: AdInfo) {
        AdfurikunEventTracker.setResponseGetinfoTime(appId)
        if (!appInitSent) {
            appInitSent = true
            AdfurikunEventTracker.sendAppInit(this, mGetInfo)
        }
        // Creates a new load id for each load attempt, before the load event is sent.
        mGetInfo?.createLoadId()
        AdfurikunEventTracker.sendAdLoad(this, mGetInfo)

        // The order is fixed for this load, and detailIndex restarts so loadNext begins at the
        // first entry.
        details = orderDetails(adInfo)
        detailIndex = -1
        if (details.isEmpty()) {
            fail(AdfurikunMovieError.MovieErrorType.NO_AD_NETWORK)
            return
        }
        loadNext()
    }

    /**
     * 配信方式に合わせた読み込み順。RANDOMでは重みに比例した確率で順番を決め、重み0は外す
     */
    private fun orderDetails(adInfo: AdInfo): List<AdInfoDetail> {
        when (adInfo.deliveryWeightMode) {
            DeliveryWeightMode.RANDOM -> {
                val country = Util.countryCodeFromRegion
                val selector = RandomWeightSelector()
                // The weight is read for the device's country code; a missing weight counts as 0.
                adInfo.adInfoDetailArray.forEach { selector.add(it.adNetworkKey, it.weight?.get(country) ?: 0, it) }
                // Each detail rides along as userdata; entries that are not an AdInfoDetail are
                // dropped.
                return selector.sortedList().mapNotNull { it.userdata as? AdInfoDetail }
            }
            DeliveryWeightMode.HYBRID -> {
                adInfo.calcWeightTotal()
                adInfo.sortOnHybrid()
            }
            else -> {
                adInfo.calcWeightTotal()
                adInfo.sortOnWeighting(appId)
            }
        }
        // Copies the list after the in-place sort, so later changes to adInfo do not shift the
        // order being tried.
        return ArrayList(adInfo.adInfoDetailArray)
    }

    private fun loadNext() {
        if (!loading) return
        // Pre-increment, so the first call reads index 0.
        val detail = details.getOrNull(++detailIndex)
        if (detail == null) {
            // Running past the end means every network failed or was skipped, which is reported as
            // no fill.
            AdfurikunEventTracker.sendAdNoFill(this, loadStartTime, mGetInfo)
            fail(AdfurikunMovieError.MovieErrorType.OUT_OF_STOCK)
            return
        }
        val key = detail.adNetworkKey
        val worker = AdNetworkWorker.createWorker(key, adType)
        // A missing or invalid worker is skipped by recursing to the next detail without a
        // timeout, and errors gets one entry for it.
        if (worker == null || !worker.isCheckParams(detail.convertParamToBundle())) {
            errors.add(AdNetworkError(key, errorMessage = if (worker == null) "worker not found" else "invalid params"))
            loadNext()
            return
        }
        loadingWorker = worker
        mWorkerList?.add(worker)
        // init may call onLoadFail synchronously; on the main thread, runOnMain then clears
        // loadingWorker at once.
        worker.init(detail, this, adType, userAgent, this)
        // 初期化に失敗したワーカーはonLoadFailで外れている
        if (loadingWorker === worker) {
            // Uses adnwTimeout in seconds with a default of 10, so 10 becomes 10000 ms.
            val timeout = (mGetInfo?.adInfo?.adnwTimeout ?: 10) * 1000L
            handler.postDelayed(timeoutTask, timeout)
            worker.preload()
        }
    }

    private fun fail(type: AdfurikunMovieError.MovieErrorType) {
        loading = false
        // Cancels the pending timeout so it cannot fire for a chain that has already ended.
        handler.removeCallbacks(timeoutTask)
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "onPrepareFailure ${type.name}")
        // Passes a copy of errors, so later loads do not change what the listener received.
        listener?.onPrepareFailure(AdfurikunMovieError(type, ArrayList(errors)))
    }

    override fun onPrepareSuccess(worker: AdNetworkWorker) {
        runOnMain {
            // Only the worker being loaded counts; a reply that arrives after a timeout has moved
            // on is dropped.
            if (worker !== loadingWorker) return@runOnMain
            handler.removeCallbacks(timeoutTask)
            loadingWorker = null
            loading = false
            preparedWorker = worker
            mPlayableList?.add(worker)
            AdfurikunEventTracker.sendAdFill(this, mGetInfo)
            listener?.onPrepareSuccess(isManual)
        }
    }

    override fun onLoadFail(worker: AdNetworkWorker, error: AdNetworkError) {
        runOnMain {
            if (worker !== loadingWorker) return@runOnMain
            handler.removeCallbacks(timeoutTask)
            loadingWorker = null
            errors.add(error)
            mWorkerList?.remove(worker)
            worker.destroy()
            // Posted rather than called directly, so the next worker starts after this callback
            // returns.
            handler.post { loadNext() }
        }
    }

    /**
     * 読み込んだ広告を再生する。カスタムパラメータは配信情報の上限(個数・キーと値の長さ)に切り詰めてイベントに付ける
     */
    fun play(customParams: Map<String, Any?>) = handler.post {
        val worker = preparedWorker
        when {
            playing -> listener?.onFailedPlaying(data(), AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.ALREADY_PLAYING))
            worker == null || !worker.isPrepared() -> {
                AdfurikunEventTracker.sendIsPreparedError(this)
                listener?.onFailedPlaying(data(), AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY))
            }
            else -> {
                worker.customParams = limitCustomParams(customParams)
                playing = true
                // Cleared before play, so isPrepared becomes false and the next load does not
                // reuse the played worker.
                preparedWorker = null
                mPlayableList?.remove(worker)
                AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "play ${worker.getAdNetworkKey()}")
                worker.play()
            }
        }
    }

    /**
     * Entries are taken in the input map's order. Empty keys are skipped without counting. Keys
     * are cut to the length limit, and if two cut keys match, the later value wins. With the
     * defaults, 12 entries keep the first 10, a 60-character key keeps 50 characters, and a null
     * value becomes an empty string.
     */
    private fun limitCustomParams(customParams: Map<String, Any?>): MutableMap<String, String>? {
        if (customParams.isEmpty()) return null
        val adInfo = mGetInfo?.adInfo
        val maxNum = adInfo?.customMaxKeyNum ?: 10
        val maxKeyLength = adInfo?.customMaxKeyLength ?: 50
        val maxValueLength = adInfo?.customMaxValueLength ?: 100
        val result = LinkedHashMap<String, String>()
        for ((key, value) in customParams) {
            if (result.size >= maxNum) break
            if (key.isEmpty()) continue
            result[key.take(maxKeyLength)] = (value?.toString() ?: "").take(maxValueLength)
        }
        return result
    }

    override fun onStartPlaying(worker: AdNetworkWorker) {
        runOnMain { listener?.onStartPlaying(data()) }
    }

    override fun onFinishPlaying(worker: AdNetworkWorker) {
        runOnMain { listener?.onFinishedPlaying(data()) }
    }

    override fun onAdClose(worker: AdNetworkWorker, isRewarded: Boolean) {
        runOnMain {
            playing = false
            mWorkerList?.remove(worker)
            listener?.onAdClose(data(), isRewarded)
            // ワーカーは閉じた知らせの後にも片付けと計測をするので、その後で破棄する
            handler.post { worker.destroy() }
            // 自動読み込みでは閉じたら次を読み込む
            if (!isManual) load()
        }
    }

    override fun onFailedPlaying(worker: AdNetworkWorker, error: AdfurikunMovieError) {
        runOnMain {
            playing = false
            mWorkerList?.remove(worker)
            listener?.onFailedPlaying(data(), error)
            // Destroyed at once here, whereas onAdClose waits one post before destroying.
            worker.destroy()
        }
    }

    private fun runOnMain(block: () -> Unit) {
        // Runs block at once on the main thread; otherwise it posts block, so it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    fun destroy() {
        // Drops pending posts, including the timeout and any queued load or play tasks.
        handler.removeCallbacksAndMessages(null)
        listener = null
        loading = false
        // Destroys each worker from a copy of the list, then clears the list.
        mWorkerList?.toList()?.forEach { it.destroy() }
        mWorkerList?.clear()
        mPlayableList?.clear()
        loadingWorker = null
        preparedWorker = null
        mGetInfo?.destroy()
    }
}
