/*
 * Keeps one app ID's ad configuration (an AdInfo whose detail list holds one entry per ad network
 * key), taken either from a file cache or from a server request made on a background thread.
 * getAdInfo serves the cached copy while it is unexpired and of the right ad type. When caching is
 * off, the cache is missing or expired, or forceUpdate is called, startUpdate launches a
 * GetInfoUpdateTask, and getAdInfo returns null. The task calls the info or getinfo endpoint,
 * writes the raw response to the cache file, filters the parsed entries, stores the result in
 * adInfo and reports to the listener. adInfo, updateTask, listener, isInfoApi and infoId are
 * shared between the caller's thread, the task thread and the task's timeout thread, so a listener
 * set before getAdInfo or forceUpdate receives the outcome, and destroy drops it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.UUID

/**
 * Each instance is bound to one app ID, expected ad type and session ID; constructing one sends an
 * "initialize_appid" application log for the app ID.
 */
class GetInfo(
    val appId: String,
    userAgent: String?,
    val adType: Int,
    val sessionId: String
) {
    /**
     * A null user agent becomes an empty string; this value is sent with every info and getinfo
     * request and with the startup cache update.
     */
    var mUserAgent: String = userAgent ?: ""

    /**
     * Read by the update thread and by the timeout runnable when they report a result, so
     * callbacks arrive off the thread that called getAdInfo; while it is null, results are not
     * delivered.
     */
    private var listener: GetInfoListener? = null

    /**
     * Filled from the file cache by getAdInfo and replaced by the update task after a successful
     * response; getNextLoadIntervalMs reads its nextLoadInterval, so this object also decides the
     * cache lifetime.
     */
    var adInfo: AdInfo? = null

    /**
     * Holds the running update task; startUpdate starts a new one only when this is null or its
     * thread has ended, unless forced.
     */
    private var updateTask: GetInfoUpdateTask? = null

    var enableNetworkMonitoring: Int = 0
    /**
     * Stays "0" until createLoadId gives each load a fresh UUID.
     */
    var loadId: String = "0"
    /**
     * Recomputed from the debug flag each time a configuration is loaded from cache or network;
     * see updateForceSendEvent.
     */
    var isForceSendEvent = false
    /**
     * Set to true when a loaded configuration's banner kind does not match adType; this class only
     * ever sets it to true.
     */
    var isGetInfoCanceled = false
        private set

    /**
     * Becomes "network_getinfo" or "network_info" according to which endpoint produced the last
     * saved response.
     */
    var methodGetInfo = "network_getinfo"
    /**
     * Only a successful getinfo response sets this; an info success leaves the previous reason in
     * place.
     */
    var useInfoApiReason = ""
    /**
     * True after an info response is saved; getinfo success or an info failure sets it back to
     * false. While it is true, filterOutSevenPrefixed keeps keys starting with "7".
     */
    var isInfoApi = false
    /**
     * A new UUID is made for each info request; on success it is put into the parsed AdInfo and
     * into the cached JSON as "info_id".
     */
    private var infoId = ""
    /**
     * Filled only through setTrackingIdInfo, which caps the entry count and the key and value
     * lengths.
     */
    val trackingIdInfo: MutableMap<String, String> = mutableMapOf()

    init {
        AdfurikunApplicationLogSender.sendApplicationLog("initialize_appid", appId )
    }

    /**
     * Shares the instance monitor with startUpdate. When the startup option is on, this refreshes
     * the cache each time a valid cached copy is served, whether or not it has expired.
     */
    @Synchronized
    private fun startupCacheUpdate() {
        // アプリ起動時のgetInfoは有効期限切れかに関わらず更新する
        if (AdfurikunMovieOptions.isStartupCacheRegardlessOfExpiring(appId)) {
            // The interval comes from the current adInfo, e.g. a nextLoadInterval of 600 gives
            // 600000 ms.
            AdfurikunGetInfoUpdate.update(appId, mUserAgent, getNextLoadIntervalMs())
        }
    }

    /**
     * Debug override: when the debug map has an entry for this app ID, the detail list is
     * non-empty and debugForceStop is 0, only entries whose key is in that map stay, each with its
     * weight replaced by {"ja": mapped value}. Example: keys A, B, C with map {A: 5, C: 0} leave A
     * (weight 5) and C (weight 0) and drop B. Exceptions are swallowed, and the same instance is
     * returned after being changed in place.
     */
    private fun applyNetworkWeights(adInfo: AdInfo?): AdInfo? {
        try {
            if (adInfo != null && !AdfurikunDebugUtility.adNetworkInfoMap.isNullOrEmpty() &&
                AdfurikunDebugUtility.adNetworkInfoMap.containsKey(adInfo.appId) &&
                adInfo.adInfoDetailArray != null && adInfo.adInfoDetailArray.size > 0 && adInfo.debugForceStop == 0) {
                // If the map value is not a HashMap of String to Int, the cast gives null and the
                // list is left untouched.
                @Suppress("UNCHECKED_CAST") val adNetwork = AdfurikunDebugUtility.adNetworkInfoMap[adInfo.appId] as? HashMap<String, Int>
                adNetwork?.let {
                    val adInfos = mutableListOf<AdInfoDetail>()
                    adInfo.adInfoDetailArray.forEach {
                        if (adNetwork.containsKey(it.adNetworkKey)) {
                            val weight = HashMap<String, Int>()
                            weight["ja"] = adNetwork[it.adNetworkKey] ?: 0
                            it.weight = weight
                            adInfos.add(it)
                        }
                    }
                    // The list is cleared and refilled in place, not replaced, so anything already
                    // holding this AdInfo sees the filtered list.
                    adInfo.adInfoDetailArray.clear()
                    adInfo.adInfoDetailArray.addAll(adInfos)
                }
            }
        } catch (e: Exception) {
        }
        return adInfo
    }

    /**
     * Applies only when isGoogleFamiliesPolicy is exactly true (null counts as off); entries whose
     * key fails isAllowedAdNetworkKey are removed in place.
     */
    private fun filterForGoogleFamilies(adInfo: AdInfo?): AdInfo? {

        val googleFamiliesPolicy = AdfurikunMovieOptions.isGoogleFamiliesPolicy == true

        // 対象外のAdNtworkKeyを除外する
        try {
            if (adInfo != null && googleFamiliesPolicy) {
                val adInfos = mutableListOf<AdInfoDetail>()
                adInfo.adInfoDetailArray.forEach {
                    val adnetKey = it.adNetworkKey
                    if (isAllowedAdNetworkKey(adnetKey)) {
                        adInfos.add(it)
                    }
                }
                adInfo.adInfoDetailArray.clear()
                adInfo.adInfoDetailArray.addAll(adInfos)
            }
        } catch (e: Exception) {
        }

        return adInfo
    }

    /**
     * When userIsMinor is exactly true, entries whose key is in the listed set are dropped and all
     * others are kept; a null adInfo or a false or null flag leaves the input unchanged.
     */
    private fun filterForMinors(adInfo: AdInfo?): AdInfo? {
        if (adInfo != null && AdfurikunMovieOptions.userIsMinor == true) {
            try {
                val adInfos = mutableListOf<AdInfoDetail>()
                adInfo.adInfoDetailArray.forEach {
                    when (it.adNetworkKey) {
                        "6000", "6001", "6006", "6017", "6019", "6060", "6220",
                        "6110", "6111", "6112", "6113", "6114", "6115", "6116", "6117", "6118", "6119",
                        "6011", "6012", "6013", "6014", "6015",
                        "6030", "6031", "6032", "6033", "6034", "6035", "6036", "6037", "6038",
                        "6090", "6091", "6092", "6093", "6094", "6095", "6096", "6097", "6098",
                        "6120", "6121", "6122", "6123", "6124", "6125", "6126", "6127", "6128", "6129",
                        "6140", "6141", "6142", "6143", "6144", "6145", "6146", "6147", "6148", "6149",
                        "6190", "6191", "6192", "6193", "6194", "6195", "6196", "6197", "6198", "6199",
                        "6200", "6201", "6202", "6203", "6204", "6205", "6206", "6207", "6208",
                        "6210", "6211", "6212", "6213" -> Unit
                        else -> {
                            adInfos.add(it)
                        }
                    }
                }
                // Clearing happens only after the loop finishes, so an exception while scanning
                // leaves the original list intact.
                adInfo.adInfoDetailArray.clear()
                adInfo.adInfoDetailArray.addAll(adInfos)
            } catch (e: Exception) {}
        }
        return adInfo
    }

    // 次回情報更新までの時間を取得する
    private fun getNextLoadIntervalMs(): Long {
        // Converts seconds to milliseconds. With no adInfo, or no interval in it, the default of
        // 3600 s gives 3600000 ms.
        return (adInfo?.nextLoadInterval ?: 3600) * 1000L     // 1時間 ＊ 1000
    }

    // 失敗フラグを確認し場合によってはエラーを送信する
    private fun checkSevereFlags() {
        // Each debug flag is cleared before its error is sent, so one setting produces one report
        // even if later responses also call this.
        if (AdfurikunDebugUtility.isForceSendEventSevere) {
            AdfurikunDebugUtility.isForceSendEventSevere = false
            AdfurikunEventTracker.sendSevereError(null,"force send event is on.", this)
        }

        if (AdfurikunDebugUtility.isAdNetworkInformationSevere) {
            AdfurikunDebugUtility.isAdNetworkInformationSevere = false
            AdfurikunEventTracker.sendSevereError(null,"adnetwork information is set.", this)
        }
    }

    /**
     * 各種情報取得
     * @param settings    情報取得時の有効期限を何に依存するか
     * @return AdInfo インスタンス
     */
    fun getAdInfo(settings: CacheExpirationSettings): AdInfo? {
        // Returns null every time it starts a fetch, and the caller then gets the data through the
        // listener. Cache use is skipped entirely when the cache is disabled, or when SDK_SETTINGS
        // is asked for and the startup cache is not enabled.
        if (AdfurikunMovieOptions.disableAdNetworkInfoCache || (CacheExpirationSettings.SDK_SETTINGS == settings && !AdfurikunMovieOptions.isEnableStartupCache)) {
            // キャッシュを使わない設定の場合は、キャッシュ使用なしの状態にする
            AdfurikunEventTracker.setRequestGetinfoTime(appId)
            startUpdate(false)
            return null
        } else {
            // The file is read only while no configuration is in memory; later calls reuse adInfo,
            // which a finished update task may already have replaced.
            if (adInfo == null) {
                AdfurikunEventTracker.setRequestGetinfoTime(appId)
                adInfo = getAdInfoCache()
            }
            val tmpAdInfo = adInfo
            if (tmpAdInfo != null) {
                // Expiry is measured from the update time saved with the file, not from when it
                // was read. Example: saved at 1000000 ms with a 3600 s interval, it expires at
                // 4600000 ms.
                tmpAdInfo.setExpirationMs(FileUtil.getGetInfoUpdateTime(appId) + getNextLoadIntervalMs())
                // An expired copy is not served: a refresh starts and null is returned, while the
                // stale object stays in adInfo until the task replaces it.
                if (tmpAdInfo.isOverExpiration) {
                    AdfurikunEventTracker.setRequestGetinfoTime(appId)
                    startUpdate(false)
                    return null
                } else {
                    // A mismatched type returns null without fetching, because the ad type comes
                    // with the app ID's configuration and a refresh would not change it.
                    if (isAdTypeMatched(tmpAdInfo.bannerKind)) {
                        this.adInfo = tmpAdInfo
                        AdfurikunEventTracker.setResponseGetinfoTime(appId)
                        startupCacheUpdate()
                    } else {
                        isGetInfoCanceled = true
                        return null
                    }
                }
            } else {
                // No usable cache file: a fetch starts and adInfo, still null here, is returned.
                AdfurikunEventTracker.setRequestGetinfoTime(appId)
                startUpdate(false)
            }
        }

        return adInfo
    }

    /**
     * Synchronized so two callers cannot both see no live task and start two. A forced call starts
     * a new task even while one is alive and overwrites the reference; the earlier task is not
     * cancelled here.
     */
    @Synchronized
    private fun startUpdate(isForce: Boolean) {
        if (isForce || updateTask == null || updateTask?.isAlive == false) {
            AdfurikunSdk.fetchAdvertisingInfoAsync()

            val task = GetInfoUpdateTask()
            task.start()
            updateTask = task
        }
    }

    /**
     * Reads and parses the cached file, then runs the filters in a fixed order: families policy,
     * "7" prefix, debug weights, minors. Each filter passes null through, so a missing or
     * unparsable file yields null. The event level falls back to 1 when there is no configuration.
     */
    fun getAdInfoCache(): AdInfo? {
        var newAdInfo: AdInfo? = null

        val strGetInfo = FileUtil.loadStringFile(FileUtil.getGetInfoFilePath(appId))
        newAdInfo = AdInfo.convertAdInfo(appId, strGetInfo, true)
        newAdInfo = filterForGoogleFamilies(newAdInfo)
        newAdInfo = filterOutSevenPrefixed(newAdInfo)
        newAdInfo = applyNetworkWeights(newAdInfo)
        newAdInfo = filterForMinors(newAdInfo)

        updateForceSendEvent(newAdInfo)

        AdfurikunEventTracker.currentEventLevel = newAdInfo?.eventLevel ?: 1

        return newAdInfo
    }

    // 7〜始まりのAdNetworkKeyを除外する(info API使用時は除外しない)
    private fun filterOutSevenPrefixed(adInfo: AdInfo?): AdInfo? {
        try {
            if (!isInfoApi) {
                if (adInfo != null && adInfo.adInfoDetailArray != null) {
                    val adInfos = mutableListOf<AdInfoDetail>()
                    adInfo.adInfoDetailArray.forEach {
                        if (!it.adNetworkKey.startsWith("7")) {
                            adInfos.add(it)
                        }
                    }
                    adInfo.adInfoDetailArray.clear()
                    adInfo.adInfoDetailArray.addAll(adInfos)
                }
            }
        } catch (e: Exception) {}
        return adInfo
    }

    // 特定のAdNetworkKeyに非対応の為対象外とする
    private fun isAllowedAdNetworkKey(adNetworkKey: String?): Boolean {
        // Allow-list for the families policy: a null key or any key not listed returns false, so
        // its entry is removed.
        return when (adNetworkKey) {
            "9998",
            "9999",
            "6001", "6006", "6019", "6060", "6220",
            "6030", "6031", "6032", "6033", "6034", "6035", "6036", "6037", "6038",
            "6110", "6111", "6112", "6113", "6114", "6115", "6116", "6117", "6118", "6119",
            "6140", "6141", "6142", "6143", "6144", "6145", "6146", "6147", "6148", "6149",
            "6190", "6191", "6192", "6193", "6194", "6195", "6196", "6197", "6198", "6199",
            "6200", "6201", "6202", "6203", "6204", "6205", "6206", "6207", "6208" -> {
                true
            }
            else -> false
        }
    }

    /**
     * A value of -1 on either side counts as a match. Otherwise the two kinds are compared by
     * their ad type names, so two different kind numbers with the same name still match. A
     * mismatch is reported through validateAppIdError.
     */
    private fun isAdTypeMatched(kind: Int): Boolean {
        var matched = true
        if (adType != -1) {
            if (kind != -1 &&
                AdfurikunSdk.getAdTypeName(kind) != AdfurikunSdk.getAdTypeName(adType)) {
                matched = false
                AdfurikunSdk.validateAppIdError(appId, adType, kind)
            }
        }
        return matched
    }

    // 有効期限切れ情報をセットしたかチェック
    fun isOverExpiration(adInfo: AdInfo): Boolean {
        // Also changes the given AdInfo, setting its expiry from the saved file time plus the
        // current interval, just as getAdInfo does.
        adInfo.setExpirationMs(FileUtil.getGetInfoUpdateTime(appId) + getNextLoadIntervalMs())
        return adInfo.isOverExpiration
    }

    // forceSendEventのチェック
    private fun updateForceSendEvent(adInfo: AdInfo?) {
        // The debug setting is copied in, but a configuration with debugForceStop == 1 overrides
        // it to false; a null configuration keeps the debug value.
        isForceSendEvent = AdfurikunDebugUtility.isForceSendEvent
        if (adInfo?.debugForceStop == 1) {
            isForceSendEvent = false
        }
    }

    /**
     * 読み込み毎にLoadIdを生成する
     */
    fun createLoadId() {
        // A new UUID for every load, recorded together with the load time for event tracking.
        loadId = UUID.randomUUID().toString()
        AdfurikunEventTracker.setLoadTime(appId)
    }

    /**
     * Cancelling only sets the task's flag; its thread still finishes the request but returns
     * before any callback or fallback. The listener is cleared in every case, so a task that was
     * not cancelled has no one to report to.
     */
    fun destroy() {
        updateTask?.let {
            if (it.isAlive) {
                it.cancelTask()
                updateTask = null
            }
        }
        setGetInfoListener(null)

    }

    /**
     * Always starts a new task through the forced branch of startUpdate, even if one is running.
     */
    fun forceUpdate() {
        startUpdate(true)
    }
    fun setGetInfoListener(queueListener: GetInfoListener?) {
        this.listener = queueListener
    }

    /**
     * Replaces all tracking entries. At most 10 are kept in iteration order, empty keys are
     * skipped without counting, keys are cut to 50 characters and values to 100, and a null value
     * becomes "". Two keys that are the same after cutting share one slot, with the later value
     * winning.
     */
    fun setTrackingIdInfo(customParams: Map<String, String>?) {
        trackingIdInfo.clear()

        if (customParams != null) {
            val keyCountMax = 10
            val keyLengthMax = 50
            val valueLengthMax = 100

            for (entry in customParams.entries) {
                if (trackingIdInfo.size >= keyCountMax) {
                    break
                }

                var key = entry.key
                var value = entry.value ?: ""

                if (key.isNotEmpty()) {
                    if (key.length > keyLengthMax) {
                        key = key.substring(0, keyLengthMax)
                    }
                    if (value.length > valueLengthMax) {
                        value = value.substring(0, valueLengthMax)
                    }
                    trackingIdInfo[key] = value
                }
            }
        }
    }

    /**
     * getinfoキャッシュの有効期限参照情報列挙型
     */
    enum class CacheExpirationSettings {
        // 有効期限はアプリ開発者が設定したinfoの更新頻度に基づく
        SDK_SETTINGS,

        // 有効期限はサーバからの返却値に基づく
        SERVER_SETTINGS,

    }

    data class FailInfo(var failTime: Int, var code: Int, var message: String)

    /**
     * Both callbacks run on the update thread or the timeout thread; updateFail's failType is the
     * HTTP return code of the last attempt, or 0 if no response was received.
     */
    interface GetInfoListener {
        fun updateSuccess(adInfo: AdInfo)
        fun updateFail(failType: Int, reason: String?, e: Exception?)
    }

    /**
     * getInfo更新タスククラス
     */
    inner class GetInfoUpdateTask : Thread() {
        /**
         * One request cycle per thread: arm a 15-second timeout, call info or getinfo, retry once
         * on codes other than 200 and 400, save and apply a good response, then report. The HTTP
         * code of the last attempt is kept here, and -2 is handled as a failed request.
         */
        private var returnCode = 0
        private var errorMessage: String? = null
        private var exception: Exception? = null
        /**
         * Both flags are read from storage at the start of run; the info endpoint is used only
         * when both are true (see isInfoApiFallback).
         */
        private var isUseInfoApi = false
        private var infoApiFallback = false
        private var handler: Handler? = null
        private var timeoutRunnable: Runnable? = null
        private val handlerThreadName = "getinfo_timeout_thread_name"

        /** タスクのタイムアウト時間(ミリ秒) 15秒*/
        private val taskTimeout = 15000L

        /** タスクをキャンセルする */
        private var isCanceled = false

        /** 終了処理 */
        private fun finish() {
            // Setting the cancel flag first means that once the timeout or the result path has
            // called finish, the other path's isCanceled checks see it and skip their callbacks,
            // so only one of them reports.
            cancelTask()
            releaseHandler()
            this@GetInfo.updateTask = null
        }


        /**
         * A timeout that fires mid-request calls finish, so when the request later returns, run
         * reaches the isCanceled check and exits without a second callback.
         */
        override fun run() {
            try {
                var isSuccess = false
                var apiResult: ApiAccessUtil.WebAPIResult? = null
                try {
                    // Armed before the network call so a request slower than 15 seconds is
                    // reported as a timeout by the handler thread.
                    scheduleTimeout()

                    AdfurikunApplicationLogSender.sendApplicationLog("request_getinfo", appId )

                    isUseInfoApi = FileUtil.isUseInfoApi(appId)
                    // True once the current time is past the saved fallback time;
                    // FileUtil.saveInfoApiFallbackTime updates that time after an info failure.
                    infoApiFallback = System.currentTimeMillis() > FileUtil.getInfoApiFallbackTime(appId)

                    if (isInfoApiFallback()) {
                        // info
                        infoId = UUID.randomUUID().toString()
                        apiResult = ApiAccessUtil.newInfo(appId, mUserAgent, infoId, sessionId)
                    } else {
                        // getinfo
                        apiResult = ApiAccessUtil.getInfo(appId, mUserAgent)
                    }

                    returnCode = apiResult.returnCode
                    if (apiResult.errorMessage.isNotBlank()) {
                        errorMessage = apiResult.errorMessage
                    }

                    // 200 is processed and 400 recorded at once; any other code, including -2 and
                    // 408, triggers exactly one repeat of the same endpoint call.
                    when (returnCode) {
                        HttpStatusCode.OK.value -> {      // 200系
                            isSuccess = processResponse(apiResult)
                        }
                        HttpStatusCode.BAD_REQUEST.value -> { // 400系
                            // エラーメッセージが無い場合セットする
                            isSuccess = recordBadRequest()
                        }
                        else -> {
                            // 200・400以外の場合は1回だけ再リクエストする
                            apiResult = if (isInfoApiFallback()) {
                                ApiAccessUtil.newInfo(appId, mUserAgent, infoId, sessionId)
                            } else {
                                ApiAccessUtil.getInfo(appId, mUserAgent)
                            }

                            returnCode = apiResult.returnCode
                            if (apiResult.errorMessage.isNotBlank()) {
                                errorMessage = apiResult.errorMessage
                            }

                            // After the retry, only 200 can succeed. 400, 408 and -2 get a default
                            // message when the server gave none; any other code leaves isSuccess
                            // false with whatever message was returned.
                            if (HttpStatusCode.OK.value == returnCode) {
                                isSuccess = processResponse(apiResult)
                            } else if (HttpStatusCode.BAD_REQUEST.value == returnCode) {
                                isSuccess = recordBadRequest()
                            } else if (HttpStatusCode.SC_REQUEST_TIMEOUT.value == returnCode) {
                                // タイムアウト
                                isSuccess = recordTimeoutError()
                            } else if (-2 == returnCode) {
                                // fail
                                isSuccess = recordExceptionError()
                            }
                        }
                    }

                    val urlPath = if (apiResult.url.contains(ApiAccessUtil.infoUrl)) "info" else "getInfo"
                    AdfurikunDebugLogEventManager.addDebugLogEvent(appId,"$urlPath response code: $returnCode, message: $errorMessage")

                    LogUtil.v("adfurikun", "StatusCode:$returnCode, Message:$errorMessage")
                } catch (e: Exception) {
                    exception = e
                }

                // Every unsuccessful cycle, including one ended by an exception, sends a severe
                // error before the cancel check. returnCode is still 0 if no response arrived.
                if (!isSuccess) {
                    val urlPath = if (apiResult?.url?.contains(ApiAccessUtil.infoUrl) == true) "info" else "getInfo"
                    val logmsg = "$urlPath statusCode: $returnCode, message: $errorMessage"
                    AdfurikunEventTracker.sendSevereError(null, logmsg, null, appId)
                }

                // A cancelled task (by destroy or by the timeout) stops here: no callback, no
                // tracking of the failure, and no info-to-getinfo fallback.
                if (isCanceled) return

                val currentAdInfo = adInfo
                // processResponse has set adInfo on success, so success is reported only when the
                // shared configuration is present.
                if (isSuccess && currentAdInfo != null) {
                    if (isAdTypeMatched(currentAdInfo.bannerKind)) {
                        // 成功コールバック
                        finish()
                        val tmpListener = listener
                        if (tmpListener != null) {
                            tmpListener.updateSuccess(currentAdInfo)
                        }
                        AdfurikunEventTracker.sendGetInfoFailInfo(this@GetInfo)
                    } else {
                        // A successful fetch for the wrong ad type leaves the new data cached and
                        // tells the listener that the fetch has ended.
                        isGetInfoCanceled = true
                        finish()
                        listener?.updateFail(returnCode, errorMessage, exception)
                    }
                    return
                }

                // Reached on every uncancelled failure; finish clears updateTask so the fallback
                // call below can start a new task.
                finish()
                // A failed info call is not reported to the listener. Instead the fallback time is
                // saved and a new task starts, which reads that time to decide between info and
                // getinfo; the finally block's identity check leaves that new task's reference in
                // place.
                if (apiResult?.url?.contains(ApiAccessUtil.infoUrl) == true) {
                    // info失敗時はgetInfoで取り直す
                    isInfoApi = false
                    FileUtil.saveInfoApiFallbackTime(appId)
                    startUpdate(false)
                    return
                }

                // 失敗コールバック
                val tmpListener = listener
                if (tmpListener != null) {
                    tmpListener.updateFail(returnCode, errorMessage, exception)
                }
                // Only a getinfo failure reaches the listener and the stored failure info.
                AdfurikunEventTracker.setGetInfoFailInfo(returnCode, errorMessage, exception)
            } finally {
                // The timeout thread is released and the reference cleared (unless a fallback task
                // has taken it) even when an exception escapes, so the next startUpdate can start
                // a new task.
                releaseHandler()
                if (this@GetInfo.updateTask === this) this@GetInfo.updateTask = null
            }
        }

        /**
         * Validates the JSON, parses it, optionally clears cached data, adds info_id for info
         * responses, saves the text to the cache file, and only after a successful save applies
         * config limits and filters and updates the shared state. It returns false with a format
         * message when validation or parsing fails, and false with the server's message when the
         * save fails.
         */
        private fun processResponse(apiResult: ApiAccessUtil.WebAPIResult): Boolean {
            val urlPath = if (apiResult.url.contains(ApiAccessUtil.infoUrl)) "info" else "getInfo"
            return if (isValidFormat(apiResult.message)) {
                AdfurikunDebugLogEventManager.addDebugLogEvent(appId,"$urlPath response. ${apiResult.message}")

                val parseAdInfo = AdInfo.convertAdInfo(appId, apiResult.message, false)
                if (parseAdInfo != null) {
                    // The server can ask for existing cache data to be cleared; this happens
                    // before the new response is saved.
                    if (parseAdInfo.initializeCachedData == 1) {
                        FileUtil.clearCacheData()
                    }

                    var adInfoMessage = apiResult.message

                    if (apiResult.url.contains(ApiAccessUtil.infoUrl)) {
                        parseAdInfo.infoId = infoId

                        if (adInfoMessage.isNotBlank()) {
                            // info_id is written into the JSON so that a later getAdInfoCache read
                            // of the file keeps the ID. A JSONException here propagates to run's
                            // catch and the cycle counts as failed.
                            val baseAdInfoMessage = JSONObject(adInfoMessage)

                            adInfoMessage = baseAdInfoMessage.put("info_id", infoId).toString()
                        }
                    }

                    val now = Date().time

                    return if (saveInfoCache(adInfoMessage, now)) {
                        // 成功
                        errorMessage = if (apiResult.url.contains(ApiAccessUtil.infoUrl)) {
                            "info is saved"
                        } else {
                            "getInfo is saved"
                        }

                        // At this point adInfo still holds the previous configuration, so the
                        // interval comes from it, or from the 3600 s default if there was none.
                        // The base time matches the update time that saveInfoCache just stored.
                        parseAdInfo.setExpirationMs(now + getNextLoadIntervalMs())
                        if (parseAdInfo.loadMode == 1) {
                            FileUtil.saveAdfAutoLoadModeCache(this@GetInfo.appId)
                        } else {
                            FileUtil.removeAdfAutoLoadModeCache(this@GetInfo.appId)
                        }

                        // 取得したネットワークモニタリングのパラメータを保存する
                        AdfurikunNetworkMonitoringUtil.start(
                            AdfurikunSdk.getAppContext(),
                            parseAdInfo.appId,
                            FileUtil.getAdfTrackingId(),
                            AdfurikunSdk.getVersion(),
                            parseAdInfo.adInfoConfig.networkMonitoringEnable,
                            parseAdInfo.adInfoConfig.networkMonitoringMinimumVersion ?: "",
                            parseAdInfo.adInfoConfig.networkMonitoringSamplingRate
                        )

                        // Each of these server limits is stored only when positive; zero or a
                        // negative value leaves the previously stored setting unchanged.
                        val maxEventFileSizeKb = parseAdInfo.adInfoConfig.maxFileSize
                        if (maxEventFileSizeKb > 0) {
                            FileUtil.saveEventMaxFileSize(maxEventFileSizeKb)
                        }

                        val maxSendEventNum = parseAdInfo.adInfoConfig.maxQueuingEventCount
                        if (maxSendEventNum > 0) {
                            FileUtil.saveEventMaxQueueingSize(maxSendEventNum)
                        }

                        val resendMinInterval = parseAdInfo.adInfoConfig.resendMinInterval
                        if (resendMinInterval > 0) {
                            FileUtil.saveResendMinInterval(resendMinInterval)
                        }

                        val retryCountForRemove = parseAdInfo.adInfoConfig.retryCountForRemove
                        if (retryCountForRemove > 0) {
                            FileUtil.saveRetryCountForRemove(retryCountForRemove)
                        }

                        val remainQueuePercentage = parseAdInfo.adInfoConfig.remainQueuePercentage
                        if (remainQueuePercentage > 0) {
                            FileUtil.saveRemainQueuePercentage(remainQueuePercentage)
                        }

                        // The shared configuration is replaced with the filtered result, which
                        // other threads calling getAdInfo will read. This path does not run
                        // filterOutSevenPrefixed.
                        adInfo = filterForGoogleFamilies(parseAdInfo)
                        adInfo = applyNetworkWeights(adInfo)
                        adInfo = filterForMinors(adInfo)

                        updateForceSendEvent(adInfo)
                        // 読み込みサービスの強制停止設定
                        AdfurikunSdk.setTestModeForceStop(adInfo?.testModeForceStop ?: 0)
                        // 送信不可のeventを送信する
                        AdfurikunEventTracker.sendDiscardedEvent(this@GetInfo)
                        // 失敗フラグをチェック
                        checkSevereFlags()

                        // Runs after adInfo and the force-send flag are updated, so the debug log
                        // settings use the new configuration.
                        AdfurikunDebugLogEventManager.setDebugLogEventInfo(this@GetInfo)

                        AdfurikunEventTracker.currentEventLevel = adInfo?.eventLevel ?: 1


                        // After a getinfo success the reason is chosen in order: a
                        // previous-version flag, which is consumed here; then "fallback" when info
                        // was enabled but its fallback time had not passed; then "first_access"
                        // when info was not in use but the response enables it; otherwise "". The
                        // duration and use flag saved here decide the endpoint for the next task.
                        if (apiResult.url.contains(ApiAccessUtil.getInfoUrl)) {
                            methodGetInfo = "network_getinfo"

                            isInfoApi = false

                            useInfoApiReason = if (FileUtil.isPreviousVersionUseInfoApi(appId)) {
                                // sdk_update
                                FileUtil.removePreviousVersionUseInfoApi(appId)
                                "sdk_update"

                            } else if (isUseInfoApi && !infoApiFallback) {
                                // fallback
                                "fallback"

                            } else if (!isUseInfoApi && adInfo?.useInfoApi == 1) {
                                // first_access
                                "first_access"

                            } else {
                                ""
                            }

                            FileUtil.saveInfoApiFallbackDuration(appId, adInfo?.infoFallbackDuration)
                            FileUtil.saveUseInfoApi(appId, adInfo?.useInfoApi == 1)
                        } else {
                            // After an info success, isInfoApi stays true until a getinfo success
                            // or an info failure resets it.
                            methodGetInfo = "network_info"

                            isInfoApi = true
                        }

                        true
                    } else {
                        // 失敗
                        false
                    }
                } else {
                    // 失敗
                    errorMessage = "$urlPath failed because invalid format1"
                    false
                }
            } else {
                errorMessage = "$urlPath failed because invalid format2"
                false
            }
        }

        /**
         * The old update time and file contents are captured before writing. The time is written
         * before the file, so if the file write throws, both are restored and false is returned.
         */
        @Suppress("SameParameterValue")
        private fun saveInfoCache(strContentString: String, now: Long): Boolean {
            val fileName = FileUtil.getGetInfoFilePath(appId)
            val orgTime = FileUtil.getGetInfoUpdateTime(appId)
            val orgCache = FileUtil.loadStringFile(fileName)
            return try {
                // 更新時間
                FileUtil.saveGetInfoUpdateTime(appId, now)

                FileUtil.deleteFile(fileName)
                FileUtil.saveStringFile(fileName, strContentString)
                true
            } catch (e: Exception) {
                // 更新時間
                FileUtil.saveGetInfoUpdateTime(appId, orgTime)
                FileUtil.saveStringFile(fileName, orgCache)
                false
            }
        }

        /**
         * Keeps a server-supplied message when there is one, otherwise fills in a default naming
         * the endpoint; it always returns false so the caller can assign the result to isSuccess.
         */
        private fun recordExceptionError(): Boolean {
            if (errorMessage.isNullOrBlank()) {
                errorMessage = if (isInfoApiFallback()) {
                    "info failed because Exception Error"
                } else {
                    "getInfo failed because Exception Error"
                }
            }
            return false
        }

        /**
         * Same pattern as recordExceptionError; it is also called by the timeout runnable, where
         * returnCode may still be 0.
         */
        private fun recordTimeoutError(): Boolean {
            if (errorMessage.isNullOrBlank()) {
                errorMessage = if (isInfoApiFallback()) {
                    "info failed because HttpStatus.SC_REQUEST_TIMEOUT"
                } else {
                    "getInfo failed because HttpStatus.SC_REQUEST_TIMEOUT"
                }
            }
            return false
        }

        /**
         * Same pattern; the endpoint named in the default message follows isInfoApiFallback, not
         * the URL actually called.
         */
        private fun recordBadRequest(): Boolean {
            if (errorMessage.isNullOrBlank()) {
                errorMessage = if (isInfoApiFallback()) {
                    "info failed because HttpStatus.SC_BAD_REQUEST(sc400)"
                } else {
                    "getInfo failed because HttpStatus.SC_BAD_REQUEST(sc400)"
                }
            }
            return false
        }

        /**
         * Only sets a flag; the thread is not interrupted, so a running request still completes.
         */
        internal fun cancelTask() {
            this.isCanceled = true
        }

        /**
         * 有効なGetInfoかチェックする
         */
        fun isValidFormat(getInfoString: String): Boolean {
            // True only for non-empty JSON whose "result" is "ok". A result of "error" logs
            // values.message, where values must itself be a JSON object or a JSON text. Invalid
            // JSON is logged and reported as a severe error, and any other case returns false,
            // e.g. {"result":"error"} gives false.
            var isValid = false
            if (getInfoString.isNotEmpty()) {
                try {
                    val obj = JSONObject(getInfoString)
                    if (obj.has("result")) {
                        val resultString = obj.getString("result")
                        if ("ok" == resultString) {
                            // 有効
                            isValid = true
                        } else if ("error" == resultString) {
                            if (obj.has("values")) {
                                val valuesObj = JSONObject(obj.getString("values"))
                                if (valuesObj.has("message")) {
                                    LogUtil.severe(valuesObj.optString("message"))
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    LogUtil.e("adfurikun", "JSONException")
                    LogUtil.e("adfurikun", e)
                    val urlPath = if (isInfoApiFallback()) "info" else "getInfo"
                    AdfurikunEventTracker.sendSevereError(null,"$urlPath ${e.localizedMessage}", null,appId)
                }
            }

            return isValid
        }

        /**
         * True only when info use is enabled and the fallback time has passed, so either flag
         * being false selects getinfo.
         */
        private fun isInfoApiFallback() : Boolean {
            return isUseInfoApi && infoApiFallback
        }

        // ここからタイムアウト設定
        /**
         * タイムアウト設定
         */
        @Synchronized
        private fun scheduleTimeout() {
            // The HandlerThread and runnable are created once per task. Removing the callback
            // before posting means that calling this again restarts the 15-second delay rather
            // than queuing a second timeout.
            if (handler == null) {
                val handlerThread = HandlerThread(handlerThreadName)
                handlerThread.start()
                handler = Handler(handlerThread.looper)
            }

            if (timeoutRunnable == null) {
                // Runs on the timeout thread. Its finish call sets isCanceled, so the request
                // thread later returns silently, and this runnable alone reports the failure.
                timeoutRunnable = Runnable {
                    if (!isCanceled) {
                        finish()
                        recordTimeoutError()
                        val tmpListener = listener
                        tmpListener?.updateFail(returnCode, errorMessage, exception)

                        AdfurikunApplicationLogSender.sendApplicationLog("timeout_fired", appId )
                    }
                }
            }

            // The runnable is posted to the task's own HandlerThread, so the timeout does not
            // depend on the request thread.
            timeoutRunnable?.let {
                handler?.removeCallbacks(it)
                handler?.postDelayed(it, taskTimeout)
            }
        }

        /**
         * タイムアウトの削除
         */
        private fun releaseHandler() {
            // Called by both finish and run's finally block; once the fields are null, a second
            // call does nothing.
            timeoutRunnable?.let {
                handler?.removeCallbacks(it)
            }
            // The callback is removed and the HandlerThread quit.
            handler?.looper?.quit()
            handler = null
            timeoutRunnable = null
        }
    }
}
