/*
 * Builds JSON tracking events for the ad SDK and hands them to a GlossomAdsEventTracker for
 * delivery, with a second tracker that takes over deliveries that ran out of retries. Public send
 * methods either assemble a payload themselves or funnel into sendEventInternal. That method looks
 * the event type up in the current AdInfo's event map, gates it on validity, event level or
 * force-send, and joins createCommonInfo (ids, clocks, app, device, SDK blocks) with
 * createSendEventExtInfo (per-type ext data). Timing fields are differences between per-app-id
 * timestamps recorded by the setter methods and per-network start times stamped by
 * applyAdNetworkDetail, so those setters must run before the events that report intervals from
 * them. Several send paths record the mediator and GetInfo they were given as the latest context,
 * which sendApplicationLog, sendRetryInfo and sendDiscardedEvent rely on when called without one.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker.event

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.five_corp.ad.FiveAd
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.utils.IronSourceUtils
import com.unity3d.ads.UnityAds
import com.vungle.ads.VungleAds
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import jp.obvanex.sdk.android.v2.Version
import jp.tjkapp.adfurikunsdk.moviereward.AdInfo
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoDetail
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent.EventType
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkSetting
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunCrashReportHandler
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunEventNotification
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieOptions
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.ApiAccessUtil
import jp.tjkapp.adfurikunsdk.moviereward.AppOpenAdWorker
import jp.tjkapp.adfurikunsdk.moviereward.BannerWorker
import jp.tjkapp.adfurikunsdk.moviereward.BaseMediatorCommon
import jp.tjkapp.adfurikunsdk.moviereward.EventErrorInfo
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GetInfo
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsDevice
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.NativeAdWorker
import jp.tjkapp.adfurikunsdk.moviereward.RectangleWorker
import jp.tjkapp.adfurikunsdk.moviereward.Util
import jp.tjkapp.adfurikunsdk.moviereward.tracker.GlossomAdsEventTrackerBase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A process-wide singleton: every map, list and flag below lives as long as the process and is
 * shared by all ad instances, so per-instance data is kept apart only where a map is keyed by app
 * id.
 */
@SuppressLint("StaticFieldLeak")
object AdfurikunEventTracker {
    private val logTag = "AdfurikunEventTracker"

    /**
     * Primary sender; every event built in this object goes out through it, and its listener
     * passes events that used up their retries on to failedEventTracker.
     */
    private val eventTracker = GlossomAdsEventTracker()
    /**
     * Second-chance sender fed by onMaxRetryCount of both listeners, so an event that fails here
     * again is put back into this same queue instead of being dropped.
     */
    private val failedEventTracker = GlossomAdsFailedEventTracker()

    /**
     * Epoch milliseconds per app id, written by setInitTime. It is the base for every init_to_*
     * interval, for adf_instance_create_time (sent as whole seconds, e.g. 12345678 ms becomes
     * 12345) and for sdk_time of APP_INIT events; the key type is nullable but the setters only
     * insert non-null ids.
     */
    private val initTimes = mutableMapOf<String?, Long>()
    /**
     * Keyed by app id and user ad id joined with no separator, e.g. "A" and "B" give "AB"; written
     * by setAdnetworkAdapterCreateTime and read only when an AD_LOOKUP event is built.
     */
    private val adapterCreateTimes = mutableMapOf<String?, Long>()
    /**
     * Epoch milliseconds per app id at which the getinfo request was sent and, on the next line,
     * answered; both feed the req_getinfo_* and res_getinfo_* intervals.
     */
    private val requestGetinfoTimes = mutableMapOf<String?, Long>()
    private val responseGetinfoTimes = mutableMapOf<String?, Long>()
    /**
     * Epoch milliseconds per app id of the last load, set by setLoadTime and also overwritten when
     * an AD_LOAD event is built, so load_to_* intervals measure from whichever came last.
     */
    private val loadTimes = mutableMapOf<String?, Long>()
    /**
     * Latest lifecycle state string per app id from setLifecycleState, reported as lifecycle_state
     * in every event built by createSendEventExtInfo.
     */
    private val lifecycleStates = mutableMapOf<String?, String>()
    private val failInfos = mutableListOf<GetInfo.FailInfo>()

    /**
     * Pause and resume timestamps are process-wide rather than per app id, and
     * createSendEventExtInfo clears all three lists after copying them into an event, so each
     * pause is reported in exactly one event.
     */
    private val pauseTimes = mutableListOf<Long>()
    private val pauseToResumeTimes = mutableListOf<Long>()
    private val resumeTimes = mutableListOf<Long>()
    /**
     * Start of the most recent pause; setResumeTime does nothing until setPauseTime has set it at
     * least once.
     */
    private var pauseStartMillis: Long? = null

    /**
     * Set once sendPurposeConsentEvent has run, so consent lists are reported at most once per
     * process.
     */
    private var umpConsentSent = false

    @SuppressLint("StaticFieldLeak")
    private var activityManager: ActivityManager? = null

    private var lastSentEvent: JSONObject? = null

    var currentEventLevel = 1

    /**
     * Readable from outside but only replaced through setLatestSendEventInfo; its mGetInfo takes
     * precedence over latestGetInfo wherever both are consulted.
     */
    var latestMediator: BaseMediatorCommon? = null
        private set
    /**
     * Fallback GetInfo for calls that arrive without one, used only when latestMediator is null or
     * has no mGetInfo.
     */
    private var latestGetInfo: GetInfo? = null

    /**
     * Listener for the primary tracker; apart from logging, its one job is moving an event that
     * hit the retry limit into the failed-event queue together with its body and compression
     * setting.
     */
    private val mTrackerListener: GlossomAdsEventTrackerBase.GlossomAdsEventListener
            = object : GlossomAdsEventTrackerBase.GlossomAdsEventListener {
        override fun onStartEvent(url: String?, uniqueId: String?) {
            LogUtil.i("adfurikun", "$logTag.mTracker: onStartEvent url= $url")
        }

        override fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?) {
            LogUtil.i("adfurikun", "$logTag.mTracker: onFinishEvent url= $url, isSuccess= $isSuccess")
        }

