/*
 * Loads and shows one app-open ad for an app ID by trying ad-network workers one at a time from an
 * ordered list, until one loads, the deadline passes or the list runs out. load() resets state on
 * the main thread and calls requestAdInfo, which uses the cached ad info or forces a fresh
 * request. The result passes through checkFrequency and onLoadAdInfo, which orders the details and
 * starts loadNext, and workerListener then either advances to the next detail or promotes the
 * loaded worker to preparedWorker. The flags loading, playing and pendingInit, together with
 * detailIndex, guard against re-entry, while a task on a background HandlerThread ends a load once
 * its deadline has passed. initialize() separately warms up one worker per network name, play()
 * consumes the prepared worker, and destroy() releases the info requests, both workers and the
 * thread.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.UUID
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * App Open広告を扱うためのクラスです。
 *
 * このクラスを使って広告を読み込み、表示することができます。
 *
 * @property appId 広告配信対象アプリのIDです。
 * @param context コンテキストを指定して下さい。
 */
class AdfurikunAppOpenAd(val appId: String?, context: Context?) {

    /**
     * 内部のloadListenerです。
     */
    private var loadListener: GetInfo.GetInfoListener? = null
    /**
     * 内部のinitListenerです。
     */
    private var initListener: GetInfo.GetInfoListener? = null
    /**
     * アプリから設定された広告のライフサイクルを受け取るリスナーです。
     */
    private var listener: AdfurikunAppOpenAdListener? = null

    /**
     * 広告の対象となるアドネットワークの詳細情報のリストです。
     */
    private var adInfoDetailList: MutableList<AdInfoDetail>? = null
    /**
     * 広告の読み込みを失敗した情報を記録するリストです。
     */
    private var errors: MutableList<AdNetworkError>? = null

    /**
     * 広告の読み込みを行っているワーカーです。
     */
    private var worker: AppOpenAdWorker? = null
    /**
     * 広告の読み込みに成功して再生待ちのワーカーです。
     */
    private var preparedWorker: AppOpenAdWorker? = null

    /**
     * ユーザーエージェントです。
     */
    private var userAgent: String? = null
    /**
     * 広告読み込みのタイムアウト時刻です。
     */
    private var timeoutTime: Long = 0
    /**
     * 広告のロード対象となっているインデックスです。
     */
    private var detailIndex = -1
    /**
     * 広告の初期化が済んでいるかです。
     */
    private var initialized = false
    /**
     * アプリ初期化イベント送信済みかです。
     */
    private var appInitSent = false
    /**
     * ロード中かです。
     */
    private var loading = false
    /**
     * 初期化待ち状態かどうかです。
     */
    private var pendingInit = false
    /**
     * 表示中かです。
     */
    private var playing = false
    /**
     * App Openロゴアイコンのリソースidです。
     */
    private var appLogoIcon: Int? = null

    /**
     * Adfurikunが提供する広告配信APIの、広告のロードのアドネットワーク一覧を取得のリクエストを送るためのクラスです。
     */
    private var loadInfo: GetInfo? = null
    /**
     * Adfurikunが提供する広告配信APIの、広告の初期化のアドネットワーク一覧を取得のリクエストを送るためのクラスです。
     */
    private var initInfo: GetInfo? = null

    /**
     * タイムアウトのチェックに用いるハンドラです。
     */
    private var handler: Handler? = null
    /**
     * タイムアウトをチェックする処理です。
     */
    private val checkTimeoutTask = Runnable {
        // The task fires on the HandlerThread and checks on the main thread, where the worker is
        // started; it does nothing once a load has ended. reportFailure also removes it, so a
        // finished load does not trigger a second failure.
        AdfurikunSdk.getMainThreadHandler()?.post { if (loading) checkTimeout() }
    }

