/*
 * Buffers timestamped debug log lines per app id and sends them in batches on a background handler
 * thread. setDebugLogEventInfo stores each app id's GetInfo and reads the enabled flag, byte limit
 * and Wi-Fi setting from its adInfo. Enabling schedules a task that drains the shared buffer every
 * interval. Disabling clears the buffer and quits the thread. Lines added before any config
 * arrives are kept, but they are sent only once debugLogEnabled is true and a GetInfo is stored
 * for their app id.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.HandlerThread
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

internal object AdfurikunDebugLogEventManager {

    /**
     * Milliseconds between periodic sends, which is also the delay before the first send after
     * each setDebugLogEventInfo call.
     */
    private const val SEND_INTERVAL_MILL = 10000
    /**
     * Chunk byte limit used until a config supplies debugLogMaxLength.
     */
    private const val DEBUG_LOG_MAX_LENGTH_DEFAULT = 4096

    /**
     * Three states: null buffers lines without sending, false drops new lines, and true lets the
     * periodic task send.
     */
    private var debugLogEnabled : Boolean? = null

    private var debugHandler: Handler? = null

    /**
     * Creates the handler lazily on a new HandlerThread, so after setDebugLogEventInfo quits the
     * thread, the next call starts a fresh one.
     */
    private fun getHandler(): Handler? {
        if (debugHandler == null) {
            HandlerThread("AdfurikunDebugLogEventManager").let {
                it.start()
                debugHandler = Handler(it.looper)
            }
        }
        return debugHandler
    }

    /**
     * Holds GetInfo per app id; at send time, lines for an app id with no entry are cleared from
     * the buffer and never sent.
     */
    private val getInfoMap: MutableMap<String, GetInfo> = Collections.synchronizedMap(HashMap())

    private val debugLogMap: MutableMap<String, MutableList<String>> = Collections.synchronizedMap(HashMap())

    /**
     * Counts bytes rather than chars, so a three-character Japanese string measures 9.
     */
    private fun getUtf8Length(string: String): Int {
        return string.toByteArray(Charsets.UTF_8).size
    }

    fun addDebugLogEvent(appId: String?, log: String) {
        // Logs are collected until the debug setting is known to be disabled
        if (debugLogEnabled != false) {
            try {
                if (appId == null || appId.isBlank()) {
                    return
                }
                // The map is locked while a line is added, as sendDebugLogEvent takes the lists.
                synchronized(debugLogMap) {
                    if (!debugLogMap.containsKey(appId)) {
                        debugLogMap[appId] = mutableListOf()
                    }

                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

                    debugLogMap[appId]?.add(sdf.format(Date()) + " " + log)
                }

            } catch (e: Exception) {
            }
        }
    }

    fun sendDebugLogEvent() {
        try {
            // While the flag is still null this returns without clearing, so lines keep piling up
            // until a config arrives.
            if (debugLogMap.isEmpty() || debugLogEnabled != true) {
                return
            }
            val targetMap = mutableMapOf<String, MutableList<String>>()
            synchronized(debugLogMap) {
                // When logSendOnlyWifi is 1 and the connection state is not 1, nothing is copied,
                // and the clear below discards those lines instead of retrying them.
                if (logSendOnlyWifi != 1 || Util.getConnectionState(AdfurikunSdk.connectivityManager) == 1) {
                    targetMap.putAll(debugLogMap)
                }
                // Clearing under the same lock hands each line to at most one send.
                debugLogMap.clear()
            }
            if (targetMap.isEmpty()) {
                return
            }

            targetMap.forEach { (key, loglist) ->
                getInfoMap[key]?.let { getInfo ->
                    val stringBuilder = StringBuilder()
                    val ln = System.getProperty("line.separator")
                    // Lines are packed into chunks of at most logMaxLength UTF-8 bytes; the last
                    // line is always appended and sent even if it makes that chunk exceed the
                    // limit. A first line alone over the limit goes out as a chunk of its own.
                    loglist.forEachIndexed { i, log ->
                        if (i == loglist.size - 1) {
                            stringBuilder.append(log)
                            AdfurikunEventTracker.sendDebugLog(getInfo, stringBuilder.toString())
                        } else {
                            // The separator of the incoming line is not counted. With limit 8 and
                            // lines "abcd", "efgh", "ij": "abcd\n" is 5 bytes, and 5+4=9>8 sends
                            // it. The last step then sends "efgh\nij".
                            if (stringBuilder.isNotEmpty() && logMaxLength < getUtf8Length(stringBuilder.toString()) + getUtf8Length(log)) {
                                AdfurikunEventTracker.sendDebugLog(getInfo, stringBuilder.toString())
                                stringBuilder.clear()
                                stringBuilder.append(log).append(ln)
                            } else {
                                stringBuilder.append(log).append(ln)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Both values are overwritten from adInfoConfig by setDebugLogEventInfo.
     */
    private var logMaxLength: Int = DEBUG_LOG_MAX_LENGTH_DEFAULT
    private var logSendOnlyWifi: Int = 1

    /**
     * Reschedules itself after each send; removeCallbacks first keeps at most one pending copy on
     * the queue.
     */
    private val periodicSendTask = object : Runnable {
        override fun run() {
            sendDebugLogEvent()
            getHandler()?.removeCallbacks(this)
            getHandler()?.postDelayed(this, SEND_INTERVAL_MILL.toLong())
        }
    }

    fun setDebugLogEventInfo(getInfo: GetInfo) {
        try {
            // The config of the most recent call sets the shared flags for every app id.
            getInfoMap[getInfo.appId] = getInfo
            getInfo.adInfo?.apply {
                // Enabled only when a DEBUG event entry exists with isValid 1; a GetInfo without
                // adInfo leaves the earlier settings in place.
                debugLogEnabled =  adInfoEventMap.containsKey(AdInfoEvent.EventType.DEBUG.key)
                        && adInfoEventMap[AdInfoEvent.EventType.DEBUG.key]?.isValid == 1
                logMaxLength = adInfoConfig.debugLogMaxLength
                logSendOnlyWifi = adInfoConfig.debugLogSendOnlyWifi
            }
            // Dropping the pending task stops repeated calls from stacking periodic tasks.
            debugHandler?.removeCallbacks(periodicSendTask)
            if (debugLogEnabled == true) {
                getHandler()?.postDelayed(periodicSendTask, SEND_INTERVAL_MILL.toLong())
            } else {
                debugLogMap.clear()
                // The handler's thread is quit and the reference dropped.
                debugHandler?.looper?.quit()
                debugHandler = null
            }
        } catch (e: Exception) {
        }
    }
}