        override fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, body: String?, bodyCompression: Int) {
            failedEventTracker.enqueue(url, uniqueId, retryCount, body, bodyCompression)
        }

        override fun onRetryEvent(url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean, uniqueId: String?) {
            LogUtil.i("adfurikun", "$logTag.mTracker: onRetryEvent url= $url, retryCount= $retryCount")
        }
    }

    /**
     * Listener for the failed-event tracker; it mirrors the primary one except that its logs carry
     * a different prefix, and a repeat failure lands back in the same queue.
     */
    private val mFailedTrackerListener: GlossomAdsEventTrackerBase.GlossomAdsEventListener
            = object : GlossomAdsEventTrackerBase.GlossomAdsEventListener {
        override fun onStartEvent(url: String?, uniqueId: String?) {
            LogUtil.i("adfurikun", "$logTag.mFailedTracker: onStartEvent url= $url")
        }

        override fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?) {
            LogUtil.i("adfurikun", "$logTag.mFailedTracker: onFinishEvent url= $url, isSuccess= $isSuccess")
        }

        override fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, body: String?, bodyCompression: Int) {
            failedEventTracker.enqueue(url, uniqueId, retryCount, body, bodyCompression)
        }

        override fun onRetryEvent(url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean, uniqueId: String?) {
            LogUtil.i("adfurikun", "$logTag.mFailedTracker: onRetryEvent url= $url, retryCount= $retryCount")
        }
    }

    /**
     * Attaches both listeners when the object is first touched, which happens before any send
     * method can run, so no event is sent without a listener.
     */
    init {
        eventTracker.setGlossomAdsEventListener(mTrackerListener)
        failedEventTracker.setGlossomAdsEventListener(mFailedTrackerListener)
    }

    /**
     * Records the given context first so the overload below, which reads only the latest context,
     * builds the event from this mediator or GetInfo.
     */
    fun sendApplicationLog(mediator: BaseMediatorCommon?, getInfo: GetInfo?, log: JSONArray, appId: String? = null, sdkTimeMs: Long? = null): Boolean {
        setLatestSendEventInfo(mediator, getInfo)
        return sendApplicationLog(log, appId, sdkTimeMs)
    }

    /**
     * Passes null as the GetInfo, which clears latestGetInfo while keeping the mediator; if the
     * mediator or its mGetInfo is null, the call below returns without sending.
     */
    fun sendInfo(mediator: BaseMediatorCommon?, infoType: String, infoArray: JSONArray, adNetworkKey: String? = null) {
        setLatestSendEventInfo(mediator, null)

        sendInfo(mediator?.mGetInfo, infoType, infoArray, adNetworkKey)
    }

    /**
     * Builds the "app" block of every event; id, banner_type, tracking_id, alternate_id and engine
     * appear only when their inputs are present, while enable_network_monitoring is always
     * written.
     */
    private fun createAppInfo(appId: String?, alternateId: String?, adType: Int?, trackingIdInfoMap: Map<String, String>?, enableNetworkMonitoring: Int): JSONObject {
        val info = JSONObject().apply {
            appId?.let { put("id", it) }

            AdfurikunSdk.getAppInfo()?.let { appInfo ->
                put("bundle", appInfo.getPackageName())
                put("name", appInfo.getAppName())
                put("ver", appInfo.getAppVersionName())
            }

            adType?.let { put("banner_type", it) }

            // Each tracking-id map entry becomes a {key, value} object, so a map with two entries
            // yields an array of two objects; an empty or null map omits the field.
            if (trackingIdInfoMap?.isNotEmpty() == true) {
                put("tracking_id", JSONArray().apply {
                    trackingIdInfoMap.forEach { (key, value) ->
                        put(JSONObject().apply {
                            put("key", key)
                            put("value", value)
                        })
                    }
                })
            }

            // Blank or null alternate ids are left out rather than sent as empty strings.
            if (alternateId.isNullOrBlank().not()) {
                put("alternate_id", alternateId)
            }

            put("enable_network_monitoring", enableNetworkMonitoring)

            // The engine block is added only for a non-blank engine type; its version is written
            // as returned, and a null there drops the key under org.json rules.
            if (AdfurikunSdk.getPlatformEngineType()?.isNotBlank() == true) {
                put("engine", JSONObject().apply {
                    put("type", AdfurikunSdk.getPlatformEngineType())
                    put("version", AdfurikunSdk.getPlatformEngineVersion())
                })
            }
        }

        return info
    }

    /**
     * Sends an application_log INFO event using the latest mediator's GetInfo, or latestGetInfo if
     * no mediator is recorded. It returns true only when the INFO event exists, is valid or
     * forced, and the common info could be built; unlike sendInfo there is no event-level check.
     * The appId argument is used only for the discarded-log record below, not for the sent event.
     */
    fun sendApplicationLog(log: JSONArray, appId: String? = null, sdkTimeMs: Long? = null): Boolean {
        var ret = false

        val getInfo = latestMediator?.mGetInfo ?: latestGetInfo
        val adInfo = getInfo?.adInfo
        if (getInfo != null && adInfo != null) {
            try {
                adInfo.adInfoEventMap[EventType.INFO.key]?.let { event ->
                    if (event.isValid == 1 || getInfo.isForceSendEvent) {
                        val eventExt = JSONObject().apply {
                            put("information_type", "application_log")
                            put("information", log)
                        }
                        val bannerType = adInfo.bannerKind
                        val commonInfo =
                            createCommonInfo(getInfo.appId, adInfo.alternate, getInfo.sessionId,
                                             null, null, adInfo.serverTime, bannerType, event.type,
                                             getInfo.mUserAgent, getInfo.trackingIdInfo, sdkTimeMs, getInfo.enableNetworkMonitoring)
                        // Instance creation time is added after the ext object exists but before
                        // createEventInfo embeds it, so it ends up inside the event's ext.
                        initTimes[getInfo.appId]?.let { eventExt.put("adf_instance_create_time", it / 1000) }

                        createEventInfo(commonInfo, event.type, eventExt, getInfo)

                        ret = (commonInfo != null)
                        commonInfo?.let { info ->
                            val url = event.url
                            eventTracker.sendEvent(url, info, getInfo.appId, adInfo.eventBodyCompression)

                            AdfurikunEventNotification.notify(getInfo.appId, event.type, info.toString())
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception while building or sending is logged without detail and leaves the
                // result false.
                LogUtil.e("adfurikun", "")
            }
        }

        // When no AdInfo is known at all, the log is stored with the given app id (empty string if
        // null) and the current time as a discarded event for eventTracker.sendDiscardedEvent to
        // deliver later. A known AdInfo whose INFO event is missing or invalid does not store
        // anything.
        try {
            val latestAdInfo = latestMediator?.mGetInfo?.adInfo ?: latestGetInfo?.adInfo
            if (latestAdInfo == null) {
                val discardedInfo = JSONObject().apply {
                    put("id", appId ?: "")
                    put("sdk_time_ms", System.currentTimeMillis())
                    put("application_log", log)
                }
                eventTracker.addDiscardedEvent(discardedInfo.toString())
            }
        } catch (e: Exception) {}

        return ret
    }

    /**
     * Sends an INFO event of the given type built from this GetInfo only, without touching the
     * latest context; a null GetInfo, missing AdInfo or missing INFO event ends the call silently.
     */
    fun sendInfo(getInfo: GetInfo?, infoType: String, infoArray: JSONArray, adNetworkKey: String? = null) {
        val info = getInfo ?: return
        val adInfo = info.adInfo ?: return

        try {
            val event = adInfo.adInfoEventMap[EventType.INFO.key] ?: return

            // The event level check uses the information type, so an INFO event that is valid can
            // still be filtered per type unless the GetInfo forces sending.
            if ((event.isValid == 1 && Util.isSendEventLevel(infoType, adInfo.eventLevel))
                || info.isForceSendEvent) {
                val eventExt = JSONObject().apply {
                    adNetworkKey?.let {
                        if (it.isNotBlank()) put("adnetwork_key", it)
                    }
                    put("information_type", infoType)
                    // Memory readings are appended to the caller's array before the length check,
                    // so "information" is omitted only when the array was empty and no
                    // ActivityManager could be obtained.
                    addMemoryInfo(infoArray)
                    if (infoArray.length() > 0) {
                        put("information", infoArray)
                    }
                }
                val bannerType = adInfo.bannerKind
                val commonInfo =
                    createCommonInfo(info.appId, adInfo.alternate, info.sessionId,
                                     null, null, adInfo.serverTime, bannerType, event.type,
                                     info.mUserAgent, info.trackingIdInfo, null, info.enableNetworkMonitoring)
                initTimes[info.appId]?.let { eventExt.put("adf_instance_create_time", it / 1000) }

                createEventInfo(commonInfo, event.type, eventExt, info)

                commonInfo?.let { cInfo ->
                    lastSentEvent = cInfo
                    val url = event.url
                    eventTracker.sendEvent(url, cInfo, info.appId, adInfo.eventBodyCompression)

                    AdfurikunEventNotification.notify(info.appId, event.type, cInfo.toString())
                }
            }
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "")
        }
    }

    /**
     * Adds the worker's network SDK version; singleOrNull yields null when no worker or more than
     * one worker has this key, and then nothing is added.
     */
    private fun addWorkerSdkVersion(ext: JSONObject, adNetworkKey: String?, mediator: BaseMediatorCommon) {
        val workerList = mediator.mWorkerList ?: return
        workerList.singleOrNull { it.getAdNetworkKey() == adNetworkKey }?.let { worker ->
            ext.put("sdk_version", worker.getAdNetworkVersion())
        }
    }

    /**
     * Returns two arrays of network keys: index 0 holds workers that have no playable entry with
     * the same key, index 1 holds the key of every playable entry in list order. For workers A, B,
     * C with only B playable, the result is [A, C] and [B].
     */
    private fun createQueueInfos(mediator: BaseMediatorCommon): Array<JSONArray?> {
        val workerList = mediator.mWorkerList
        val playableList = mediator.mPlayableList
        val array: Array<JSONArray?> = Array(2) { null }

        try {
            val prepareQueue = JSONArray()
            val readyQueue = JSONArray()

            workerList?.forEach { worker ->
                val key = worker.getAdNetworkKey()

                // A null playable list counts as nothing ready, so every worker key goes to the
                // prepare queue.
                val isReady = playableList?.any { it.getAdNetworkKey() == key } ?: false
                if (isReady.not()) {
                    prepareQueue.put(key)
                }
            }

            playableList?.forEach { playable ->
                readyQueue.put(playable.getAdNetworkKey())
            }

            array[0] = prepareQueue
            array[1] = readyQueue
        }
        catch (e: Exception) {}

        // If building the arrays throws, both slots stay null and the caller's put of a null value
        // leaves the queue keys out of the event.
        return array
    }

    /**
     * Sends a SEVERE event. With a known AdInfo it goes through sendEventInternal like other
     * events; without one it uses the per-app severe settings that FileUtil keeps for the app id,
     * so a severe error can still be reported before any getinfo response.
     */
    fun sendSevereError(mediator: BaseMediatorCommon? = null, message: String? = null, getInfo: GetInfo? = null, appId: String? = null, adnwKey: String? = null, infoArray: JSONArray? = null) {
        val eventType = EventType.SEVERE

        // FileUtil lookups need a key even when no app id was given, while createCommonInfo below
        // still receives the original, possibly null, appId.
        val id = appId ?: "null_app_id"
        val eventErrorInfo = EventErrorInfo(errorMessage = message)

        val adInfo = mediator?.mGetInfo?.adInfo ?: getInfo?.adInfo
        if (adInfo == null) {
            // Only an explicit false stops the event; a null answer from FileUtil is treated as
            // valid.
            if (FileUtil.isSevereEventValid(id) == false) {
                return
            }

            val eventUrl = FileUtil.getSevereEventUrl(id)
            // A blank stored URL falls back to the URL from ApiAccessUtil, and if that is blank
            // too nothing is sent.
            val url = if (eventUrl.isNullOrBlank()) ApiAccessUtil.getSevereEventUrl() else eventUrl

            if (!url.isNullOrBlank()) {
                // Common info is built with only the app id and event type, so it has no session,
                // load, lookup or server time.
                val commonInfo = createCommonInfo(appId, null, null, null, null, null, null, eventType.key)
                val eventExt = JSONObject().apply {
                    adnwKey?.let { put("adnetwork_key", it) }
                    val info = infoArray ?: JSONArray()
                    addMemoryInfo(info)
                    put("information", info)
                    put("error_code", eventErrorInfo.errorCode)
                    put("error_message", eventErrorInfo.convertErrorMessage())
                    initTimes[id]?.let { put("adf_instance_create_time", it / 1000) }
                }
                createEventInfo(commonInfo, eventType.key, eventExt)

                commonInfo?.let { cInfo ->
                    lastSentEvent = cInfo
                    eventTracker.sendEvent(url, cInfo, id)

                    AdfurikunEventNotification.notify(id, eventType.key, cInfo.toString())
                }
            }
        } else {
            // The SEVERE branch of createSendEventExtInfo writes error_code and error_message but
            // not error_type, and the adnwKey and infoArray arguments are not passed on in this
            // path.
            sendEventInternal(mediator, getInfo, null, null, 0, 0L, 0L, eventErrorInfo, null, eventType)
        }
    }

    /**
     * Builds the "sdk" block; the plugin object appears only when a non-blank platform type is
     * set.
     */
    private fun createSdkInfo(): JSONObject = JSONObject().apply {
        put("ver", AdfurikunSdk.getVersion())

        val platformType = AdfurikunSdk.getPlatformType()
        if (platformType?.isNotBlank() == true) {
            put("plugin", JSONObject().apply {
                put("type", platformType)
                put("version", AdfurikunSdk.getPlatformVersion())
            })
        }
    }

    /**
     * Appends low_memory, total_memory and avail_memory as string {key, value} entries, e.g. a
     * total of 4294967296 bytes is written as "4294967296". When no application context exists
     * yet, nothing is added and the lookup is retried on the next call; any exception is swallowed
     * so memory data never blocks an event.
     */
    private fun addMemoryInfo(infoArray: JSONArray) {
        try {
            if (activityManager == null) {
                AdfurikunSdk.getAppContext()?.let { context ->
                    activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                }
            }

            activityManager?.let { am ->
                val memoryInfo = ActivityManager.MemoryInfo()
                am.getMemoryInfo(memoryInfo)

                infoArray.apply {
                    put(JSONObject().apply {
                        put("key", "low_memory")
                        put("value", memoryInfo.lowMemory.toString())
                    })
                    put(JSONObject().apply {
                        put("key", "total_memory")
                        put("value", memoryInfo.totalMem.toString())
                    })
                    put(JSONObject().apply {
                        put("key", "avail_memory")
                        put("value", memoryInfo.availMem.toString())
                    })
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * Writes time_info (a key-to-seconds object) and time_information (the same pairs as a {key,
     * value} array) for one network's detail. Each interval is the event time from
     * getEventTimeMillis minus a stored start, divided by 1000.0, so 4500 ms becomes 4.5.
     */
    private fun addEventTimeInfo(ext: JSONObject, adInfo: AdInfo, adNetworkKey: String?, eventType: EventType, errorInfo: EventErrorInfo? = null) {
        // Rewarded, click and load-fail events carry no interval block here; load failures get
        // theirs from addLoadFailTimeInfo instead.
        if (eventType == EventType.REWARDED || eventType == EventType.AD_CLICK || eventType == EventType.AD_LOAD_FAIL) return

        // singleOrNull returns null when no detail or more than one detail has this network key,
        // and then no time fields are written at all.
        val adInfoDetail = adInfo.adInfoDetailArray?.singleOrNull { it.adNetworkKey == adNetworkKey } ?: return
        val timeInfo = JSONObject()
        val timeInformation = JSONArray()

        // For ERROR events only an "expired" error type produces an interval, measured from ready
        // time; every other error type gets empty time_info and time_information.
        if (eventType == EventType.ERROR) {
            if (errorInfo?.errorType == "expired") {
                (getEventTimeMillis(eventType, adInfoDetail) - adInfoDetail.startReadyTime).let {
                    timeInfo.put("ready_to_expirederror", it / 1000.0)
                    addTimeInfoEntry(timeInformation, "ready_to_expirederror", it / 1000.0)
                }
            }
        } else {
            // Each init_to_* key is chosen by event type, with every type not listed, in practice
            // VIDEO_CLOSE, falling to the close key. E.g. init at 1,000,000 ms and ready stamped
            // at 1,004,500 ms gives init_to_ready = 4.5.
            initTimes[adInfoDetail.appId]?.let {
                val key = when (eventType) {
                    EventType.AD_LOOKUP -> "init_to_lookup"
                    EventType.AD_READY -> "init_to_ready"
                    EventType.VIDEO_IMPRESSION -> "init_to_impression"
                    EventType.VIDEO_FINISH -> "init_to_finish"
                    else -> "init_to_close"
                }
                (getEventTimeMillis(eventType, adInfoDetail) - it).let { diff ->
                    timeInfo.put(key, diff / 1000.0)
                    addTimeInfoEntry(timeInformation, key, diff / 1000.0)
                }
            }
            requestGetinfoTimes[adInfoDetail.appId]?.let {
                val key = when (eventType) {
                    EventType.AD_LOOKUP -> "req_getinfo_to_lookup"
                    EventType.AD_READY -> "req_getinfo_to_ready"
                    EventType.VIDEO_IMPRESSION -> "req_getinfo_to_impression"
                    EventType.VIDEO_FINISH -> "req_getinfo_to_finish"
                    else -> "req_getinfo_to_close"
                }
                (getEventTimeMillis(eventType, adInfoDetail) - it).let { diff ->
                    timeInfo.put(key, diff / 1000.0)
                    addTimeInfoEntry(timeInformation, key, diff / 1000.0)
                }
            }
            responseGetinfoTimes[adInfoDetail.appId]?.let {
                val key = when (eventType) {
                    EventType.AD_LOOKUP -> "res_getinfo_to_lookup"
                    EventType.AD_READY -> "res_getinfo_to_ready"
                    EventType.VIDEO_IMPRESSION -> "res_getinfo_to_impression"
                    EventType.VIDEO_FINISH -> "res_getinfo_to_finish"
                    else -> "res_getinfo_to_close"
                }
                (getEventTimeMillis(eventType, adInfoDetail) - it).let { diff ->
                    timeInfo.put(key, diff / 1000.0)
                    addTimeInfoEntry(timeInformation, key, diff / 1000.0)
                }
            }

            // Intervals from lookup are reported only for ready, impression, finish and close; a
            // lookup event has no earlier lookup to measure from.
            if (eventType == EventType.AD_READY || eventType == EventType.VIDEO_IMPRESSION
                || eventType == EventType.VIDEO_FINISH || eventType == EventType.VIDEO_CLOSE) {
                val key = when (eventType) {
                    EventType.AD_READY -> "lookup_to_ready"
                    EventType.VIDEO_IMPRESSION -> "lookup_to_impression"
                    EventType.VIDEO_FINISH -> "lookup_to_finish"
                    else -> "lookup_to_close"
                }
                // VIDEO_CLOSE measures from impressionAfterLookupTime, the lookup start that
                // getEventTimeMillis copied when the impression event was built, so a later lookup
                // of the same network does not shift the close interval.
                val startTime = if (eventType == EventType.VIDEO_CLOSE) {
                    adInfoDetail.impressionAfterLookupTime
                } else {
                    adInfoDetail.startLookupTime
                }
                (getEventTimeMillis(eventType, adInfoDetail) - startTime).let {
                    timeInfo.put(key, it / 1000.0)
                    addTimeInfoEntry(timeInformation, key, it / 1000.0)
                }
            }
            loadTimes[adInfoDetail.appId]?.let {
                val key = when (eventType) {
                    EventType.AD_LOOKUP -> "load_to_lookup"
                    EventType.AD_READY -> "load_to_ready"
                    EventType.VIDEO_IMPRESSION -> "load_to_impression"
                    EventType.VIDEO_FINISH -> "load_to_finish"
                    else -> "load_to_close"
                }
                (getEventTimeMillis(eventType, adInfoDetail) - it).let { diff ->
                    timeInfo.put(key, diff / 1000.0)
                    addTimeInfoEntry(timeInformation, key, diff / 1000.0)
                }
            }
            // Render-to-impression is skipped for banner kinds 12 and 14 and reported only on
            // VIDEO_IMPRESSION.
            if (adInfo.bannerKind != 12
                && adInfo.bannerKind != 14
                && eventType == EventType.VIDEO_IMPRESSION) {
                (getEventTimeMillis(eventType, adInfoDetail) - adInfoDetail.startRenderTime).let {
                    timeInfo.put("render_to_impression", it / 1000.0)
                    addTimeInfoEntry(timeInformation, "render_to_impression", it / 1000.0)
                }
            }

            // Ready-based intervals start at startReadyTime, which applyAdNetworkDetail stamps
            // when the AD_READY event is built.
            if (eventType == EventType.VIDEO_IMPRESSION || eventType == EventType.VIDEO_FINISH || eventType == EventType.VIDEO_CLOSE) {
                val key = when (eventType) {
                    EventType.VIDEO_IMPRESSION -> "ready_to_impression"
                    EventType.VIDEO_FINISH -> "ready_to_finish"
                    else -> "ready_to_close"
                }
                (getEventTimeMillis(eventType, adInfoDetail) - adInfoDetail.startReadyTime).let {
                    timeInfo.put(key, it / 1000.0)
                    addTimeInfoEntry(timeInformation, key, it / 1000.0)
                }
            }
            // Impression-based intervals start at startImpressionTime, stamped when the impression
            // event is built.
            if (eventType == EventType.VIDEO_FINISH || eventType == EventType.VIDEO_CLOSE) {
                val key = when (eventType) {
                    EventType.VIDEO_FINISH -> "impression_to_finish"
                    else -> "impression_to_close"
                }
                (getEventTimeMillis(eventType, adInfoDetail) - adInfoDetail.startImpressionTime).let {
                    timeInfo.put(key, it / 1000.0)
                    addTimeInfoEntry(timeInformation, key, it / 1000.0)
                }
            }
            // Close is measured from the finish stamp; for VIDEO_CLOSE the event time itself is
            // the current time because getEventTimeMillis has no stored stamp for close.
            if (eventType == EventType.VIDEO_CLOSE) {
                (getEventTimeMillis(eventType, adInfoDetail) - adInfoDetail.startFinishTime).let {
                    timeInfo.put("finish_to_close", it / 1000.0)
                    addTimeInfoEntry(timeInformation, "finish_to_close", it / 1000.0)
                }
            }
        }

        // Both fields are written once a single detail matched, even when every block above was
        // skipped and they are empty.
        ext.put("time_info", timeInfo)
        ext.put("time_information", timeInformation)
    }

    /**
     * Returns the stored moment of the given event for this network, or per-app time for APP_INIT
     * and AD_LOAD, falling back to the current time. Types without a stored stamp, such as
     * VIDEO_CLOSE, ERROR and AD_LOAD_FAIL, always yield the current time.
     */
    private fun getEventTimeMillis(eventType: EventType, adInfoDetail: AdInfoDetail): Long {
        val time: Long = when (eventType) {
            EventType.APP_INIT -> {
                responseGetinfoTimes[adInfoDetail.appId] ?: 0
            }
            EventType.AD_LOAD -> {
                loadTimes[adInfoDetail.appId] ?: 0
            }
            EventType.AD_LOOKUP -> {
                adInfoDetail.startLookupTime
            }
            EventType.AD_READY -> {
                adInfoDetail.startReadyTime
            }
            EventType.VIDEO_IMPRESSION -> {
                // Side effect: building any impression interval copies the current lookup start
                // into impressionAfterLookupTime, which the VIDEO_CLOSE lookup_to_close interval
                // later reads.
                adInfoDetail.impressionAfterLookupTime = adInfoDetail.startLookupTime
                adInfoDetail.startImpressionTime
            }
            EventType.VIDEO_FINISH -> {
                adInfoDetail.startFinishTime
            }
            EventType.RENDER -> {
                adInfoDetail.startRenderTime
            }
            else -> {
                System.currentTimeMillis()
            }
        }

        // A stamp of 0 means it was never set and is replaced by now, so e.g. a READY event for a
        // network whose ready time is still 0 reports intervals ending at the moment of sending.
        return time.let {
            if (it == 0L) System.currentTimeMillis() else it
        }
    }

    /**
     * Builds the RENDER interval block; it relies on applyAdNetworkDetail having just stamped
     * startRenderTime, which getEventTimeMillis returns for RENDER. As in addEventTimeInfo, more
     * than one matching detail means no block.
     */
    private fun addRenderTimeInfo(ext: JSONObject, adInfo: AdInfo, adNetworkKey: String?, eventType: EventType) {
        val adInfoDetail = adInfo.adInfoDetailArray.singleOrNull { it.adNetworkKey == adNetworkKey } ?: return
        val timeInfo = JSONObject()
        val timeInformation = JSONArray()

        initTimes[adInfoDetail.appId]?.let {
            (getEventTimeMillis(eventType, adInfoDetail) - it).let { diff ->
                timeInfo.put("init_to_render", diff / 1000.0)
                addTimeInfoEntry(timeInformation, "init_to_render", diff / 1000.0)
            }
        }
        requestGetinfoTimes[adInfoDetail.appId]?.let {
            (getEventTimeMillis(eventType, adInfoDetail) - it).let { diff ->
                timeInfo.put("req_getinfo_to_render", diff / 1000.0)
                addTimeInfoEntry(timeInformation, "req_getinfo_to_render", diff / 1000.0)
            }
        }
        responseGetinfoTimes[adInfoDetail.appId]?.let {
            (getEventTimeMillis(eventType, adInfoDetail) - it).let { diff ->
                timeInfo.put("res_getinfo_to_render", diff / 1000.0)
                addTimeInfoEntry(timeInformation, "res_getinfo_to_render", diff / 1000.0)
            }
        }
        loadTimes[adInfoDetail.appId]?.let {
            (getEventTimeMillis(eventType, adInfoDetail) - it).let { diff ->
                timeInfo.put("load_to_render", diff / 1000.0)
                addTimeInfoEntry(timeInformation, "load_to_render", diff / 1000.0)
            }
        }

        (getEventTimeMillis(eventType, adInfoDetail) - adInfoDetail.startLookupTime).let {
            // Lookup and ready intervals are always written, using whatever start times the detail
            // holds at this point.
            timeInfo.put("lookup_to_render", it / 1000.0)
            addTimeInfoEntry(timeInformation, "lookup_to_render", it / 1000.0)
        }
        (getEventTimeMillis(eventType, adInfoDetail) - adInfoDetail.startReadyTime).let {
            timeInfo.put("ready_to_render", it / 1000.0)
            addTimeInfoEntry(timeInformation, "ready_to_render", it / 1000.0)
        }

        ext.put("time_info", timeInfo)
        ext.put("time_information", timeInformation)
    }

    /**
     * Adds one {key, value} pair to the array form of the time data; callers put the same key and
     * value into the time_info object beside it.
     */
    private fun addTimeInfoEntry(array: JSONArray, key: String, value: Double) {
        array.put(JSONObject().apply {
            put("key", key)
            put("value", value)
        })
    }

    /**
     * Lists every network key of the weighted details, sorted as strings, so "10" comes before
     * "9"; the order is the same however the server ordered them.
     */
    private fun createAppInitAdNetWorkKeys(adInfo: AdInfo): JSONArray {
        val array = JSONArray()
        val sortedList = adInfo.adInfoDetailArray.sortedBy { it.adNetworkKey }
        for (data in sortedList) {
            array.put(data.adNetworkKey)
        }
        return array
    }

    /**
     * Puts adnetwork_key and the matching detail's user_ad_id into ext, and stamps the start time
     * for lookup, ready, impression, finish or render on that detail. This must run before
     * addEventTimeInfo or addRenderTimeInfo for the same event, because they read these stamps;
     * the first detail with the key is used here, unlike the singleOrNull lookups elsewhere.
     */
    private fun applyAdNetworkDetail(ext: JSONObject, adInfo: AdInfo, adNetworkKey: String?, eventType: EventType) {
        adNetworkKey?.let { key ->
            if (!GlossomAdsUtils.isEmptyCollection(adInfo.adInfoDetailArray)) {
                adInfo.adInfoDetailArray.firstOrNull { key == it.adNetworkKey }?.let {
                    ext.put("user_ad_id", it.userAdId)

                    when (eventType) {
                        EventType.AD_LOOKUP -> {
                            it.startLookupTime = System.currentTimeMillis()

                            // Adapter creation time is reported in whole seconds and only on
                            // lookup events.
                            adapterCreateTimes[it.appId + it.userAdId]?.let { createTime ->
                                ext.put("adapter_create_time", createTime / 1000)
                            }
                        }
                        EventType.AD_READY -> {
                            it.startReadyTime = System.currentTimeMillis()
                        }
                        EventType.VIDEO_IMPRESSION -> {
                            it.startImpressionTime = System.currentTimeMillis()
                        }
                        EventType.VIDEO_FINISH -> {
                            it.startFinishTime = System.currentTimeMillis()
                        }
                        EventType.RENDER -> {
                            it.startRenderTime = System.currentTimeMillis()
                        }
                        else -> {}
                    }
                }
            }

            // The key is written whenever it is non-null, even if no detail matched or the detail
            // array is empty.
            ext.put("adnetwork_key", key)
        }
    }

    /**
     * Clears the pending data of both trackers; the timestamps and fail infos held in this object
     * are not touched.
     */
    fun clearEventData() {
        eventTracker.clearEventData()
        failedEventTracker.clearEventData()
    }

    /**
     * Builds the top-level event object shared by all types, with a random id per call. It returns
     * null if org.json throws, and every caller then skips sending. The clock fields hold both
     * whole seconds and milliseconds of the same instant.
     */
    fun createCommonInfo(appId: String?, alternateId: String?, sessionId: String?, loadId: String?, lookupId: String?, serverTime: Long?,
                         bannerType: Int?, eventType: String = "", userAgent: String? = null, trackingIdInfoMap: Map<String, String>? = null, sdkTime: Long? = null, enableNetworkMonitoring: Int = 0): JSONObject? {
        try {
            val jsonObject = JSONObject()
            jsonObject.put("id", UUID.randomUUID().toString())

            sessionId?.let { jsonObject.put("session_id", it) }

            // load_id is included only for load, lookup, ready, load-fail, error, render,
            // impression, finish and close events, and only when a load id exists.
            if ((eventType == EventType.AD_LOAD.key ||
                        eventType == EventType.AD_LOOKUP.key ||
                        eventType == EventType.AD_READY.key ||
                        eventType == EventType.AD_LOAD_FAIL.key ||
                        eventType == EventType.ERROR.key ||
                        eventType == EventType.RENDER.key ||
                        eventType == EventType.VIDEO_IMPRESSION.key ||
                        eventType == EventType.VIDEO_FINISH.key ||
                        eventType == EventType.VIDEO_CLOSE.key) && loadId != null) {
                jsonObject.put("load_id", loadId)
            }

            // Blank lookup ids are left out.
            lookupId?.let { if (it.isNotBlank()) jsonObject.put("lookup_id", it) }

            // APP_INIT reports the instance creation time as its sdk_time, so an init event sent
            // later still carries the moment of init; with no recorded init time, both clock
            // fields are absent.
            if (eventType == EventType.APP_INIT.key) {
                initTimes[appId]?.let {
                    jsonObject.put("sdk_time", it / 1000)
                    jsonObject.put("sdk_time_ms", it)
                }
            } else {
                // A positive sdkTime from the caller wins, e.g. 12,345 ms gives sdk_time 12 and
                // sdk_time_ms 12345; zero, negative or null uses the current time.
                if (sdkTime != null && sdkTime > 0) {
                    jsonObject.put("sdk_time", sdkTime / 1000)
                    jsonObject.put("sdk_time_ms", sdkTime)
                } else {
                    (System.currentTimeMillis()).let {
                        jsonObject.put("sdk_time", it / 1000)
                        jsonObject.put("sdk_time_ms", it)
                    }
                }
            }

            serverTime?.let { jsonObject.put("server_time", it) }
            jsonObject.put("app", createAppInfo(appId, alternateId, bannerType, trackingIdInfoMap, enableNetworkMonitoring))
            jsonObject.put("device", createDeviceInfo(userAgent))
            jsonObject.put("sdk", createSdkInfo())

            return jsonObject
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Returns a {key, value} array with one creative_id entry, or an empty array when the id is
     * blank or null; callers pass it to sendEventInternal, which appends more entries to this same
     * array.
     */
    fun createCretiveIdInfo(creativeId: String?): JSONArray {
        val creativeIdInfo = JSONArray()
        if (creativeId.isNullOrBlank().not()) {
            creativeIdInfo.put(JSONObject().apply {
                put("key", "creative_id")
                put("value", creativeId)
            })
        }
        return creativeIdInfo
    }

    @Throws(JSONException::class)
    fun createEventInfo(commonInfo: JSONObject?, eventType: String, ext: JSONObject, getInfo: GetInfo? = null) {
        val event = JSONObject()
        event.put("type", eventType)
        getInfo?.let {
            ext.put("method_getinfo", it.methodGetInfo)
        }
        if (ext.length() > 0) {
            event.put("ext", ext)
        }
        commonInfo?.put("event", event)
    }

    /**
     * Builds the "device" block; it stays an empty object when the SDK has no device info yet, and
     * width and height fall back to 0 when the screen size is unknown.
     */
    private fun createDeviceInfo(userAgent: String?): JSONObject {
        val device = JSONObject()

        AdfurikunSdk.getDeviceInfo()?.let { deviceInfo ->
            device.apply {
                put("devicetype", deviceInfo.getDeviceType())
                put("w", deviceInfo.getScreenSize()?.widthPixels ?: 0)
                put("h", deviceInfo.getScreenSize()?.heightPixels ?: 0)
                put("ifa", AdfurikunSdk.getAdvertisingIdByLimitAdTracking())
                put("osv", GlossomAdsDevice.getOsVersion())
                put("connectiontype", deviceInfo.getConnectionType())
                put("os", GlossomAdsDevice.getOsName())
                put("geo", JSONObject().apply {
                    put("country", deviceInfo.getCountry())
                })
                put("language", deviceInfo.getLanguage())
                put("make", GlossomAdsDevice.getMakerName())
                put("ua", userAgent)
                // dnt is 1 exactly when limit ad tracking is on; the ifa above comes from the
                // accessor that takes that setting into account.
                put("dnt", if (AdfurikunSdk.getLimitAdTracking()) 1 else 0)
                put("model", GlossomAdsDevice.getModelName())
                put("carrier", deviceInfo.getCarrier())
                put("adf_tracking_id", FileUtil.getAdfTrackingId())
                put("disk_space", deviceInfo.getDiskspace())
            }
        }

        return device
    }

    //////////////////////////////////////////////////////////////////////////////////
    // events
    //////////////////////////////////////////////////////////////////////////////////
    fun sendAdClick(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, customParams: MutableMap<String, String>?, getInfo: GetInfo? = null) {
        // The small wrappers that follow pass fixed argument patterns to sendEventInternal; retry
        // count, try time and nofill start are zero unless the event type uses them.
        sendEventInternal(mediator, getInfo, adNetworkKey, null, 0, 0L, 0L, null, customParams, EventType.AD_CLICK)
    }

    fun sendAdFill(mediator: BaseMediatorCommon? = null, getInfo: GetInfo? = null) {
        sendEventInternal(mediator, getInfo, null, null, 0, 0L, 0L, null, null, EventType.AD_FILL)
    }

    fun sendAdLoad(mediator: BaseMediatorCommon? = null, getInfo: GetInfo? = null) {
        sendEventInternal(mediator, getInfo, null, null, 0, 0L, 0L, null, null, EventType.AD_LOAD)
    }

    fun sendAdLookup(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, getInfo: GetInfo? = null, lookupId: String? = null) {
        sendEventInternal(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, null, EventType.AD_LOOKUP)
    }

    fun sendAdNoFill(mediator: BaseMediatorCommon? = null, nofillFrom: Long, getInfo: GetInfo? = null) {
        // nofillFrom is reported unchanged as nofill_from in the ext.
        sendEventInternal(mediator, getInfo, null, null, 0, 0L, nofillFrom, null, null, EventType.AD_NOFILL)
    }

    fun sendAdReady(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, retryCount: Int, tryTime: Long, getInfo: GetInfo? = null, lookupId: String? = null) {
        // retry_count appears only when positive, while try_time is always written for AD_READY.
        sendEventInternal(mediator, getInfo, adNetworkKey, lookupId, retryCount, tryTime, 0L, null, null, EventType.AD_READY)
    }

    fun sendAdRender(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, getInfo: GetInfo? = null, creativeId: String? = null) {
        // The creative id array becomes the start of the ext "information" list, ahead of the
        // activity and lifecycle entries.
        val eventInfo = createCretiveIdInfo(creativeId)
        sendEventInternal(mediator, getInfo, adNetworkKey, null, 0, 0L, 0L, null, null, EventType.RENDER, null, eventInfo)
    }

    /**
     * Reports network key lists as an INFO event of type check_adnw_after_getinfo; the lists are
     * put directly as JSON values without conversion.
     */
    fun sendAdapterInformationEvent(mediator: BaseMediatorCommon?, new: List<String>, old: List<String>, added: List<String>, deleted: List<String>) {
        val eventInfo = JSONArray().apply {
            put(JSONObject().apply {
                put("key", "new_adnw_keys")
                put("value", new)
            })
            put(JSONObject().apply {
                put("key", "old_adnw_keys")
                put("value", old)
            })
            put(JSONObject().apply {
                put("key", "create_adnw_keys")
                put("value", added)
            })
            put(JSONObject().apply {
                put("key", "delete_adnw_keys")
                put("value", deleted)
            })
        }
        sendInfo(mediator, "check_adnw_after_getinfo", eventInfo)
    }

    /**
     * Reads persisted network states for the app id, each a string with three parts split by "#":
     * key, state and time. For an entry a#b#c whose state b is not NOTHING, a SEVERE event with
     * message "b_error" is sent for network a, carrying the stored session id and time c.
     */
    fun sendAdnwCriticalError(appId: String?) {
        appId ?: return

        try {
            FileUtil.getAdnwStates(appId)?.forEach { key ->
                key.split("#")
                    .let { list ->
                        if (list.size == 3) {
                            if (list[1] != FileUtil.AdnwState.NOTHING.value) {
                                val adNetworkKey = list[0]
                                val method = list[1] + "_error"
                                val time = list[2]

                                val sessionId = FileUtil.getSessionId(appId)

                                val eventInfo = JSONArray().apply {
                                    put(JSONObject().apply {
                                        put("key", "exception_session_id")
                                        put("value", sessionId)
                                    })
                                    put(JSONObject().apply {
                                        put("key", "exception_time")
                                        put("value", time)
                                    })
                                }

                                sendSevereError(null, method, null, appId, adNetworkKey, eventInfo)
                            }
                        }
                    }
            }

            // All stored states are removed after the loop, including entries that were skipped;
            // an exception earlier in the loop leaves them stored for the next call.
            FileUtil.removeAdnwState(appId)
        }
        catch (e: Exception) {}
    }

    fun sendAppInit(mediator: BaseMediatorCommon? = null, getInfo: GetInfo? = null) {
        // Building the APP_INIT ext also runs the network checks that may send separate ERROR
        // events before this event itself is sent.
        sendEventInternal(mediator, getInfo, null, null, 0, 0L, 0L, null, null, EventType.APP_INIT)
    }

    fun sendCallbackError(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, message: String, getInfo: GetInfo? = null) {
        // Callback errors always carry type callback_error with error code 0 and the caller's
        // message.
        val eventErrorInfo = EventErrorInfo("callback_error", 0, message)
        sendEventInternal(mediator, getInfo, adNetworkKey, null, 0, 0L, 0L, eventErrorInfo, null, EventType.ERROR)
    }

    /**
     * Sends a CRASH event when the crash handler has a URL, date and info, all non-blank; the
     * common info has no app id, session or server time.
     */
    fun sendCrashLog() {
        try {
            val eventUrl = AdfurikunCrashReportHandler.getCrashLogEventUrl()
            val crashDate = AdfurikunCrashReportHandler.getCrashDate()
            val crashInfo = AdfurikunCrashReportHandler.getCrashInfo()

            if (!eventUrl.isNullOrBlank() && !crashDate.isNullOrBlank() && !crashInfo.isNullOrBlank()) {
                val commonInfo = createCommonInfo(null, null, null, null, null, null, null)
                val eventInfo = JSONObject()
                eventInfo.put("crash_date", crashDate)
                eventInfo.put("crash_info", crashInfo)
                createEventInfo(commonInfo, "CRASH", eventInfo)
                commonInfo?.let {
                    // Sent without an app id or compression setting, so the tracker's defaults
                    // apply.
                    eventTracker.sendEvent(eventUrl, it)
                }
            }
        }
        catch (e: Exception) {
            LogUtil.e("adfurikun", e)
        }
    }

    /**
     * Sends a DEBUG event with the given result string, gated only on the DEBUG event being valid
     * or forced; it does not change the latest context.
     */
    fun sendDebugLog(getInfo: GetInfo?, result: String) {
        val getinfo = getInfo ?: return
        val adInfo = getinfo.adInfo ?: return

        try {
            adInfo.adInfoEventMap[EventType.DEBUG.key]?.let { event ->
                if (event.isValid == 1 || getinfo.isForceSendEvent) {
                    val bannerType = adInfo.bannerKind
                    val commonInfo =
                        createCommonInfo(getinfo.appId, adInfo.alternate, getinfo.sessionId,
                                         null, null, adInfo.serverTime, bannerType, event.type,
                                         getinfo.mUserAgent, getinfo.trackingIdInfo, null, getinfo.enableNetworkMonitoring)
                    val eventInfo = JSONObject()
                    eventInfo.put("result", result)

                    createEventInfo(commonInfo, event.type, eventInfo, getinfo)
                    commonInfo?.let {
                        lastSentEvent = it
                        val url = event.url
                        eventTracker.sendEvent(url, it, getinfo.appId, adInfo.eventBodyCompression)
                        AdfurikunEventNotification.notify(getinfo.appId, event.type, it.toString())
                    }
                }
            }
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "")
        }
    }

    /**
     * Sets latestGetInfo so later sendApplicationLog calls can find an AdInfo, provided no
     * mediator with a GetInfo is recorded, and then asks the tracker to send what it stored as
     * discarded.
     */
    fun sendDiscardedEvent(getInfo: GetInfo) {
        latestGetInfo = getInfo
        eventTracker.sendDiscardedEvent()
    }

    /**
     * Reports each buffered getinfo failure as a getinfo_fail INFO event. The buffer is copied and
     * cleared before sending, so a failure that sendInfo drops, for example because the GetInfo
     * has no AdInfo yet, is not kept for a later attempt.
     */
    @Synchronized
    fun sendGetInfoFailInfo(getInfo: GetInfo?) {
        try {
            if (failInfos.isNotEmpty()) {
                val arrayList = mutableListOf<GetInfo.FailInfo>()
                arrayList.addAll(failInfos)
                failInfos.clear()

                arrayList.forEach {
                    val infoArray = JSONArray().apply {
                        put(JSONObject().apply {
                            put("key", "fail_time")
                            put("value", it.failTime.toString())
                        })
                        put(JSONObject().apply {
                            put("key", "code")
                            put("value", it.code.toString())
                        })
                        put(JSONObject().apply {
                            put("key", "message")
                            put("value", it.message)
                        })
                    }
                    sendInfo(getInfo, "getinfo_fail", infoArray)
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * Sends a ui_hierarchy INFO event with capture timing and the current and previous activity
     * names plus memory readings. It needs a mediator with a GetInfo, and it writes empty strings
     * for a missing network key or user ad id rather than leaving them out.
     */
    fun sendInfoUiHierarchy(mediator: BaseMediatorCommon?, adNetworkKey: String?, userAdId: String?, lookupId: String?, captureTiming: String, currentActivity: String, beforeActivity: String) {
        setLatestSendEventInfo(mediator, null)

        val getInfo = mediator?.mGetInfo ?: return
        val adInfo = getInfo.adInfo ?: return

        try {
            adInfo.adInfoEventMap[EventType.INFO.key]?.let { event ->
                if (event.isValid == 1 || getInfo.isForceSendEvent) {
                    val eventExt = JSONObject().apply {
                        put("information_type", "ui_hierarchy")
                        put("adnetwork_key", adNetworkKey ?: "")
                        put("user_ad_id", userAdId ?: "")
                        val infoArray = JSONArray().apply {
                            put(JSONObject().apply {
                                put("key", "capture_timing")
                                put("value", captureTiming)
                            })
                            put(JSONObject().apply {
                                put("key", "current_activity")
                                put("value", currentActivity)
                            })
                            put(JSONObject().apply {
                                put("key", "before_activity")
                                put("value", beforeActivity)
                            })
                        }
                        addMemoryInfo(infoArray)
                        put("information", infoArray)
                    }
                    val bannerType = adInfo.bannerKind
                    val commonInfo =
                        createCommonInfo(getInfo.appId, adInfo.alternate, getInfo.sessionId,
                                         null, lookupId, adInfo.serverTime, bannerType, event.type,
                                         getInfo.mUserAgent, getInfo.trackingIdInfo, null, getInfo.enableNetworkMonitoring)
                    initTimes[getInfo.appId]?.let { eventExt.put("adf_instance_create_time", it / 1000) }

                    createEventInfo(commonInfo, event.type, eventExt, getInfo)

                    commonInfo?.let { cInfo ->
                        lastSentEvent = cInfo
                        val url = event.url
                        // This path passes the serialized string to the tracker, while most others
                        // pass the JSONObject.
                        eventTracker.sendEvent(url, cInfo.toString(), getInfo.appId, adInfo.eventBodyCompression)
                        AdfurikunEventNotification.notify(getInfo.appId, event.type, cInfo.toString())
                    }
                }
            }
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "")
        }
    }

    fun sendIsPreparedError(mediator: BaseMediatorCommon?) {
        // Error type is is_prepared_false with no network key, so no network-specific ext fields
        // are added.
        val eventErrorInfo = EventErrorInfo("is_prepared_false")
        sendEventInternal(mediator, null, null, null, 0, 0L, 0L, eventErrorInfo, null, EventType.ERROR)
    }

    /**
     * Sends one LAUNCH event per app id, each with its own URL. An app id is skipped when FileUtil
     * explicitly marks it invalid (null counts as valid) or when neither the stored nor the
     * ApiAccessUtil URL is non-blank.
     */
    @Throws(JSONException::class)
    fun sendLaunchedEvent(appIds: List<String>, userId: String?) {
        appIds.forEach { appId ->
            if (FileUtil.isLaunchEventValid(appId) == false) return@forEach

            val type = EventType.LAUNCH

            val url = FileUtil.getLaunchEventUrl(appId).let {
                if (it.isNullOrBlank()) ApiAccessUtil.getLaunchEventUrl() else it
            }

            if (url.isNullOrBlank()) return@forEach

            val eventExt = JSONObject()
            val eventInfo = JSONArray().apply {
                put(JSONObject().apply {
                    put("key", "user_id")
                    // A blank or null user id is replaced with the SDK's own tracking id.
                    val id = if (userId.isNullOrBlank()) FileUtil.getAdfTrackingId() else userId
                    put("value", id)
                })
            }
            eventExt.put("information", eventInfo)

            val commonInfo = createCommonInfo(appId, null, null, null, null, null, null, type.key)
            createEventInfo(commonInfo, type.key, eventExt)
            commonInfo?.let { cInfo ->
                lastSentEvent = cInfo
                eventTracker.sendEvent(url, cInfo, appId)

                AdfurikunEventNotification.notify(appId, type.key, cInfo.toString())
            }
        }
    }

    fun sendLoadError(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, errorInfo: EventErrorInfo?, getInfo: GetInfo? = null, lookupId: String? = null) {
        // AD_LOAD_FAIL events get lookup-based timing from addLoadFailTimeInfo, and a blank error
        // message is replaced with OUT_OF_STOCK.
        sendEventInternal(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, errorInfo, null, EventType.AD_LOAD_FAIL)
    }

    fun sendNoContents(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, getInfo: GetInfo? = null) {
        // Reported as an ERROR of type no_contents; like every ERROR it passes through the
        // event-level check on its error type.
        val eventErrorInfo = EventErrorInfo("no_contents")
        sendEventInternal(mediator, getInfo, adNetworkKey, null, 0, 0L, 0L, eventErrorInfo, null, EventType.ERROR)
    }

    /**
     * Sends a body the caller has already serialized, with no gating here. Parsing it with
     * JSONObject throws for text that is not a JSON object, and then the exception is swallowed
     * and nothing is sent.
     */
    fun sendPlayedPointInfo(appId: String, url: String, body: String, eventBodyCompression: Int) {
        try {
            if (body.isNotBlank() && url.isNotBlank()) {
                lastSentEvent = JSONObject(body)
                eventTracker.sendEvent(url, body, appId, eventBodyCompression)
                AdfurikunEventNotification.notify(appId, EventType.INFO.key, body)
            }
        }
        catch (e: Exception) {}
    }

    /**
     * Reports the UMP allow and deny lists from the movie options once per process, and only while
     * an activity is current.
     */
    @Throws(JSONException::class)
    fun sendPurposeConsentEvent(movieMediator: BaseMediatorCommon) {
        if (umpConsentSent) return
        AdfurikunSdk.getCurrentActivity() ?: return

        val consentInfo = JSONArray().apply {
            val umpAllowListStr = AdfurikunMovieOptions.umpAllowListStr
            val umpDenyListStr = AdfurikunMovieOptions.umpDenyListStr

            put(JSONObject().apply {
                put("key", "UMP_AllowList")
                put("value", umpAllowListStr)
            })
            put(JSONObject().apply {
                put("key", "UMP_DenyList")
                put("value", umpDenyListStr)
            })
        }
        sendInfo(movieMediator, "google_ump", consentInfo)

        // The flag is set after sendInfo returns whether or not it sent, so a call dropped by the
        // INFO gating is not repeated.
        umpConsentSent = true
    }

    /**
     * Reports a failed event delivery as an event_send_error INFO event. The GetInfo is taken from
     * the movie registered under the event's unique id, then from latestMediator, then
     * latestGetInfo, and the call ends when none is found.
     */
    fun sendRetryInfo(uniqueId: String?, url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean) {
        try {
            val movie = AdfurikunSdk.mMovieMap[uniqueId]
            val getInfo: GetInfo = movie?.mMediater?.mGetInfo ?: latestMediator?.mGetInfo ?: latestGetInfo ?: return

            val adInfo = getInfo.adInfo ?: return

            // All three must hold (INFO event valid, retry info enabled in the config, event level
            // allowing event_send_error) unless the GetInfo forces sending.
            adInfo.adInfoEventMap[EventType.INFO.key]?.let { infoEvent ->
                if (!((infoEvent.isValid == 1
                            && 1 == adInfo.adInfoConfig.sendRetryInfo
                            && Util.isSendEventLevel("event_send_error", adInfo.eventLevel))
                            || getInfo.isForceSendEvent)) {
                    return
                }

                val eventExt = JSONObject().apply {
                    put("information_type", "event_send_error")
                    val info = JSONArray().apply {
                        put(JSONObject().apply {
                            put("key", "url")
                            put("value", url ?: "")
                        })
                        put(JSONObject().apply {
                            put("key", "retry_times")
                            put("value", retryCount.toString())
                        })
                        // The reason is "timeout" for timeouts, otherwise the HTTP status, e.g.
                        // 503 becomes "code:503".
                        val statusCode = if (isTimeout) "timeout" else "code:$responseCode"
                        put(JSONObject().apply {
                            put("key", "reason")
                            put("value", statusCode)
                        })
                    }
                    put("information", info)
                }
                val bannerType = adInfo.bannerKind
                val commonInfo =
                    createCommonInfo(getInfo.appId, adInfo.alternate, getInfo.sessionId,
                                     null, null, adInfo.serverTime, bannerType, infoEvent.type,
                                     getInfo.mUserAgent, getInfo.trackingIdInfo, null, getInfo.enableNetworkMonitoring)
                initTimes[getInfo.appId]?.let { eventExt.put("adf_instance_create_time", it / 1000) }

                createEventInfo(commonInfo, infoEvent.type, eventExt, getInfo)

                commonInfo?.let { cInfo ->
                    val infoEventUrl = infoEvent.url
                    eventTracker.sendEvent(infoEventUrl, cInfo.toString(), getInfo.appId, adInfo.eventBodyCompression)

                    AdfurikunEventNotification.notify(getInfo.appId, infoEvent.type, cInfo.toString())
                }
            }
        }
        catch (e: Exception) {}
    }

    fun sendRewarded(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, customParams: MutableMap<String, String>?, getInfo: GetInfo? = null, lookupId: String? = null, isRewarded: Boolean): Boolean {
        // Returns whether an event object was built and handed to the tracker; isRewarded is
        // written as "true" or "false" in the ext result field.
        return sendEventInternal(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, customParams, EventType.REWARDED, isRewarded)
    }

    fun sendSuspendAdNetworkError(mediator: BaseMediatorCommon?, infoArray: JSONArray, adNetworkKey: String?) {
        // The given array becomes the start of the ext "information" list, followed by the
        // standard entries.
        val eventErrorInfo = EventErrorInfo("suspend_adnetwork")
        sendEventInternal(mediator, null, adNetworkKey, null, 0, 0L, 0L, eventErrorInfo, null, EventType.ERROR, null, infoArray)
    }

    fun sendVideoClose(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, customParams: MutableMap<String, String>?, getInfo: GetInfo? = null, lookupId: String? = null, isRewarded: Boolean? = null, creativeId: String? = null) {
        val eventInfo = createCretiveIdInfo(creativeId)
        // isRewarded is reported as is_rewarded inside information only for close events; the
        // REWARDED event uses the ext result field instead.
        sendEventInternal(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, customParams, EventType.VIDEO_CLOSE, isRewarded, eventInfo)
    }

    fun sendVideoError(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, errorInfo: EventErrorInfo?, getInfo: GetInfo? = null, lookupId: String? = null, creativeId: String? = null) {
        val eventInfo = createCretiveIdInfo(creativeId)
        sendEventInternal(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, errorInfo, null, EventType.ERROR, null, eventInfo)
    }

    fun sendVideoFinish(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, customParams: MutableMap<String, String>?, getInfo: GetInfo? = null, lookupId: String? = null, creativeId: String? = null) {
        val eventInfo = createCretiveIdInfo(creativeId)
        sendEventInternal(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, customParams, EventType.VIDEO_FINISH, null, eventInfo)
    }

    fun sendVideoImpression(mediator: BaseMediatorCommon? = null, adNetworkKey: String?, customParams: MutableMap<String, String>?, getInfo: GetInfo? = null, lookupId: String? = null, creativeId: String? = null) {
        val eventInfo = createCretiveIdInfo(creativeId)
        sendEventInternal(mediator, getInfo, adNetworkKey, lookupId, 0, 0L, 0L, null, customParams, EventType.VIDEO_IMPRESSION, null, eventInfo)
    }

    // Reports an SDK setup problem found while building the APP_INIT event
    private fun sendErrorMessageEvent(mediator: BaseMediatorCommon?, message: String) {
        // Only the mediator is passed, so when the caller of APP_INIT supplied a GetInfo without a
        // mediator this returns without sending; the call also resets latestGetInfo to null.
        val eventErrorInfo = EventErrorInfo("adnetwork_sdk", 0, message, 200)
        sendEventInternal(mediator, null, null, null, 0, 0L, 0L, eventErrorInfo, null, EventType.ERROR)
    }

    /**
     * Central path for typed events. It records the context, resolves a GetInfo (mediator first),
     * finds the event definition for the type, checks validity and level (or force), builds ext
     * and common info, adds custom params and hands the object to the tracker. It returns true
     * only when an object was handed over.
     */
    private fun sendEventInternal(mediator: BaseMediatorCommon?, getInfo: GetInfo?, adNetworkKey: String?, lookupId: String?, retryCount: Int, tryTime: Long, nofillFrom: Long, errorInfo: EventErrorInfo?, customParams: MutableMap<String, String>?, eventType: EventType, isRewarded: Boolean? = null, creativeIdInfo: JSONArray = JSONArray()): Boolean {
        var ret = false

        setLatestSendEventInfo(mediator, getInfo)

        // With neither a mediator GetInfo nor a GetInfo, or without AdInfo, the event is dropped
        // and false is returned.
        val getInfoObj = mediator?.mGetInfo ?: getInfo ?: return ret
        val adInfo = getInfoObj.adInfo ?: return ret

        try {
            val event = adInfo.adInfoEventMap[eventType.key] ?: return ret

            // Only ERROR events are checked against the level by their error type; every other
            // type is checked with an empty string.
            var eventErrorType = ""
            if (eventType == EventType.ERROR && errorInfo != null) {
                eventErrorType = errorInfo.errorType ?: ""
            }

            if ((event.isValid == 1 && Util.isSendEventLevel(eventErrorType, adInfo.eventLevel))
                || getInfoObj.isForceSendEvent) {
                val adBannerType = getInfoObj.adType
                val appId = getInfoObj.appId
                // The ext is built before common info, so its side effects (start time stamps,
                // cleared pause lists, nested ERROR events from APP_INIT) happen even if common
                // info then fails to build.
                val eventExt: JSONObject =
                    createSendEventExtInfo(mediator, adBannerType, adNetworkKey, retryCount, tryTime,
                                           nofillFrom, errorInfo, eventType, isRewarded, appId, adInfo, creativeIdInfo)

                val bannerType = adInfo.bannerKind
                // Network monitoring is reported only on APP_INIT; every other event sends 0.
                val enableNetworkMonitoring = if (EventType.APP_INIT == eventType)
                    getInfoObj.enableNetworkMonitoring
                else
                    0
                val commonInfo =
                    createCommonInfo(getInfoObj.appId, adInfo.alternate, getInfoObj.sessionId, getInfoObj.loadId, lookupId,
                                     adInfo.serverTime, bannerType, event.type, getInfoObj.mUserAgent, getInfoObj.trackingIdInfo, enableNetworkMonitoring = enableNetworkMonitoring)
                createEventInfo(commonInfo, event.type, eventExt, getInfoObj)

                // Custom params go to the top level as custom_params, a {key, value} array, not
                // into the ext.
                if (customParams?.isNotEmpty() == true) {
                    val array = JSONArray()
                    customParams.forEach { (key, value) ->
                        val jsonObject = JSONObject()
                        jsonObject.put("key", key)
                        jsonObject.put("value", value)
                        array.put(jsonObject)
                    }
                    commonInfo?.put("custom_params", array)
                }

                commonInfo?.let { cInfo ->
                    ret = true
                    lastSentEvent = cInfo
                    eventTracker.sendEvent(event.url, cInfo, getInfoObj.appId, adInfo.eventBodyCompression)

                    AdfurikunEventNotification.notify(getInfoObj.appId, event.type, cInfo.toString())
                }
            }
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "")
        }

        return ret
    }

    /**
     * Builds the ext object for one typed event. The type picks the interval and network fields;
     * then the creative id array is extended with activity, lifecycle, pause and resume data,
     * APP_INIT settings and memory readings and stored as "information". The creative id array is
     * modified in place.
     */
    private fun createSendEventExtInfo(mediator: BaseMediatorCommon?, adBannerType: Int, adNetworkKey: String?, retryCount: Int, tryTime: Long, nofillFrom: Long, errorInfo: EventErrorInfo?, eventType: EventType, isRewarded: Boolean?, appId: String?, adInfo: AdInfo, creativeIdInfo: JSONArray): JSONObject {
        val extInfo = JSONObject()

        // Only APP_INIT and AD_LOAD put their time_info here; other types write their time fields
        // through the helper methods instead.
        var sendTimeInfo = false
        val timeInfo = JSONObject()
        val timeInformation = JSONArray()

        when (eventType) {
            EventType.APP_INIT -> {
                sendTimeInfo = true
                extInfo.put("adnetwork_keys", createAppInitAdNetWorkKeys(adInfo))

                // Differences between the stored getinfo and init times; e.g. init at 0 ms,
                // request at 200 ms and response at 1,450 ms give 0.2, 1.45 and 1.25 seconds for
                // the three keys.
                initTimes[appId]?.let { initTime ->
                    requestGetinfoTimes[appId]?.let { reqGetinfoTime ->
                        (reqGetinfoTime - initTime).let {
                            timeInfo.put("init_to_req_getinfo", it / 1000.0)
                            addTimeInfoEntry(timeInformation, "init_to_req_getinfo", it / 1000.0)
                        }
                    }
                }
                initTimes[appId]?.let { initTime ->
                    responseGetinfoTimes[appId]?.let { resGetinfoTime ->
                        (resGetinfoTime - initTime).let {
                            timeInfo.put("init_to_res_getinfo", it / 1000.0)
                            addTimeInfoEntry(timeInformation, "init_to_res_getinfo", it / 1000.0)
                        }
                    }
                }
                requestGetinfoTimes[appId]?.let { reqGetinfoTime ->
                    responseGetinfoTimes[appId]?.let { resGetinfoTime ->
                        (resGetinfoTime - reqGetinfoTime).let {
                            timeInfo.put("req_getinfo_to_res_getinfo", it / 1000.0)
                            addTimeInfoEntry(timeInformation, "req_getinfo_to_res_getinfo", it / 1000.0)
                        }
                    }
                }
            }

            EventType.AD_LOAD -> {
                sendTimeInfo = true
                // Building an AD_LOAD event stamps the load time itself, so the three intervals
                // below end at this moment.
                loadTimes[appId] = System.currentTimeMillis()
                extInfo.put("adnetwork_keys", createAppInitAdNetWorkKeys(adInfo))
                initTimes[appId]?.let { initTime ->
                    loadTimes[appId]?.let { loadTime ->
                        (loadTime - initTime).let {
                            timeInfo.put("init_to_load", it / 1000.0)
                            addTimeInfoEntry(timeInformation, "init_to_load", it / 1000.0)
                        }
                    }
                }
                requestGetinfoTimes[appId]?.let { reqGetinfoTime ->
                    loadTimes[appId]?.let { loadTime ->
                        (loadTime - reqGetinfoTime).let {
                            timeInfo.put("req_getinfo_to_load", it / 1000.0)
                            addTimeInfoEntry(timeInformation, "req_getinfo_to_load", it / 1000.0)
                        }
                    }
                }
                responseGetinfoTimes[appId]?.let { resGetinfoTime ->
                    loadTimes[appId]?.let { loadTime ->
                        (loadTime - resGetinfoTime).let {
                            timeInfo.put("res_getinfo_to_load", it / 1000.0)
                            addTimeInfoEntry(timeInformation, "res_getinfo_to_load", it / 1000.0)
                        }
                    }
                }
            }

            EventType.AD_LOOKUP -> {
                // The detail must be stamped before the intervals are read, otherwise
                // init_to_lookup would measure to the previous lookup.
                applyAdNetworkDetail(extInfo, adInfo, adNetworkKey, eventType)
                addEventTimeInfo(extInfo, adInfo, adNetworkKey, eventType)
            }

            EventType.AD_READY -> {
                applyAdNetworkDetail(extInfo, adInfo, adNetworkKey, eventType)

                // A retry count of 0 is left out.
                if (retryCount > 0) {
                    extInfo.put("retry_count", retryCount)
                }
                extInfo.put("try_time", tryTime)
                addEventTimeInfo(extInfo, adInfo, adNetworkKey, eventType)
            }

            EventType.AD_FILL, EventType.AD_NOFILL, EventType.AD_LOAD_FAIL, EventType.AD_CLICK,
            EventType.VIDEO_IMPRESSION, EventType.VIDEO_FINISH, EventType.VIDEO_CLOSE,
            EventType.ERROR, EventType.REWARDED, EventType.SEVERE -> {
                // Fill, nofill and severe events skip the per-network fields and intervals; the
                // other types listed get both.
                if (EventType.VIDEO_IMPRESSION == eventType
                    || EventType.VIDEO_FINISH == eventType
                    || EventType.VIDEO_CLOSE == eventType
                    || EventType.ERROR == eventType
                    || EventType.AD_LOAD_FAIL == eventType
                    || EventType.AD_CLICK == eventType
                    || EventType.REWARDED == eventType) {
                    applyAdNetworkDetail(extInfo, adInfo, adNetworkKey, eventType)
                    addEventTimeInfo(extInfo, adInfo, adNetworkKey, eventType, errorInfo)
                }

                if (EventType.AD_LOAD_FAIL == eventType) {
                    addLoadFailTimeInfo(extInfo, adInfo, adNetworkKey)
                }

                // Queue state is added only when a mediator was given, and the network SDK version
                // only for impressions.
                mediator?.let { med ->
                    if (EventType.VIDEO_IMPRESSION == eventType) {
                        addWorkerSdkVersion(extInfo, adNetworkKey, med)
                    }

                    // A null entry from createQueueInfos leaves the key out, since org.json
                    // removes a key when its value is null.
                    val queueInfos = createQueueInfos(med)
                    extInfo.put("prepare_queue", queueInfos[0])
                    extInfo.put("ready_queue", queueInfos[1])
                }

                if (EventType.AD_NOFILL == eventType) {
                    extInfo.put("nofill_from", nofillFrom)
                } else if (EventType.ERROR == eventType || EventType.AD_LOAD_FAIL == eventType || EventType.SEVERE == eventType) {
                    errorInfo?.let { eInfo ->
                        if (eInfo.errorCode > -1) {
                            extInfo.put("error_code", eInfo.errorCode)
                        }
                        if (EventType.SEVERE != eventType) {
                            extInfo.put("error_type", eInfo.errorType)
                        }
                        var error = eInfo.convertErrorMessage()
                        // An empty load-fail message is reported as OUT_OF_STOCK.
                        if (EventType.AD_LOAD_FAIL == eventType && error.isBlank()) {
                            error = "OUT_OF_STOCK"
                        }
                        extInfo.put("error_message", error)
                    }
                } else if (EventType.REWARDED == eventType) {
                    isRewarded?.let {
                        extInfo.put("result", it.toString())
                    }
                }
            }

            // CRASH events get no type-specific fields; the standard information entries below are
            // still added.
            EventType.CRASH -> {
                // nop
            }

            EventType.RENDER -> {
                applyAdNetworkDetail(extInfo, adInfo, adNetworkKey, eventType)
                addRenderTimeInfo(extInfo, adInfo, adNetworkKey, eventType)
            }
            else -> {
                // Types with no branch here get only the standard information entries and the
                // creation time.
                LogUtil.e("adfurikun", "AdfurikunEventTracker - eventType unknown")
            }
        }

        if (sendTimeInfo) {
            extInfo.put("time_info", timeInfo)
            extInfo.put("time_information", timeInformation)
        }

        creativeIdInfo.apply {
            // With no current activity the class name is null, so the entry keeps its key but has
            // no value field.
            val className = AdfurikunSdk.getCurrentActivity()?.javaClass?.name
            put(JSONObject().apply {
                put("key", "current_activity")
                put("value", className)
            })
            val state = lifecycleStates[appId]
            state?.let {
                put(JSONObject().apply {
                    put("key", "lifecycle_state")
                    put("value", it)
                })
            }
            isRewarded?.let {
                // is_rewarded is written only for VIDEO_CLOSE and only when the caller passed a
                // value.
                if (EventType.VIDEO_CLOSE == eventType) {
                    put(JSONObject().apply {
                        put("key", "is_rewarded")
                        put("value", it.toString())
                    })
                }
            }
            if (pauseTimes.size > 0) {
                // The list's text form is cut to 300 characters, e.g. "[1001, 2002, 3003]" is sent
                // whole, while a long list loses its tail and closing bracket.
                val timeInfo = pauseTimes.toString().take(300)
                put(JSONObject().apply {
                    put("key", "pause_time")
                    put("value", timeInfo)
                })
            }
            if (resumeTimes.size > 0) {
                val timeInfo = resumeTimes.toString().take(300)
                put(JSONObject().apply {
                    put("key", "resume_time")
                    put("value", timeInfo)
                })
            }
            if (pauseToResumeTimes.size > 0) {
                val timeInfo = pauseToResumeTimes.toString().take(300)
                put(JSONObject().apply {
                    put("key", "pause_to_resume_time")
                    put("value", timeInfo)
                })
            }
            // The lists are cleared after every event built here, including events that end up not
            // being sent.
            pauseTimes.clear()
            resumeTimes.clear()
            pauseToResumeTimes.clear()

            // APP_INIT carries the SDK settings: load and weight modes, consent flags that have
            // been set, test mode, last fullscreen play times and the network checks below.
            if (EventType.APP_INIT == eventType) {
                put(JSONObject().apply {
                    put("key", "load_mode")
                    put("value", adInfo.loadMode.toString())
                })
                put(JSONObject().apply {
                    put("key", "delivery_weight_mode")
                    put("value", adInfo.deliveryWeightMode.value.toString())
                })

                // Each consent flag is reported only when the app has set it, as "true" or
                // "false".
                AdfurikunMovieOptions.hasUserConsent?.let {
                    put(JSONObject().apply {
                        put("key", "GDPR")
                        put("value", it.toString())
                    })
                }

                AdfurikunMovieOptions.isChildDirected?.let {
                    put(JSONObject().apply {
                        put("key", "COPPA")
                        put("value", it.toString())
                    })
                }

                AdfurikunMovieOptions.isGoogleFamiliesPolicy?.let {
                    put(JSONObject().apply {
                        put("key", "google_family_policy")
                        put("value", it.toString())
                    })
                }

                AdfurikunMovieOptions.userIsMinor?.let {
                    put(JSONObject().apply {
                        put("key", "user_is_minor")
                        put("value", it.toString())
                    })
                }

                if (AdfurikunSdk.isAdNetworkTestMode()) {
                    put(JSONObject().apply {
                        put("key", "test_mode")
                        put("value", "true")
                    })
                }

                // Last-play times are sent in whole seconds and then cleared in FileUtil, so they
                // appear in one APP_INIT only.
                FileUtil.getFullscreenAdTimeInfo(appId)?.let { time ->
                    put(JSONObject().apply {
                        put("key", "last_played_adnetwork_key")
                        put("value", time.adnetworkKey)
                    })
                    time.playStartTime?.let {
                        put(JSONObject().apply {
                            put("key", "last_impression_time")
                            put("value", (it.time / 1000).toString())
                        })
                    }
                    time.finishTime?.let {
                        put(JSONObject().apply {
                            put("key", "last_finish_time")
                            put("value", (it.time / 1000).toString())
                        })
                    }
                    time.closeTime?.let {
                        put(JSONObject().apply {
                            put("key", "last_close_time")
                            put("value", (it.time / 1000).toString())
                        })
                    }
                    time.playFailTime?.let {
                        put(JSONObject().apply {
                            put("key", "last_play_error_time")
                            put("value", (it.time / 1000).toString())
                        })
                    }
                    FileUtil.clearFullscreenAdStatusTime(appId)
                }

                // use_info_api is reported only for banner type 12 and only when a mediator with a
                // GetInfo was given; the reason needs network_getinfo as the method and a
                // non-blank reason.
                mediator?.mGetInfo?.let { getInfo ->
                    if (12 == getInfo.adType) {
                        (adInfo.useInfoApi.let { type ->
                            put(JSONObject().apply {
                                put("key", "use_info_api")
                                put("value", if (type == 1) "true" else "false")
                            })
                            if (type == 1) {
                                if (getInfo.methodGetInfo == "network_getinfo" && getInfo.useInfoApiReason.isNotBlank()) {
                                    put(JSONObject().apply {
                                        put("key", "reason")
                                        put("value", getInfo.useInfoApiReason)
                                    })
                                    if (getInfo.useInfoApiReason == "fallback") {
                                        // The fallback date is formatted with the device's default
                                        // locale and time zone from milliseconds stored in
                                        // FileUtil.
                                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                        val date = Date(FileUtil.getInfoApiFallbackTime(getInfo.appId))
                                        put(JSONObject().apply {
                                            put("key", "fallback_date")
                                            put("value", sdf.format(date))
                                        })
                                    }
                                }
                            }
                        })
                    }
                }

                // Collect network names (or keys, for missing adapters) across weighted and
                // unweighted details, so each problem is reported once however many keys share it.
                val notFoundSdkErrorSet = mutableSetOf<String>()
                val notFoundAdapterFileErrorSet = mutableSetOf<String>()
                val weightZeroSet = mutableSetOf<String>()

                val adInfoDetailList = adInfo.adInfoDetailArray.sortedBy { it.adNetworkKey }
                // Both detail arrays are checked, so networks with zero weight can also land in
                // the weight-zero set.
                adInfoDetailList.forEach { detail ->
                    checkAdNetworkState(adBannerType, this, detail, notFoundSdkErrorSet, notFoundAdapterFileErrorSet, weightZeroSet)
                }
                adInfo.noWeightAdInfoDetailArray.forEach { detail ->
                    checkAdNetworkState(adBannerType, this, detail, notFoundSdkErrorSet, notFoundAdapterFileErrorSet, weightZeroSet)
                }

                // Each non-empty set sends its own ERROR event through sendErrorMessageEvent with
                // the entries sorted, e.g. "Not Found [AppLovin, Vungle] SDK"; these go out before
                // the APP_INIT event itself.
                if (notFoundSdkErrorSet.isNotEmpty()) {
                    sendErrorMessageEvent(mediator, "Not Found ${notFoundSdkErrorSet.sorted()} SDK")
                }

                if (notFoundAdapterFileErrorSet.isNotEmpty()) {
                    sendErrorMessageEvent(mediator, "Not Found ${notFoundAdapterFileErrorSet.sorted()} Adapter File")
                }

                if (weightZeroSet.isNotEmpty()) {
                    sendErrorMessageEvent(mediator, "${weightZeroSet.sorted()} Weight is 0.[${Util.countryCodeFromRegion}]")
                }
            }

            // Memory readings come last in every ext information list.
            addMemoryInfo(this)

            // The current_activity entry is always added above, so this check always passes and
            // information is always present.
            if (this.length() > 0) {
                extInfo.put("information", this)
            }
        }

        // Creation time is written in whole seconds whenever an init time exists for the app id.
        initTimes[appId]?.let { extInfo.put("adf_instance_create_time", it / 1000) }

        return extInfo
    }

    /**
     * Checks one network detail: for a positive weight in the current country it either records a
     * missing SDK or writes the SDK version and weight into information, then checks that an
     * adapter class exists for the banner type. A zero or missing weight puts the network name in
     * the weight-zero set.
     */
    private fun checkAdNetworkState(adBannerType: Int, information: JSONArray, detail: AdInfoDetail, notFoundSdkErrorSet: MutableSet<String>, notFoundAdapterFileErrorSet: MutableSet<String>, weightZeroSet: MutableSet<String>) {
        try {
            val adNetworkKey = detail.adNetworkKey ?: return

            // null means the library was not checked, which holds for own-company, banner and RTB
            // keys; only an explicit false counts as missing.
            var isExistLibrary: Boolean? = null
            var adNetworkVersion = "unknown"
            var adNetworkName = ""
            // Each listed key group maps to one network, its library class check and its version
            // source; the version stays "unknown" when the library is missing or was not checked.
            when (adNetworkKey) {
                // AppLovin
                "6000",
                "6011", "6012", "6013", "6014", "6015",
                "6210", "6211", "6212", "6213" -> {
                    isExistLibrary = Util.isExistLibrary("com.applovin.sdk.AppLovinSdk")
                    if (isExistLibrary == true) {
                        adNetworkVersion = AppLovinSdk.VERSION
                    }
                    adNetworkName = "AppLovin"
                }

                // UnityAds
                "6001",
                "6030", "6031", "6032", "6033", "6034", "6035", "6036", "6037", "6038" -> {
                    isExistLibrary = Util.isExistLibrary("com.unity3d.ads.UnityAds")
                    if (isExistLibrary == true) {
                        adNetworkVersion = UnityAds.getVersion()
                    }
                    adNetworkName = "UnityAds"
                }

                // Maio
                "6004",
                "6100", "6101", "6102", "6103", "6104" -> {
                    isExistLibrary = Util.isExistLibrary("jp.obvanex.sdk.android.v2.rewarded.Rewarded")
                    if (isExistLibrary == true) {
                        adNetworkVersion = Version.getInstance().toString()
                    }
                    adNetworkName = "Maio"
                }

                // Vungle
                "6006",
                "6200", "6201", "6202", "6203", "6204", "6205", "6206", "6207", "6208" -> {
                    isExistLibrary = Util.isExistLibrary("com.vungle.ads.VungleAds")
                    if (isExistLibrary == true) {
                        adNetworkVersion = VungleAds.getSdkVersion()
                    }
                    adNetworkName = "Vungle"
                }

                // Five
                "6008", "6018",
                "6070", "6071", "6072", "6073", "6074", "6075", "6076", "6077", "6078", "6079" -> {
                    isExistLibrary = Util.isExistLibrary("com.five_corp.ad.FiveAd")
                    if (isExistLibrary == true) {
                        adNetworkVersion = FiveAd.getSdkVersion().toString()
                    }
                    adNetworkName = "Five"
                }

                // AdMob
                "6019",
                "6060",
                "6220" -> {
                    isExistLibrary = Util.isExistLibrary("com.google.android.gms.ads.rewarded.RewardedAd")
                    if (isExistLibrary == true) {
                        adNetworkVersion = AdNetworkSetting.getAdMobVersion()
                    }
                    // The same AdMob library check serves three keys that are reported under
                    // different names.
                    adNetworkName = when(adNetworkKey) {
                        "6220" ->  "AdMob For MCM"
                        "6060" -> "Google Ads Manager"
                        else -> "AdMob"
                    }
                }

                // Amoad
                "6010",
                "6180", "6181", "6182", "6183", "6184" -> {
                    isExistLibrary = Util.isExistLibrary("com.amoad.AMoAdInterstitialVideo")
                    if (isExistLibrary == true) {
                        adNetworkVersion = "5.2.31"
                    }
                    adNetworkName = "AmoAd"
                }

                // IronSource
                "6110", "6111", "6112", "6113", "6114", "6115", "6116", "6117", "6118", "6119" -> {
                    isExistLibrary = Util.isExistLibrary("com.ironsource.mediationsdk.IronSource")
                    if (isExistLibrary == true) {
                        adNetworkVersion = IronSourceUtils.getSDKVersion()
                    }
                    adNetworkName = "IronSource"
                }

                // Mintegral
                "6120", "6121", "6122", "6123", "6124", "6125", "6126", "6127", "6128", "6129" -> {
                    isExistLibrary = Util.isExistLibrary("com.mbridge.msdk.MBridgeSDK")
                    if (isExistLibrary == true) {
                        adNetworkVersion = "MAL_17.0.61"
                    }
                    adNetworkName = "Mintegral"
                }

                // InMobi
                "6190", "6191", "6192", "6193", "6194", "6195", "6196", "6197", "6198", "6199" -> {
                    isExistLibrary = Util.isExistLibrary("com.inmobi.sdk.InMobiSdk")
                    if (isExistLibrary == true) {
                        adNetworkVersion = InMobiSdk.getVersion()
                    }
                    adNetworkName = "InMobi"
                }

                // Pangle
                "6017",
                "6090", "6091", "6092", "6093", "6094", "6095", "6096", "6097", "6098" -> {
                    isExistLibrary = Util.isExistLibrary("com.bytedance.sdk.openadsdk.api.init.PAGSdk")
                    if (isExistLibrary == true) {
                        adNetworkVersion = PAGSdk.getSDKVersion() ?: ""
                    }
                    adNetworkName = "Pangle"
                }

                // Fyber
                "6140", "6141", "6142", "6143", "6144", "6145", "6146", "6147", "6148", "6149" -> {
                    isExistLibrary = Util.isExistLibrary("com.fyber.inneractive.sdk.external.InneractiveAdManager")
                    if (isExistLibrary == true) {
                        adNetworkVersion = InneractiveAdManager.getVersion()
                    }
                    adNetworkName = "Fyber"
                }

                // Own company ads
                "9998", "9999" -> {
                    // Own-company keys have no library check, so they count as present below.
                    adNetworkName = "Own Company Ads"
                }

                else -> {
                    // Unlisted keys are named by their first digit, with "1" or "8" as Banner and
                    // "7" as Rtb; any other unlisted key keeps an empty name.
                    if (adNetworkKey.startsWith("1") || adNetworkKey.startsWith("8")) {
                        adNetworkName = "Banner"
                    }
                    else if (adNetworkKey.startsWith("7")) {
                        adNetworkName = "Rtb"
                    }
                }
            }

            // Weight is read for the current region's country code, and a missing map or entry
            // counts as 0.
            val weight = detail.weight?.get(Util.countryCodeFromRegion) ?: 0
            if (weight > 0) {
                if (isExistLibrary == false) {
                    notFoundSdkErrorSet.add(adNetworkName)
                }
                else {
                    // Version and weight entries use the key as a prefix, e.g. for key 6000
                    // "6000_version" and "6000_weight".
                    information.put(JSONObject().apply {
                        put("key", adNetworkKey + "_version")
                        put("value", adNetworkVersion)
                    })
                    information.put(JSONObject().apply {
                        put("key", adNetworkKey + "_weight")
                        put("value", weight.toString())
                    })
                }

                // The adapter lookup depends on the banner type; for any other type the method
                // returns here without an adapter check.
                val existAdapterName = when (adBannerType) {
                    12, 14, 23 -> {
                        AdNetworkWorker.getEnableAdNetworkWorkerName(adNetworkKey, adBannerType, false)
                    }
                    15 -> {
                        NativeAdWorker.getEnableNativeAdWorkerName(adNetworkKey, false)
                    }
                    21 -> {
                        BannerWorker.getEnableBannerWorkerName(adNetworkKey, false)
                    }
                    27 -> {
                        AppOpenAdWorker.getEnableOpenAdsWorkerName(adNetworkKey, false)
                    }
                    17 -> {
                        RectangleWorker.getEnableRectangleWorkerName(adNetworkKey, false)
                    }
                    else -> {
                        return
                    }
                }
                // A blank adapter name means no adapter for this network, recorded by key rather
                // than by name.
                if (existAdapterName.isBlank()) {
                    notFoundAdapterFileErrorSet.add(adNetworkKey)
                }
            } else {
                // Zero weight is reported only for networks whose library was not found missing
                // and that have a name, so a network with no library and no weight is not reported
                // at all.
                if (isExistLibrary != false) {
                    if (adNetworkName.isNotBlank()) {
                        weightZeroSet.add(adNetworkName)
                    }
                }
            }
        }
        catch (e: Exception) {}
    }

    @Throws(JSONException::class)
    private fun addLoadFailTimeInfo(ext: JSONObject, adInfo: AdInfo?, adNetworkKey: String?) {
        // Builds intervals ending at the moment of failure, since getEventTimeMillis has no stored
        // stamp for AD_LOAD_FAIL and returns the current time; as elsewhere, no block is written
        // unless exactly one detail has the key.
        adInfo ?: return
        val adInfoDetail = adInfo.adInfoDetailArray?.singleOrNull { it.adNetworkKey == adNetworkKey } ?: return
        val timeInfo = JSONObject()
        val timeInformation = JSONArray()

        initTimes[adInfoDetail.appId]?.let {
            (getEventTimeMillis(EventType.AD_LOAD_FAIL, adInfoDetail) - it).let { diff ->
                timeInfo.put("init_to_loadfail", diff / 1000.0)
                addTimeInfoEntry(timeInformation, "init_to_loadfail", diff / 1000.0)
            }
        }

        requestGetinfoTimes[adInfoDetail.appId]?.let {
            (getEventTimeMillis(EventType.AD_LOAD_FAIL, adInfoDetail) - it).let { diff ->
                timeInfo.put("req_getinfo_to_loadfail", diff / 1000.0)
                addTimeInfoEntry(timeInformation, "req_getinfo_to_loadfail", diff / 1000.0)
            }
        }

        responseGetinfoTimes[adInfoDetail.appId]?.let {
            (getEventTimeMillis(EventType.AD_LOAD_FAIL, adInfoDetail) - it).let { diff ->
                timeInfo.put("res_getinfo_to_loadfail", diff / 1000.0)
                addTimeInfoEntry(timeInformation, "res_getinfo_to_loadfail", diff / 1000.0)
            }
        }

        loadTimes[adInfoDetail.appId]?.let {
            (getEventTimeMillis(EventType.AD_LOAD_FAIL, adInfoDetail) - it).let { diff ->
                timeInfo.put("load_to_loadfail", diff / 1000.0)
                addTimeInfoEntry(timeInformation, "load_to_loadfail", diff / 1000.0)
            }
        }

        (getEventTimeMillis(EventType.AD_LOAD_FAIL, adInfoDetail) - adInfoDetail.startLookupTime).let {
            // Lookup to failure uses the lookup start stamped for this network when its AD_LOOKUP
            // event was built.
            timeInfo.put("lookup_to_loadfail", it / 1000.0)
            addTimeInfoEntry(timeInformation, "lookup_to_loadfail", it / 1000.0)
        }

        ext.put("time_info", timeInfo)
        ext.put("time_information", timeInformation)
    }
    //////////////////////////////////////////////////////////////////////////////////
    // setter
    //////////////////////////////////////////////////////////////////////////////////
    fun setLatestSendEventInfo(mediator: BaseMediatorCommon?, getInfo: GetInfo?) {
        // Both fields are always overwritten, including with null, so a call with only a mediator
        // clears latestGetInfo.
        latestMediator = mediator
        latestGetInfo = getInfo
    }

    fun setLifecycleState(appId: String?, state: String?) {
        if (appId != null && state != null) {
            // A null app id or state is ignored and the previous state for that app id is kept.
            lifecycleStates[appId] = state
        }
    }

    fun setInitTime(appId: String?) {
        if (appId != null) {
            // Each call overwrites the previous init time, so all init_to_* intervals are measured
            // from the most recent call.
            initTimes[appId] = System.currentTimeMillis()
        }
    }

    fun setAdnetworkAdapterCreateTime(appId: String?, userAdId: String?) {
        if (appId != null && userAdId != null) {
            // Overwrites any earlier time for the same app id and user ad id pair.
            adapterCreateTimes[appId + userAdId] = System.currentTimeMillis()
        }
    }

    fun setLoadTime(appId: String?) {
        if (appId != null) {
            // Also overwritten when an AD_LOAD event is built.
            loadTimes[appId] = System.currentTimeMillis()
        }
    }

    fun setPauseTime() {
        // Adds this pause to the reported list and remembers it as the start for the next resume
        // interval.
        System.currentTimeMillis().also {
            pauseTimes.add(it)
            pauseStartMillis = it
        }
    }

    fun setResumeTime() {
        // pauseStartMillis is not reset here, so a second resume without a new pause is measured
        // from the same pause.
        pauseStartMillis?.let { startTime ->
            System.currentTimeMillis().also {
                resumeTimes.add(it)
                // The interval is in whole seconds by integer division, e.g. 2,999 ms gives 2.
                pauseToResumeTimes.add((it - startTime) / 1000)
            }
        }
    }

    fun setRequestGetinfoTime(appId: String?) {
        if (appId != null) {
            // A null app id is ignored; the previous request time for that id stays in place.
            requestGetinfoTimes[appId] = System.currentTimeMillis()
        }
    }

    fun setResponseGetinfoTime(appId: String?) {
        if (appId != null) {
            // A null app id is ignored; the previous response time for that id stays in place.
            responseGetinfoTimes[appId] = System.currentTimeMillis()
        }
    }

    @Synchronized
    fun setGetInfoFailInfo(code: Int, message: String?, exception: Exception?) {
        // Buffers one getinfo failure for sendGetInfoFailInfo, with the time in whole epoch
        // seconds as an Int.
        try {
            val failTime = (System.currentTimeMillis() / 1000).toInt()
            // A blank or null message falls back to the exception's message, and then to an empty
            // string.
            var msg = if (message.isNullOrBlank()) exception?.message else message
            if (msg == null) {
                msg = ""
            }
            val charSet = Charset.forName("UTF-8")
            // The message is passed through Util.cutMaxStringFromBytesSize with UTF-8 and a bound
            // of 2048 bytes before it is stored.
            val maxMessage = Util.cutMaxStringFromBytesSize(msg, charSet, 2048)
            val failInfo = GetInfo.FailInfo(failTime, code, maxMessage)
            failInfos.add(failInfo)
        }
        catch (e: Exception) {}
    }

    fun validateAppIdAndSendIfSevere(appId: String?): Boolean {
        // An invalid app id sends a SEVERE event with no app id, so FileUtil settings stored under
        // "null_app_id" decide whether and where it is sent.
        return if (AdfurikunSdk.validateAppId(appId).not()) {
            sendSevereError(message = "Invalid argument appId")
            false
        } else {
            true
        }
    }
}