    /**
     * パラメータチェック後に初期化を行います。
     */
    init {
        // The SDK is initialized before the app ID is validated, so this runs even when validation
        // later rejects the ID.
        AdfurikunSdk.init(context)

        AdfurikunEventTracker.apply {
            // On a rejected app ID the apply block returns early, leaving loadInfo, initInfo and
            // handler null, so later calls that reach them through ?. skip that work.
            if (!validateAppIdAndSendIfSevere(appId)) {
                return@apply
            }
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad init called")
            setInitTime(appId)
            // One session ID is shared by both GetInfo requests below and is also persisted for
            // this app ID.
            val sessionId = UUID.randomUUID().toString()
            // The GetInfo objects below receive userAgent's value at construction time, so a value
            // this callback delivers later reaches only the worker init calls, which read the
            // field when they run.
            GlossomAdsDevice.loadUserAgent(context = AdfurikunSdk.getAppContext()) { u -> userAgent = u }

            appId?.let {
                FileUtil.saveSessionId(it, sessionId)
            }

            // loadInfo drives ad loading through loadListener, while initInfo only feeds the
            // warm-up done by initialize, each with its own listener; a null appId is passed as an
            // empty string.
            loadInfo = GetInfo(
                appId ?: "",
                userAgent,
                27,
                sessionId
            ).apply {
                setGetInfoListener(getLoadListener())
            }

            initInfo = GetInfo(
                appId ?: "",
                userAgent,
                27,
                sessionId
            ).apply {
                setGetInfoListener(getInitListener())
            }

            // The timeout task is posted to this dedicated thread's looper; destroy quits that
            // looper.
            val thread = HandlerThread("adfurikun_app_open_ads")
            thread.start()
            handler = Handler(thread.looper)
        }
    }

    /**
     * 時限を超過しているかどうかを判断します。
     */
    private fun isExpired() = (timeoutTime > 0 && timeoutTime < System.currentTimeMillis())

    /**
     * タイムアウトしているかチェックします。
     *
     * @return タイムアウトしていればtrue、していなければfalse
     */
    private fun checkTimeout(): Boolean {
        // On expiry all per-load state is cleared and the in-progress worker destroyed before
        // OUT_OF_STOCK is reported; a timeoutTime of 0 never expires. Example: load(0) at time
        // 1000 sets the deadline to 4000, so a check at 4001 ends the load.
        if (isExpired()) {
            loading = false
            detailIndex = -1
            adInfoDetailList = null
            worker?.destroy()
            worker = null
            errors = null
            // errors is already null here, so the failure posted by reportFailure carries no
            // per-network error list.
            reportFailure(AdfurikunMovieError.MovieErrorType.OUT_OF_STOCK)
            return true
        }
        return false
    }

    /**
     * 初期化APIの結果を受け取るリスナーを返します。
     *
     * @return リスナー
     */
    private fun getInitListener(): GetInfo.GetInfoListener {
        // Created lazily once and cached; destroy clears the reference.
        if (initListener == null) {
            initListener = object : GetInfo.GetInfoListener {
                override fun updateFail(failType: Int, reason: String?, e: Exception?) {
                    // An init request failure only clears pendingInit; the app listener is not
                    // told.
                    pendingInit = false
                }

                override fun updateSuccess(adInfo: AdInfo) {
                    onInitAdInfo(adInfo)
                }
            }
        }
        return initListener!!
    }

