/*
 * Sends queued HTTP tracking requests one at a time on a dedicated handler thread, retrying
 * failures and moving overflow into backup queues. sendEvent adds an entry to the main queue and
 * calls sendNext, which peeks the head as currentEvent and passes it to sendCurrentEvent. The
 * loader's finish listener then either calls finishEvent, which removes the entry and posts the
 * next send, or calls retrySend, which schedules retryEvent with a growing delay until
 * maxRetryCount is reached. The status field keeps one event in flight at a time. The first event
 * is prepared only after the main queue and every backup queue found at startup have reported that
 * their restore is complete.
 */
package jp.tjkapp.adfurikunsdk.moviereward.tracker

import android.os.Handler
import android.os.HandlerThread
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoEvent
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsDataLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsFileBasedQueue
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsHandlerUtils
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsLoader
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsPreferencesUtil
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsResponse
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal abstract class GlossomAdsEventTrackerBase(
    private val trackerType: TrackerType,
    protected val prefName: String,
    private val queueName: String,
    private val eventHandlerName: String,
    private val timeout: Int,
    protected val retryInterval: Int,
    protected val maxRetryCount: Int,
    protected val httpMethod: GlossomAdsLoader.HttpMethod
) {
    /**
     * Keys of the JSON object stored for each queued entry; every value is stored as a string,
     * including the retry count and compression flag.
     */
    companion object {
        const val KEY_URL = "url"
        const val KEY_UNIQUE_ID = "uniqueId"
        const val KEY_PRAM_STRING = "pramString"
        const val KEY_RETRY_COUNT = "retryCount"
        const val KEY_BODY_COMPRESSION = "bodyCompression"
    }

    /**
     * Start of this tracker's lifetime; attachStatistics reports the runtime in whole seconds
     * measured from this value.
     */
    private val startTime = System.currentTimeMillis()
    private var currentEvent: JSONObject? = null
    /**
     * Backup queue names are this prefix plus a millisecond timestamp, and init finds them again
     * by this prefix with a ".q" suffix.
     */
    private val backupQueuePrefix = queueName + "_backup_"
    private val maxFileSize = FileUtil.eventMaxFileSize
    private val maxQueueingSize = FileUtil.eventMaxQueueingSize
    protected val remainQueuePercentage = FileUtil.remainQueuePercentage
    protected var queue: GlossomAdsFileBasedQueue? = null
        private set
    /**
     * Backup queues are drained in order by loadNextEvent, one whole queue per call, once the main
     * queue is empty.
     */
    private val backupQueues = ConcurrentLinkedQueue<GlossomAdsFileBasedQueue>()
    /**
     * Counts restore-complete callbacks so onQueueRestored can tell when the main queue and all
     * backup queues are ready.
     */
    private var restoredQueueCount = 0

    /**
     * Only EVENT trackers have an id: it is the "id" field of the current entry's POST body JSON,
     * and it is empty when the body is blank or does not parse.
     */
    private val eventId: String
        get() {
            if (trackerType != TrackerType.EVENT) {
                return ""
            }
            return try {
                val param = pramString ?: ""
                if (param.isNotBlank()) {
                    JSONObject(param).optString("id", "") ?: ""
                } else {
                    ""
                }
            } catch (e: JSONException) {
                ""
            }
        }

    /**
     * Time the current event was last sent; sendNext uses it to hold back an immediate resend of
     * the same event.
     */
    private var sendStartTime = 0L
    private var requestStartTime = 0L
    /**
     * Number of successful sends with a non-blank url; it is reported in the statistics block.
     */
    private var incrementCount = 0
    protected var failedEventCount = 0
    private var lastLatency = 0f
    /**
     * The last* values hold details of the most recent success or failure, and attachStatistics
     * clears them after each report so each one is sent only once.
     */
    private var lastEventId = ""
    private var lastEventType = ""
    private var lastFailedEventId = ""
    private var lastFailedEventType = ""
    private var lastErrorReason = ""

    protected var eventListener: GlossomAdsEventListener? = null
    /**
     * RUNNING means a request or retry wait is in progress, and sendNext ignores calls while it
     * holds; PAUSE blocks both sending and the rescheduling in finishEvent.
     */
    protected var status = TrackerStat.IDLE

    private val sendRunnable = Runnable {
        sendNext()
    }

    protected val retryRunnable = Runnable {
        retryEvent()
    }

    /**
     * The handler is created lazily on first access, on a newly started HandlerThread, so all
     * posted sends, retries and queue work run on that one thread.
     */
    protected var handler: Handler? = null
        get() {
            if (field == null) {
                val handlerThread = HandlerThread(eventHandlerName).apply{
                    start()
                }
                field = Handler(handlerThread.looper)
            }
            return field
        }
        private set

    protected val uniqueId: String?
        get() = currentEvent?.optString(KEY_UNIQUE_ID, "")

    protected val pramString: String?
        get() = currentEvent?.optString(KEY_PRAM_STRING, "")

    protected val url: String?
        get() = currentEvent?.optString(KEY_URL, "")

    /**
     * The retry count is read back from the entry's string field, so a fresh entry without the key
     * gives 0.
     */
    protected val retryCount: Int
        get() = (currentEvent?.optString(KEY_RETRY_COUNT, "0") ?: "0").toInt()

    protected val retryTask: Runnable
        get() = retryRunnable

    /**
     * Falls back to 0 when the field is missing, blank or not a number.
     */
    protected val bodyCompression: Int
        get() = try {
            currentEvent?.optString(KEY_BODY_COMPRESSION, "0")?.takeIf{it.isNotBlank()}?.let{it.toIntOrNull()}
                ?:0
        } catch (e:Exception) {
            0
        }

    /**
     * Created once and reused for every loader; it decides between finishing and retrying the
     * current event.
     */
    private var loaderFinishListener: GlossomAdsLoader.OnLoaderFinishListener? = null
        get() {
            if (field == null) {
                field = object : GlossomAdsLoader.OnLoaderFinishListener {
                    override fun finishLoad(response: GlossomAdsResponse?) {
                        val url = response?.requestUrl ?: ""
                        val responseCode = response?.responseCode ?: 0
                        val isTimeout = response?.isTimeout ?: false
                        val isSuccess = response?.isSuccess?: false
                        if (url.isNotBlank()) {
                            // Latency in seconds from requestStartTime, for example 2350 ms gives
                            // 2.35.
                            lastLatency = (System.currentTimeMillis() - requestStartTime) / 1000F
                        }

                        // A failure with a url records the error, saves the response code and
                        // timeout flag in preferences for retryEvent to report, and returns
                        // without finishEvent, so the entry stays in the queue while it waits for
                        // its retry.
                        if (isTimeout || !isSuccess) {
                            val errmsg = response?.errorMessage ?: ""
                            LogUtil.v("adfurikun", "failed to send event url = ${GlossomAdsUtils.decode(url)}, reason = $errmsg")
                            if (url.isNotBlank()) {
                                lastErrorReason = errmsg
                                lastFailedEventId = eventId
                                lastFailedEventType = url
                                GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.getAppContext(), prefName, "response_code", responseCode)
                                GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.getAppContext(), prefName, "is_timeout", isTimeout)
                                retrySend()
                                return
                            } else {
                                eventListener?.let{listener->
                                    val decoded = GlossomAdsUtils.decode(url)
                                    if (decoded.isNotBlank()) {
                                        listener.onFinishEvent(decoded, false, uniqueId)
                                    } else {
                                        LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                                    }
                                }
                            }
                        } else {
                            if (url.isNotBlank()) {
                                incrementCount++
                                lastEventId = eventId
                                lastEventType = url
                            }
                            eventListener?.let{listener->
                                val decoded = GlossomAdsUtils.decode(url)
                                if (decoded.isNotBlank()) {
                                    listener.onFinishEvent(decoded, true, uniqueId)
                                } else {
                                    LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                                }
                            }
                            LogUtil.v("adfurikun", "send event url = " + GlossomAdsUtils.decode(url))
                        }
                        // Reached on success and on a failure with a blank url; the entry is
                        // removed and the next send is posted.
                        finishEvent()
                    }
                }
            }
            return field
        }

    init {
        // Backup queue files left from an earlier run are reopened, and each one calls
        // onQueueRestored when its restore completes, just like the main queue.
        val backupQueueFiles = FileUtil.findMatchingFileNames(AdfurikunSdk.getAppContext(), backupQueuePrefix, ".q")
        queue = GlossomAdsFileBasedQueue.getInstance(queueName, AdfurikunSdk.getAppContext(), handler, object : GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
            override fun onComplete() {
                onQueueRestored()
            }
        })

        for (queueName in backupQueueFiles) {
            val backupQueue = GlossomAdsFileBasedQueue.getInstance(queueName, AdfurikunSdk.getAppContext(), handler, object : GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
                override fun onComplete() {
                    onQueueRestored()
                }
            })
            backupQueues.add(backupQueue)
        }
    }

    /**
     * Public entry point that ignores any exception from clearing.
     */
    fun clearEventData() {
        try {
            clearAllData()
        } catch (e: Exception) {
        }
    }

    private fun resetState() {
        sendStartTime = 0
        status = TrackerStat.IDLE
    }

    protected fun clearAllData() {
        try {
            clearQueue()
            clearBackupQueues()
        } catch (e: Exception) {
        }
    }

    private fun clearBackupQueues() {
        for (backupQueue in backupQueues) {
            backupQueue.clear()
        }
        backupQueues.clear()
    }

    private fun clearQueue() {
        queue?.clear()
    }

    /**
     * Two entries match when their urls are equal; for POST their bodies must also be equal,
     * because entries for the same url can carry different bodies.
     */
    private fun isCurrentEvent(event: JSONObject?): Boolean {
        return if (event == null || currentEvent == null) {
            false
        } else {
            var isEqual = event.optString(KEY_URL, "") == url

            if (GlossomAdsLoader.HttpMethod.POST == httpMethod) {
                isEqual = isEqual && (event.optString(KEY_PRAM_STRING, "") == pramString)
            }

            isEqual
        }
    }

    /**
     * Full means strictly more than maxQueueingSize entries.
     */
    protected fun isQueueFull(queue: GlossomAdsFileBasedQueue): Boolean {
        return queue.size() > maxQueueingSize
    }

    /**
     * The file length in KB is compared with maxFileSize times 1024, so maxFileSize counts in
     * units of 1024 KB; for example, 5 allows up to 5120 KB.
     */
    protected fun isFileOversized(queue: GlossomAdsFileBasedQueue): Boolean {
        val file = File(queue.filePath)
        if (!file.exists()) return false

        val fileSizeKB = file.length().toDouble() / 1024
        return fileSizeKB > maxFileSize * 1024.0
    }

    /**
     * When the queue is too large, it moves remainQueuePercentage percent of its entries into a
     * new backup queue. For example, with 30 percent and 101 entries, remainingCount is 30 and
     * oldCount is 71. The first 71 polled entries are held aside, the next 30 go into the backup,
     * and the 71 are added back. If the percentage is 0 or less, the queue is emptied. Nothing
     * moves when either count would be 0.
     */
    protected fun moveOldEventsToBackup(queue: GlossomAdsFileBasedQueue?) {
        if (queue == null) return

        try {
            if (isQueueFull(queue) || isFileOversized(queue)) {
                if (remainQueuePercentage <= 0) {
                    queue.clear()
                    return
                }

                val size = queue.size()
                val remainingCount = (remainQueuePercentage * size / 100.0f).toInt()
                val oldCount = size - remainingCount

                if (oldCount > 0 && remainingCount > 0) {
                    val preservedEvents = mutableListOf<JSONObject?>()
                    for (i in 0 until oldCount) {
                        val event = queue.poll()
                        if (event != null) {
                            preservedEvents.add(event)
                        }
                    }

                    val backupQueue = createBackupQueue()
                    for (i in 0 until remainingCount) {
                        val event = queue.poll()
                        if (event != null) {
                            backupQueue?.add(event)
                        }
                    }
                    backupQueues.add(backupQueue!!)

                    for (event in preservedEvents) {
                        if (event != null) {
                            queue.add(event)
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * For EVENT trackers it stamps the POST body with the send time in seconds. When the body has
     * an "event" object, it also adds storage counts, the last error and retry count, and running
     * statistics. Without an "event" object, or when the JSON fails to parse, the body is returned
     * unchanged.
     */
    private fun attachStatistics(paramString: String?): String? {
        try {
            if (trackerType != TrackerType.EVENT) {
                return paramString
            }

            if (paramString.isNullOrBlank()) {
                return paramString
            }

            val paramData = JSONObject(paramString)
            paramData.put("event_send_time", System.currentTimeMillis() / 1000)
            val eventData = paramData.optJSONObject("event")
            if (eventData != null) {
                addStorageInfo(eventData)
                val status = JSONObject().apply {
                    put("last_error_reason", lastErrorReason)
                    put("retry_count", retryCount)
                }
                eventData.put("status", status)

                val statistics = JSONObject().apply {
                    put("runtime", ((System.currentTimeMillis() - startTime) / 1000f).toInt())
                    put("increment_count", incrementCount)
                    put("failed_event_count", failedEventCount)
                    put("last_failed_event_id", lastFailedEventId)
                    put("last_failed_event_type", lastFailedEventType)
                    put("last_latency", lastLatency)
                    put("last_event_id", lastEventId)
                    put("last_event_type", lastEventType)
                    put("queuing_event_count", queue?.size() ?: 0)
                }
                eventData.put("statistics", statistics)

                // Reset last values
                lastFailedEventId = ""
                lastFailedEventType = ""
                lastEventId = ""
                lastEventType = ""
                lastErrorReason = ""

                return paramData.toString()
            }
        } catch (e: JSONException) {
        }
        return paramString
    }

    /**
     * Only APP_INIT events that already have an "ext" object get the six file-count entries
     * appended to their "information" array; the array is created if it is missing.
     */
    private fun addStorageInfo(event: JSONObject?): JSONObject? {
        if (event == null || event.optString("type") != AdInfoEvent.EventType.APP_INIT.key) {
            return event
        }

        val extData = event.optJSONObject("ext")
        if (extData != null) {
            var informationArray = extData.optJSONArray("information")
            if (informationArray == null) {
                informationArray = JSONArray()
            }

            informationArray.put(JSONObject().put("key", "event_file_count").put("value", GlossomAdsUtils.getEventFileCount("event").toString()))
            informationArray.put(JSONObject().put("key", "event_failed_file_count").put("value", GlossomAdsUtils.getEventFileCount("event_failed").toString()))
            informationArray.put(JSONObject().put("key", "rtb_beacon_file_count").put("value", GlossomAdsUtils.getEventFileCount("beacon").toString()))
            informationArray.put(JSONObject().put("key", "rtb_beacon_failed_file_count").put("value", GlossomAdsUtils.getEventFileCount("beacon_failed").toString()))
            informationArray.put(JSONObject().put("key", "rtb_tracking_data_file_count").put("value", GlossomAdsUtils.getEventFileCount("tracking").toString()))
            informationArray.put(JSONObject().put("key", "rtb_tracking_data_failed_file_count").put("value", GlossomAdsUtils.getEventFileCount("tracking_failed").toString()))

            extData.put("information", informationArray)
        }
        return event
    }

    /**
     * Synchronized. If an event is already current, the same event is returned again, so an
     * unfinished or retrying entry is resent rather than skipped. Entries are only peeked; they
     * are removed later in finishEvent.
     */
    @Synchronized
    open protected fun loadNextEvent(): JSONObject? {
        var nextEvent = currentEvent

        if (nextEvent == null) {
            nextEvent = if (queue != null && queue!!.size() > 0) queue!!.peek() else null

            // If the main queue is empty, one backup queue is copied into it and then cleared, and
            // the head is peeked again.
            if (nextEvent == null && !backupQueues.isEmpty()) {
                val backupQueue = backupQueues.poll()
                backupQueue?.let {
                    for (event in it) {
                        queue?.add(event)
                    }
                }
                backupQueue?.clear()

                nextEvent = if (queue != null && queue!!.size() > 0) queue!!.peek() else null
            }
        }
        return nextEvent
    }

    private fun isSendBlocked(): Boolean {
        return status == TrackerStat.PAUSE || !GlossomAdsUtils.isConnected(AdfurikunSdk.getAppContext())
    }

    /**
     * Waits for a callback from the main queue and from each backup queue found in init; backup
     * queues created later use an empty listener and do not count.
     */
    private fun onQueueRestored() {
        restoredQueueCount++
        if (restoredQueueCount == 1 + backupQueues.size) {
            prepareNextEvent()
        }
    }

    protected open fun prepareNextEvent() {
        // With no share to keep, the backup queues are not used, so any that are left are emptied.
        if (remainQueuePercentage <= 0) {
            clearBackupQueues()
        }
        moveOldEventsToBackup(queue)
        currentEvent = loadNextEvent()
    }

    private fun removeCurrentEvent() {
        currentEvent?.let{event->
            queue?.remove(event)
        }
        currentEvent = null
    }

    /**
     * Runs from the retry delay posted in retrySend, reports the saved response code and timeout
     * flag to the listener, and then sends the same entry again.
     */
    private fun retryEvent() {
        if (isSendBlocked()) {
            return
        }

        val retryCount = retryCount
        val responseCode = GlossomAdsPreferencesUtil.getInt(AdfurikunSdk.getAppContext(), prefName, "response_code", -1)
        val isTimeout = GlossomAdsPreferencesUtil.getBoolean(AdfurikunSdk.getAppContext(), prefName, "is_timeout", false)

        eventListener?.let{listener->
            val decoded = GlossomAdsUtils.decode(url)
            if (decoded.isNotBlank()) {
                listener.onRetryEvent(decoded, retryCount, responseCode, isTimeout, uniqueId)
            } else {
                LogUtil.v("adfurikun", "retry event failed. decoded url is null")
            }
        }
        LogUtil.v("adfurikun", "retry event request (url = ${GlossomAdsUtils.decode(url)}, count = $retryCount)")
        sendCurrentEvent()
    }

    /**
     * Each backup queue gets a fresh name from the current millisecond time, and its restore
     * callback does nothing.
     */
    private fun createBackupQueue(): GlossomAdsFileBasedQueue? {
        val currentTimeMillis = System.currentTimeMillis()
        val backupQueueName = "$backupQueuePrefix$currentTimeMillis"

        return GlossomAdsFileBasedQueue.getInstance(backupQueueName, AdfurikunSdk.getAppContext(), handler, object : GlossomAdsFileBasedQueue.OnQueueRestoreCompleteListener {
            override fun onComplete() {
            }
        })
    }

    /**
     * The url is read once into a local so the blank check and the request use the same value.
     */
    private fun sendCurrentEvent() {
        if (!(url.isNullOrBlank())) {
            sendStartTime = System.currentTimeMillis()
        }
        val url = url
        eventListener?.onStartEvent(url, uniqueId)

        // An entry without a url cannot be sent, so it is reported as failed and removed.
        if (url.isNullOrBlank()) {
            eventListener?.onFinishEvent("", false, uniqueId)
            finishEvent()
            return
        }

        if (AdfurikunSdk.getAppContext() == null) {
            return
        }

        if (!(url.isNullOrBlank())) {
            requestStartTime = System.currentTimeMillis()
        }

        val loader: GlossomAdsLoader
        if (GlossomAdsLoader.HttpMethod.POST == httpMethod) {
            val paramString = attachStatistics(pramString)
            // Both connect and read timeouts are 15000 ms; only POST carries a body, which gets
            // statistics added first.
            loader = GlossomAdsDataLoader(handler, loaderFinishListener, url!!, httpMethod, paramString, 15000, 15000, bodyCompression)
        } else {
            loader = GlossomAdsDataLoader(handler, loaderFinishListener, url!!, httpMethod, 15000, 15000, bodyCompression)
        }

        // If the load cannot start, the entry stays current, the status returns to IDLE, and
        // sendNext is tried again after 1000 ms.
        if (!loader.load()) {
            eventListener?.let{listener->
                val decoded = GlossomAdsUtils.decode(url)
                if (decoded.isNotBlank()) {
                    listener.onFinishEvent(decoded, false, uniqueId)
                } else {
                    LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                }
            }

            loader.cancel()
            status = TrackerStat.IDLE
            handler?.removeCallbacks(sendRunnable)
            GlossomAdsHandlerUtils.postDelayed(handler, sendRunnable, 1000.toLong())
        }
    }

    protected open fun incrementRetryCount() {
        currentEvent?.put(KEY_RETRY_COUNT, (retryCount + 1).toString())
    }

    /**
     * The count is read before it is incremented, so the first retry waits 0 ms and the wait then
     * grows linearly. For example, with retryInterval 10, the third attempt (count 2) waits 20000
     * ms. The status stays RUNNING during the wait so sendNext does nothing. failedEventCount
     * increases only when the count equals maxRetryCount, so each entry is counted once. At or
     * above the limit, the entry is reported to onMaxRetryCount and removed.
     */
    protected open fun retrySend() {
        if (!GlossomAdsUtils.isConnected(AdfurikunSdk.getAppContext())) {
            return
        }

        status = TrackerStat.RUNNING

        val retryCount = retryCount
        incrementRetryCount()
        if (retryCount == maxRetryCount && !url.isNullOrBlank()) {
            failedEventCount++
        }
        if (retryCount >= maxRetryCount) {
            eventListener?.let{listener->
                val decoded = GlossomAdsUtils.decode(url)
                if (decoded.isNotBlank()) {
                    listener.onFinishEvent(decoded, false, uniqueId)
                } else {
                    LogUtil.v("adfurikun", "send finish event failed. decoded url is null")
                }
                listener.onMaxRetryCount(url, uniqueId, retryCount, pramString, bodyCompression)
            }
            finishEvent()
        } else {
            if (!GlossomAdsUtils.isConnected(AdfurikunSdk.getAppContext())) {
                return
            }

            val waitTime = (retryCount * retryInterval * 1000)
            LogUtil.v("adfurikun", "wait before retry event(${waitTime/1000} sec)")
            handler?.removeCallbacks(retryRunnable)
            GlossomAdsHandlerUtils.postDelayed(handler, retryTask, waitTime.toLong())
        }
    }

    /**
     * Removes the entry and clears the saved failure details, then schedules the next send unless
     * the tracker is paused.
     */
    protected open fun finishEvent() {
        removeCurrentEvent()

        GlossomAdsPreferencesUtil.setInt(AdfurikunSdk.getAppContext(), prefName, "response_code", -1)
        GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.getAppContext(), prefName, "is_timeout", false)

        if (status == TrackerStat.PAUSE) {
            return
        }

        status = TrackerStat.IDLE
        handler?.removeCallbacks(sendRunnable)
        handler?.post(sendRunnable)
    }

    /**
     * Does nothing while a send is in progress, while paused, or while there is no connection; an
     * empty queue returns the tracker to IDLE.
     */
    protected fun sendNext() {
        if (TrackerStat.RUNNING == status || isSendBlocked()) {
            return
        }

        val tempEvent = currentEvent
        currentEvent = loadNextEvent()

        if (currentEvent == null) {
            resetState()
            return
        }

        // The same event was sent recently; wait before sending it again
        if (isCurrentEvent(tempEvent) && System.currentTimeMillis() < sendStartTime + timeout * 1000) {
            handler?.removeCallbacks(sendRunnable)
            GlossomAdsHandlerUtils.postDelayed(handler, sendRunnable, timeout * 1000.toLong())
            status = TrackerStat.IDLE
            return
        }

        status = TrackerStat.RUNNING
        sendCurrentEvent()
    }

    /**
     * Runs on the handler thread. The body is stored only for POST trackers, and the compression
     * flag is stored as a string. The queue is trimmed after each add, and sendNext runs even if
     * building or adding the entry threw.
     */
    fun sendEvent(url: String?, params: String?, uniqueId: String? = null, bodyCompression: Int = 0) {
        handler?.post{
            try {
                val currentQueue = queue
                if (currentQueue != null) {
                    val eventData = HashMap<String, String>().apply {
                        put(KEY_URL, url ?: "")
                        if (!uniqueId.isNullOrBlank()) {
                            put(KEY_UNIQUE_ID, uniqueId)
                        }
                        if (GlossomAdsLoader.HttpMethod.POST == httpMethod && !params.isNullOrBlank()) {
                            put(KEY_PRAM_STRING, params)
                        }
                        put(KEY_BODY_COMPRESSION, bodyCompression.toString())
                    }
                    currentQueue.add(JSONObject(eventData))
                    moveOldEventsToBackup(currentQueue)
                }
            } catch (e: Exception) {
            }
            sendNext()
        }
    }

    fun setGlossomAdsEventListener(listener: GlossomAdsEventListener?) {
        eventListener = listener
    }

    enum class TrackerType {
        EVENT, BEACON, TRACKING
    }

    /**
     * PAUSE is never assigned in this class; it is only checked, in isSendBlocked and finishEvent.
     */
    protected enum class TrackerStat {
        IDLE, RUNNING, PAUSE
    }

    /**
     * onFinishEvent receives the decoded url, and onMaxRetryCount receives the raw url with the
     * body and compression flag, so the caller can keep the entry.
     */
    interface GlossomAdsEventListener {
        fun onStartEvent(url: String?, uniqueId: String?)

        fun onFinishEvent(url: String?, isSuccess: Boolean, uniqueId: String?)

        fun onRetryEvent(url: String?, retryCount: Int, responseCode: Int, isTimeout: Boolean, uniqueId: String?)

        fun onMaxRetryCount(url: String?, uniqueId: String?, retryCount: Int, body: String?, bodyCompression: Int)
    }
}