    /**
     * ロードAPIの結果を受け取るリスナーを返します。
     *
     * @return リスナー
     */
    private fun getLoadListener(): GetInfo.GetInfoListener {
        if (loadListener == null) {
            loadListener = object : GetInfo.GetInfoListener {
                override fun updateFail(failType: Int, reason: String?, e: Exception?) {
                    // Results that arrive after the load has ended, by timeout or failure, are
                    // ignored through the loading check.
                    if (loading) {
                        reportFailure(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                    }
                }

                override fun updateSuccess(adInfo: AdInfo) {
                    if (loading) {
                        if (adInfo != null) {
                            // checkFrequency reports its own failure, so a rejected check just
                            // returns here.
                            if (!checkFrequency(adInfo)) {
                                return
                            }
                            onLoadAdInfo(adInfo)
                        } else {
                            reportFailure(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                        }
                    }
                }
            }
        }
        return loadListener!!
    }

    /**
     * 広告の取得を行います。
     */
    private fun requestAdInfo() {
        loadInfo?.let {
            AdfurikunEventTracker.setRequestGetinfoTime(appId)

            // The cache is used only when no crash flag is stored. The flag is saved before the
            // cached info is used and removed on load success, on final failure and on ad close,
            // so a flag left set by a load that never reached those points makes the next request
            // skip the cache and call forceUpdate.
            if (!FileUtil.isAdfCrashFlg(appId)) {
                val ai = it.getAdInfoCache()
                if (ai != null) {
                    FileUtil.saveAdfCrashFlg(appId)
                    it.adInfo = ai
                    AdfurikunEventTracker.setResponseGetinfoTime(appId)
                    if (!checkFrequency(ai)) {
                        return
                    }
                    onLoadAdInfo(ai)
                    return
                }
            }
            // The fresh result arrives later through loadListener.
            it.forceUpdate()
        }
    }

    /**
     * 広告情報の取得に成功した時に実行されます。
     *
     * @param adInfo 広告のロードリクエストのレスポンス
     */
    @Synchronized
    private fun onLoadAdInfo(adInfo: AdInfo?) {
        // A null adInfo returns without reporting anything.
        adInfo ?: return
        AdfurikunEventTracker.setResponseGetinfoTime(appId)

        // The app-init event is sent once per instance, while each successful info result creates
        // a new load ID and sends a load event.
        if (!appInitSent) {
            appInitSent = true
            AdfurikunEventTracker.sendAppInit(getInfo = loadInfo)
        }
        loadInfo?.let {
            it.createLoadId()
            AdfurikunEventTracker.sendAdLoad(getInfo = it)
        }

        // 配信モードに応じて広告の並び順を整える
        try {
            // WATERFALL replaces the details with the Util result only when that result is
            // non-empty, and HYBRID sorts in place; RANDOM ordering happens in orderDetails. An
            // exception while reordering is swallowed and leaves the current order.
            if (DeliveryWeightMode.WATERFALL == adInfo.deliveryWeightMode) {
                val sortedDetails = Util.convertSameAdNetworkWeight(adInfo.adInfoDetailArray)
                if (sortedDetails.isNotEmpty()) {
                    adInfo.adInfoDetailArray.clear()
                    adInfo.adInfoDetailArray.addAll(sortedDetails)
                }
            } else if (DeliveryWeightMode.HYBRID == adInfo.deliveryWeightMode) {
                adInfo.sortOnHybrid()
            }
        } catch (_: Exception) {
        }

        // load() resets the list to null, so the first info result of each load sets it.
        if (adInfoDetailList == null) {
            adInfoDetailList = orderDetails(adInfo)
        }
        // An empty list ends the load with NO_AD_NETWORK.
        if (adInfoDetailList.isNullOrEmpty()) {
            loading = false
            handler?.removeCallbacks(checkTimeoutTask)
            AdfurikunSdk.getMainThreadHandler()?.post {
                listener?.onPrepareFailure(
                    appId,
                    AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD_NETWORK)
                )
            }
            return
        }
        loadNext()
    }

    /**
     * 初期化の情報の取得に成功した場合に実行されます。
     *
     * @param adInfo 広告の取得APIで取得した情報
     */
    private fun onInitAdInfo(adInfo: AdInfo?) {
        // Warm-up is skipped while a load runs or when initialize has not left pendingInit set.
        if (loading) return
        if (!pendingInit) return
        AdfurikunSdk.getMainThreadHandler()?.post {
            try {
                // The name set means at most one worker per network name is initialized even when
                // several details share a network. A name is added only after a worker passes the
                // parameter check, so a later detail of the same network can still try if an
                // earlier one failed that check.
                val set = HashSet<String>()
                adInfo?.adInfoDetailArray?.forEach { adInfoDetail ->
                    val name = AppOpenAdWorker.convertAdNetworkKeyToName(adInfoDetail.adNetworkKey)
                    if (!set.contains(name)) {
                        // These warm-up workers get no workerListener and are not stored on the
                        // instance.
                        val worker = AppOpenAdWorker.createWorker(adInfoDetail.adNetworkKey)
                        if (worker?.isCheckParams(adInfoDetail.convertParamToBundle()) == true) {
                            worker.init(
                                adInfoDetail,
                                loadInfo,
                                appId,
                                userAgent,
                                27,
                                appLogoIcon
                            )
                            set.add(name)
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        // pendingInit is cleared right after posting, before the posted block runs.
        pendingInit = false
    }

    /**
     * 表示の頻度をチェックします。
     *
     * @param adInfo 広告の取得APIで取得した情報
     *
     * @return 条件に満たない場合はfalse、そうでなければtrue
     */
    private fun checkFrequency(adInfo: AdInfo): Boolean {
        try {
            // A cap of 0 or less disables this check. Example: a cap of 3 with a saved count of 3
            // fails with EXCEED_FREQUENCY.
            if (adInfo.adInfoConfig.playbackFrequency > 0) {
                val frequency = FileUtil.getPlaybackFrequency(appId)
                if (frequency >= adInfo.adInfoConfig.playbackFrequency) {
                    // 頻度が多かった
                    reportFailure(AdfurikunMovieError.MovieErrorType.EXCEED_FREQUENCY)
                    return false
                }
            }
            // With an interval of 3, saved counts of 1, 2 and 4 fail with SHORT_INTERVAL, while 0,
            // 3 and 6 pass. A rejected check writes the counter again through
            // savePlaybackFrequencyInterval, the same call play() makes.
            if (adInfo.adInfoConfig.playbackFrequencyInterval > 1) {
                val interval = adInfo.adInfoConfig.playbackFrequencyInterval
                val count = FileUtil.getPlaybackFrequencyInterval(appId)
                if (count > 0 && (count < interval || count % interval > 0)) {
                    // 頻度が短かった
                    FileUtil.savePlaybackFrequencyInterval(appId)
                    reportFailure(AdfurikunMovieError.MovieErrorType.SHORT_INTERVAL)
                    return false
                }
            }
        } catch (_: Exception) {
        }
        return true
    }

    /**
     * 広告の取得順を決めるアドネットワーク詳細のリストを返します。
     *
     * @param adInfo 広告の取得APIで取得した情報
     * @return アドネットワーク詳細のリスト
     */
    private fun orderDetails(adInfo: AdInfo): MutableList<AdInfoDetail> {
        // In RANDOM mode each detail's weight is looked up by the device's country code,
        // defaulting to 0. The selector is then drawn from as many times as there were details,
        // and null draws are skipped, so the list can come back shorter. The list refilled here is
        // adInfo's own detail array, modified in place; other modes return that array in the order
        // onLoadAdInfo left.
        if (DeliveryWeightMode.RANDOM == adInfo.deliveryWeightMode) {
            try {
                val num = adInfo.adInfoDetailArray.size
                if (num > 0) {
                    val details = adInfo.adInfoDetailArray
                    val selector = RandomWeightSelector()
                    val countryCode = Util.countryCodeFromRegion
                    details.forEach { detail ->
                        var weight = 0
                        detail.weight?.let { map ->
                            if (map.containsKey(countryCode)) weight = map[countryCode] ?: 0
                        }
                        selector.add(detail.adNetworkKey, weight, detail)
                    }

                    details.clear()
                    var i = 0
                    while(i < num) {
                        (selector.nextEntity()?.userdata as? AdInfoDetail)?.let {
                            details.add(it)
                        }
                        i++
                    }
                    return details
                }
            } catch (_: Exception) {
            }
        }
        return adInfo.adInfoDetailArray
    }

    /**
     * 次の広告を取得します。
     *
     * @param details リスト
     * @return 次の広告
     */
    private fun nextDetail(details: MutableList<AdInfoDetail>?): AdInfoDetail? {
        // detailIndex is pre-incremented, so starting from -1 the first call returns index 0. An
        // out-of-range index throws and yields null, with detailIndex still advanced; for two
        // details, calls return index 0, then 1, then null with detailIndex at 2.
        try {
            val index = ++detailIndex
            return details?.get(index)
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * 広告の取得に失敗した時の処理です。
     *
     * @param errorType 失敗の原因となったエラーの種類です。
     */
    private fun reportFailure(errorType: AdfurikunMovieError.MovieErrorType) {
        // Clears loading and cancels the pending timeout before the app listener is notified on
        // the main thread.
        loading = false
        handler?.removeCallbacks(checkTimeoutTask)
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareFailure returned. error: ${errorType.name}")
        AdfurikunSdk.getMainThreadHandler()?.post {
            listener?.onPrepareFailure(appId, AdfurikunMovieError(errorType, errors))
        }
    }

    /**
     * 広告をロードします。
     */
    @Synchronized
    private fun loadNext() {
        // The deadline is checked before every attempt. A worker that cannot be created or fails
        // the parameter check makes this recurse straight to the next detail.
        if (checkTimeout()) {
            return
        }
        val detail = nextDetail(adInfoDetailList)
        if (detail != null) {
            val adNetworkKey = detail.adNetworkKey
            LogUtil.w("adfurikun", "作成対象: $adNetworkKey")
            val worker = AppOpenAdWorker.createWorker(adNetworkKey)
            if (worker != null && worker.isCheckParams(detail.convertParamToBundle())) {
                // The worker is stored before the post, so onLoadSuccess can promote this.worker
                // to preparedWorker.
                this.worker = worker
                // Worker init and preload must run on the main thread. An exception there counts as
                // this network's load failure, so the next one is tried.
                AdfurikunSdk.getMainThreadHandler()?.post {
                    try {
                        worker.init(
                            detail,
                            loadInfo,
                            appId,
                            userAgent,
                            27,
                            appLogoIcon
                        )
                        worker.workerListener = workerListener
                        worker.preload()
                        LogUtil.i("adfurikun", "作成した: $adNetworkKey")
                    } catch (_: Exception) {
                        workerListener.onLoadFail(AdNetworkError(adNetworkKey))
                    }
                }
            } else {
                LogUtil.i("adfurikun", "作成できない: $adNetworkKey")
                loadNext()
            }
        } else {
            // With the list exhausted, onLoadFail(null) finds detailIndex at least the list size
            // and ends in the OUT_OF_STOCK branch, unless the deadline has passed first.
            loading = false
            workerListener.onLoadFail(null)
        }
    }

    /**
     * 読み込んでいる広告等を破棄します。
     */
    @Synchronized
    fun destroy() {
        // After this, loadInfo and initInfo are null and the timeout thread's looper has quit.
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad destroy called")
        loadInfo?.let {
            it.destroy()
        }
        loadInfo = null
        loadListener = null
        initInfo?.let {
            it.destroy()
        }
        initInfo = null
        initListener = null
        adInfoDetailList?.let {
            it.clear()
        }
        adInfoDetailList = null
        errors = null
        worker?.destroy()
        worker = null
        preparedWorker?.destroy()
        preparedWorker = null
        handler?.removeCallbacks(checkTimeoutTask)
        handler?.looper?.quit()
    }

    /**
     * 初期化を行います。
     *
     * @param appLogoIcon App Open用の広告表示の際に利用するロゴ画像のリソースidです。
     */
    fun initialize(appLogoIcon: Int? = null) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad initialize called. appLogoIcon: $appLogoIcon")
        // Runs once per instance; later calls only log. The stored appLogoIcon is used both by
        // warm-up workers and by workers that loadNext creates.
        if (initialized) return
        initialized = true
        pendingInit = true

        this.appLogoIcon = appLogoIcon

        initInfo?.let {
            // A cached result is handled immediately; otherwise the result reaches onInitAdInfo
            // through initListener.
            val ai = it.getAdInfoCache()
            if (ai != null) {
                onInitAdInfo(ai)
            } else {
                it.forceUpdate()
            }
        }
    }

    /**
     * 広告がロードできているかを返します。
     *
     * @return true:ロード済み false:ロードできていない
     */
    val isPrepared: Boolean
        get() = (null != preparedWorker)

    /**
     * 広告をロードします。
     *
     * @param timeout タイムアウト値(ms)
     */
    @Synchronized
    fun load(timeout: Long) {
        // Invalid ID and disconnection are reported synchronously on the caller's thread, unlike
        // later failures, which are posted to the main thread.
        if (!AdfurikunSdk.validateAppId(appId)) {
            listener?.onPrepareFailure(
                appId,
                AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.INVALID_APP_ID)
            )
            return
        }
        if (!AdfurikunSdk.isConnected()) {
            listener?.onPrepareFailure(
                appId,
                AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NETWORK_DISCONNECT)
            )
            return
        }
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad load($timeout) called. isLoading: $loading")

        AdfurikunSdk.getMainThreadHandler()?.post {
            // The loading check runs on the main thread; a second load while one is running gets
            // ALREADY_LOADING. Clearing pendingInit makes a still-pending init result be ignored.
            if (!loading) {
                loading = true
                pendingInit = false

                // A timeout of 0 or less becomes 3000 ms. Example: load(0) gives a 3000 ms
                // deadline.
                val loadTimeout = if (timeout > 0) timeout else 3000L
                timeoutTime = System.currentTimeMillis() + loadTimeout
                detailIndex = -1
                adInfoDetailList = null
                worker = null
                // A fresh list per load collects each network's AdNetworkError for the final
                // failure.
                errors = Collections.synchronizedList(ArrayList())

                handler?.postDelayed(checkTimeoutTask, loadTimeout)

                requestAdInfo()
            } else {
                listener?.onPrepareFailure(
                    appId,
                    AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.ALREADY_LOADING)
                )
            }
        }
    }

    /**
     * 広告を再生します。
     *
     * @param activity 現在のActivity
     */
    @Synchronized
    fun play(activity: Activity) {

        // Connectivity and readiness are checked on the caller's thread and reported synchronously
        // with an "Unknown" network key.
        if (!AdfurikunSdk.isConnected()) {
            listener?.onFailedPlaying(
                AppOpenAdData(appId, "Unknown", "Play error."),
                AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NETWORK_DISCONNECT)
            )
            return
        }
        if (!isPrepared) {
            listener?.onFailedPlaying(
                AppOpenAdData(appId, "Unknown", "Play error."),
                AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.AD_NOT_READY)
            )
            return
        }
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad play called. isPlaying: $playing")

        AdfurikunSdk.getMainThreadHandler()?.post {
            // preparedWorker is set to null after play, so each loaded ad plays once and
            // isPrepared becomes false. The frequency counters and the crash flag are saved before
            // play; the flag is removed when the ad closes.
            if (!playing) {
                preparedWorker?.let {
                    FileUtil.savePlaybackFrequency(appId)
                    FileUtil.savePlaybackFrequencyInterval(appId)

                    FileUtil.saveAdfCrashFlg(appId)

                    AdfurikunSdk.setActivity(activity)
                    playing = true
                    it.play()
                    preparedWorker = null
                }
            }
        }
    }

    /**
     * リスナーの設定を行います。
     * AdfurikunAppOpenAdクラスは、ライフサイクルに合わせて、このリスナーにイベントを通知してきます。
     *
     * @param listener リスナー
     */
    fun setAdfurikunAppOpenAdListener(listener: AdfurikunAppOpenAdListener?) {
        this.listener = listener
    }

    /**
     * ワーカーからの通知を受け取るリスナーです。
     */
    private val workerListener: AppOpenAdWorker.WorkerListener = object : AppOpenAdWorker.WorkerListener {
        override fun onLoadSuccess(adNetworkKey: String) {
            // The timeout is cancelled first, but the deadline is still checked, so a success
            // after the deadline is discarded and reported as OUT_OF_STOCK.
            handler?.removeCallbacks(checkTimeoutTask)

            FileUtil.removeAdfCrashFlg(appId)

            if (checkTimeout()) {
                return
            }

            loading = false

            // The loaded worker becomes the prepared one, and one loaded earlier but not played is
            // destroyed. this.worker is still set, so destroy() may call destroy on the same
            // worker twice.
            if (preparedWorker !== worker) preparedWorker?.destroy()
            preparedWorker = worker

            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareSuccess returned. adnetworkKey: $adNetworkKey")

            AdfurikunSdk.getMainThreadHandler()?.post {
                listener?.onPrepareSuccess(appId)
            }
        }

        override fun onLoadFail(adNetworkError: AdNetworkError?) {
            // Example with three details: a failure at index 2 gives 3 > 2, so loadNext runs,
            // finds no detail at index 3 and calls back with null; then 3 > 3 is false and the
            // load ends.
            val num = adInfoDetailList?.size ?: 0
            if (null != adNetworkError) {
                // A null error, sent when the list is exhausted, is not recorded.
                errors?.add(adNetworkError)
            }
            if (num > detailIndex) {
                loadNext()
            } else {
                // タイムアウトチェック
                FileUtil.removeAdfCrashFlg(appId)

                if (checkTimeout()) {
                    return
                }

                reportFailure(AdfurikunMovieError.MovieErrorType.OUT_OF_STOCK)
            }
        }

        override fun onStartPlaying(data: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onStartPlaying returned. adnetworkKey: ${data.adnetworkKey}")

            listener?.onStartPlaying(data)
        }

        override fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onFailedPlaying returned. adnetworkKey: ${data.adnetworkKey}, error: ${error?.errorType?.name}")

            // Clearing playing on both a failure and a close lets the next play() proceed.
            playing = false

            listener?.onFailedPlaying(data, error)
        }

        override fun onAdClose(data: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onAdClose returned. adnetworkKey: ${data.adnetworkKey}")

            FileUtil.removeAdfCrashFlg(appId)

            playing = false

            listener?.onAdClose(data)

            // The refreshed init info reaches onInitAdInfo, which warms workers only while
            // pendingInit is set.
            initInfo?.forceUpdate()
        }
    }

    companion object
}
