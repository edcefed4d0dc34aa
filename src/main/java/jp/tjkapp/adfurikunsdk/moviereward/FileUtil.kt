/*
 * Stores SDK state on the device in one private SharedPreferences file and in files under the
 * app's filesDir. Every accessor goes through pref(). When the SDK has no app context, reads
 * return their defaults and writes are dropped without error. Many keys end in the app id, so each
 * app id keeps its own values. Writes go through edit(), which commits with apply(). The groups
 * cover native SDK state, identifiers, event endpoints, fullscreen playback times, delivery info
 * caching and API switching, frequency counters, played RTB contents, and event queue tuning.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.UUID

/**
 * SDKが端末に保存する情報(SharedPreferencesとファイル)
 */
class FileUtil {
    /**
     * アドネットワークSDKの状態。初期化中に落ちた場合は次回起動時に報告する
     */
    enum class AdnwState(val value: String) {
        /**
         * The value is written as the middle field of each entry that saveAdnwState stores.
         */
        NOTHING("nothing"),
        INITIALIZING("initializing")
    }

    /**
     * 全画面広告の直近の再生時刻
     */
    class FullscreenAdTimeInfo(
        val adnetworkKey: String,
        val playStartTime: Date?,
        val finishTime: Date?,
        val closeTime: Date?,
        val playFailTime: Date?
    )

    companion object {
        private const val PREF_NAME = "adfurikun_file_util"
        private const val CACHE_DIR = "adfurikun"
        private const val EVENT_DIR = "adfurikun_event"

        /**
         * Used by eventMaxFileSize until saveEventMaxFileSize stores a value; the same pattern
         * holds for the defaults below.
         */
        private const val DEFAULT_EVENT_MAX_FILE_SIZE = 2 // MB
        private const val DEFAULT_EVENT_MAX_QUEUEING_SIZE = 1000
        private const val DEFAULT_RESEND_MIN_INTERVAL = 60 // sec
        private const val DEFAULT_RETRY_COUNT_FOR_REMOVE = 10
        private const val DEFAULT_REMAIN_QUEUE_PERCENTAGE = 20
        /**
         * One hour; saveInfoApiFallbackTime multiplies it by 1000 to get milliseconds.
         */
        private const val DEFAULT_INFO_API_FALLBACK_DURATION = 3600 // sec

        /**
         * Null while the SDK has no app context, which makes every getter below fall back to its
         * default.
         */
        private fun pref(): SharedPreferences? =
            AdfurikunSdk.getAppContext()?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        /**
         * Runs block on one editor and commits it with apply(), which updates memory at once and
         * writes to disk in the background; does nothing when pref() is null.
         */
        private fun edit(block: SharedPreferences.Editor.() -> Unit) {
            pref()?.edit()?.apply { block() }?.apply()
        }

        private fun getInt(key: String, default: Int): Int = pref()?.getInt(key, default) ?: default

        private fun getLong(key: String, default: Long): Long = pref()?.getLong(key, default) ?: default

        private fun getBoolean(key: String, default: Boolean): Boolean = pref()?.getBoolean(key, default) ?: default

        /**
         * Null both when the key is missing and when there is no context.
         */
        private fun getString(key: String): String? = pref()?.getString(key, null)

        // ---- ADNWの状態 ("key#state#time") ----

        fun saveAdnwState(appId: String, adNetworkKey: String, state: AdnwState) {
            val key = "adnw_state_$appId"
            // Each entry is "key#state#seconds". filterNot builds a new collection, so any earlier
            // entry for this network is dropped and the set from preferences is not changed in
            // place; the set keeps at most one entry per network.
            val states = (pref()?.getStringSet(key, null) ?: emptySet()).filterNot { it.startsWith("$adNetworkKey#") }.toMutableSet()
            // Time is stored in whole seconds, truncated from milliseconds.
            states.add("$adNetworkKey#${state.value}#${System.currentTimeMillis() / 1000}")
            edit { putStringSet(key, states) }
        }

        /**
         * Null when nothing is stored; removeAdnwState clears the whole set for the app, not one
         * network.
         */
        fun getAdnwStates(appId: String): Set<String>? = pref()?.getStringSet("adnw_state_$appId", null)

        fun removeAdnwState(appId: String) = edit { remove("adnw_state_$appId") }

        // ---- 識別子 ----

        /** 端末ごとに一度だけ作るID */
        @Synchronized
        fun getAdfTrackingId(): String {
            // The first call generates and stores a random UUID. @Synchronized keeps two
            // concurrent first calls in this process from creating different ids. Without an app
            // context nothing is saved, so each call returns a new UUID.
            getString("adf_tracking_id")?.let { return it }
            val id = UUID.randomUUID().toString()
            edit { putString("adf_tracking_id", id) }
            return id
        }

        /**
         * Empty when no session was saved; MovieMediator saves a new id each time one is created.
         */
        fun getSessionId(appId: String): String = getString("session_id_$appId") ?: ""

        fun saveSessionId(appId: String, sessionId: String) = edit { putString("session_id_$appId", sessionId) }

        // ---- 情報取得APIで配られたイベント送信先 ----

        fun saveEventInfo(appId: String, eventType: String, url: String?, isValid: Int) = edit {
            // A null url is stored as an empty string, so the key exists and getEventUrl returns
            // "" rather than null.
            putString("event_url_${eventType}_$appId", url ?: "")
            // Only an isValid of exactly 1 counts as valid; 0, 2 or -1 all store false.
            putBoolean("event_valid_${eventType}_$appId", isValid == 1)
        }

        private fun getEventUrl(appId: String, eventType: String): String? = getString("event_url_${eventType}_$appId")

        /**
         * Null when the flag was never saved, so callers can tell "unknown" from false.
         */
        private fun isEventValid(appId: String, eventType: String): Boolean? =
            pref()?.takeIf { it.contains("event_valid_${eventType}_$appId") }?.getBoolean("event_valid_${eventType}_$appId", false)

        /**
         * Unlike the launch getter, this one turns a missing URL into an empty string.
         */
        fun getSevereEventUrl(appId: String): String = getEventUrl(appId, AdInfoEvent.EventType.SEVERE.key) ?: ""

        fun isSevereEventValid(appId: String): Boolean? = isEventValid(appId, AdInfoEvent.EventType.SEVERE.key)

        fun getLaunchEventUrl(appId: String): String? = getEventUrl(appId, AdInfoEvent.EventType.LAUNCH.key)

        fun isLaunchEventValid(appId: String): Boolean? = isEventValid(appId, AdInfoEvent.EventType.LAUNCH.key)

        /** クラッシュはアプリ全体で一つなので、直近に配られた送信先を使う */
        fun saveCrashEventUrl(url: String?) = edit { putString("crash_event_url", url ?: "") }

        fun getCrashEventUrl(): String? = getString("crash_event_url")

        // ---- 全画面広告の再生時刻 ----

        fun getFullscreenAdTimeInfo(appId: String?): FullscreenAdTimeInfo? {
            // The network key marks that some time was recorded; without it, null is returned even
            // if time keys remain.
            val key = getString("fullscreen_adnw_$appId") ?: return null
            // Times are milliseconds; a missing or 0 value becomes null, so only recorded events
            // get a Date.
            fun date(name: String) = getLong("fullscreen_${name}_$appId", 0L).takeIf { it > 0 }?.let { Date(it) }
            return FullscreenAdTimeInfo(key, date("start"), date("finish"), date("close"), date("fail"))
        }

        fun clearFullscreenAdStatusTime(appId: String?) = edit {
            // Removes the network key and all four time keys, so the next getFullscreenAdTimeInfo
            // returns null.
            listOf("adnw", "start", "finish", "close", "fail").forEach { remove("fullscreen_${it}_$appId") }
        }

        /**
         * Each call rewrites the network key along with one time, so the stored key is the network
         * of the most recent call.
         */
        private fun setFullscreenTime(appId: String, adNetworkKey: String, name: String) = edit {
            putString("fullscreen_adnw_$appId", adNetworkKey)
            putLong("fullscreen_${name}_$appId", System.currentTimeMillis())
        }

        fun setPlayStartTimeInfo(appId: String, adNetworkKey: String) = setFullscreenTime(appId, adNetworkKey, "start")

        fun setFinishTimeInfo(appId: String, adNetworkKey: String) = setFullscreenTime(appId, adNetworkKey, "finish")

        fun setCloseTimeInfo(appId: String, adNetworkKey: String) = setFullscreenTime(appId, adNetworkKey, "close")

        fun setPlayFailTimeInfo(appId: String, adNetworkKey: String) = setFullscreenTime(appId, adNetworkKey, "fail")

        // ---- 情報取得APIのキャッシュ ----

        private fun cacheDir(): File? = AdfurikunSdk.getAppContext()?.let { File(it.filesDir, CACHE_DIR) }

        /**
         * When there is no context, cacheDir() is null and File(null, name) treats the name as a
         * path relative to the working directory.
         */
        fun getGetInfoFilePath(appId: String): String = File(cacheDir(), "getinfo_$appId.json").path

        /**
         * Zero means never updated.
         */
        fun getGetInfoUpdateTime(appId: String): Long = getLong("getinfo_update_time_$appId", 0L)

        fun saveGetInfoUpdateTime(appId: String, time: Long) = edit { putLong("getinfo_update_time_$appId", time) }

        /** 保存した情報とその更新時刻を全て消す */
        fun clearCacheData() {
            // Deletes only entries directly inside the cache directory; listFiles is null when the
            // directory is missing, and then nothing happens.
            cacheDir()?.listFiles()?.forEach { it.delete() }
            pref()?.let { p ->
                val keys = p.all.keys.filter { it.startsWith("getinfo_update_time_") }
                edit { keys.forEach { remove(it) } }
            }
        }

        fun loadStringFile(path: String): String? {
            val file = File(path)
            return try {
                // Null both for a missing file and for a read error; readText decodes as UTF-8.
                if (file.exists()) file.readText() else null
            } catch (e: IOException) {
                null
            }
        }

        @Throws(IOException::class)
        fun saveStringFile(path: String, content: String?) {
            val file = File(path)
            // Creates parent directories as needed; null content writes an empty file rather than
            // deleting it, and IO errors reach the caller.
            file.parentFile?.mkdirs()
            file.writeText(content ?: "")
        }

        fun deleteFile(path: String) {
            // The result of delete is ignored, so a missing file is not an error.
            File(path).delete()
        }

        // ---- 情報取得API(info/getinfo)の切り替え ----

        /** 前回のinfo失敗からこの時刻まではgetinfoを使う */
        fun getInfoApiFallbackTime(appId: String): Long = getLong("info_api_fallback_time_$appId", 0L)

        fun saveInfoApiFallbackTime(appId: String) {
            // The deadline is now plus the saved duration; the default of 3600 s gives now +
            // 3,600,000 ms.
            val duration = getInt("info_api_fallback_duration_$appId", DEFAULT_INFO_API_FALLBACK_DURATION)
            // Multiplying by 1000L keeps the math in Long; an Int product would overflow above
            // about 2,147,483 seconds.
            edit { putLong("info_api_fallback_time_$appId", System.currentTimeMillis() + duration * 1000L) }
        }

        fun saveInfoApiFallbackDuration(appId: String, seconds: Int?) = edit {
            // A null duration resets to the one-hour default rather than keeping the old value.
            putInt("info_api_fallback_duration_$appId", seconds ?: DEFAULT_INFO_API_FALLBACK_DURATION)
        }

        /** infoを使う設定はSDKのバージョンごと。更新後は一度getinfoに戻る */
        fun isUseInfoApi(appId: String): Boolean =
            getBoolean("use_info_api_$appId", false) && getString("use_info_api_version_$appId") == AdfurikunSdk.getVersion()

        /**
         * Stores the current SDK version with the flag; isUseInfoApi and
         * isPreviousVersionUseInfoApi both compare against it.
         */
        fun saveUseInfoApi(appId: String, use: Boolean) = edit {
            putBoolean("use_info_api_$appId", use)
            putString("use_info_api_version_$appId", AdfurikunSdk.getVersion())
        }

        fun isPreviousVersionUseInfoApi(appId: String): Boolean {
            // A missing version means the flag was never saved, so the result is false; otherwise
            // it is true only when the flag is on and was set under a different SDK version.
            val version = getString("use_info_api_version_$appId") ?: return false
            return getBoolean("use_info_api_$appId", false) && version != AdfurikunSdk.getVersion()
        }

        /**
         * Removes both keys, so isUseInfoApi and isPreviousVersionUseInfoApi both return false
         * afterwards.
         */
        fun removePreviousVersionUseInfoApi(appId: String) = edit {
            remove("use_info_api_$appId")
            remove("use_info_api_version_$appId")
        }

        /**
         * Only true is ever written; removing the key stands for off.
         */
        fun saveAdfAutoLoadModeCache(appId: String) = edit { putBoolean("auto_load_mode_$appId", true) }

        fun removeAdfAutoLoadModeCache(appId: String) = edit { remove("auto_load_mode_$appId") }

        /** 広告を使っている間だけ立てる。次の読み込みで立っていれば、落ちたとみてキャッシュを使わない */
        fun saveAdfCrashFlg(appId: String?) = edit { putBoolean("adf_crash_flg_$appId", true) }

        fun removeAdfCrashFlg(appId: String?) = edit { remove("adf_crash_flg_$appId") }

        /**
         * False when the flag was removed or never set.
         */
        fun isAdfCrashFlg(appId: String?): Boolean = getBoolean("adf_crash_flg_$appId", false)

        // ---- 頻度 ----

        fun removePlaybackFrequencyInfo() {
            pref()?.let { p ->
                val keys = p.all.keys.filter { it.startsWith("playback_frequency") }
                edit { keys.forEach { remove(it) } }
            }
        }

        /** 今日の再生回数 */
        fun getPlaybackFrequency(appId: String?): Int =
            if (getString("playback_frequency_date_$appId") == Util.getFrequencyDate().toString()) getInt("playback_frequency_$appId", 0) else 0

        fun savePlaybackFrequency(appId: String?) {
            // Reads today's count first, so a stale date restarts at 1. For example, a stored date
            // of yesterday with 5 becomes today's date with 1.
            val count = getPlaybackFrequency(appId) + 1
            edit {
                putString("playback_frequency_date_$appId", Util.getFrequencyDate().toString())
                putInt("playback_frequency_$appId", count)
            }
        }

        /** 再生間隔を数える回数 */
        fun getPlaybackFrequencyInterval(appId: String?): Int = getInt("playback_frequency_interval_$appId", 0)

        /**
         * Increments with no date check, so this count only resets through
         * removePlaybackFrequencyInfo.
         */
        fun savePlaybackFrequencyInterval(appId: String?) =
            edit { putInt("playback_frequency_interval_$appId", getPlaybackFrequencyInterval(appId) + 1) }

        /**
         * Clearing the date makes the next incrementInHouseAdFrequency treat the day as new and
         * drop every per-ad count.
         */
        fun removeInHouseAdLastImpDate() = edit { remove("inhouse_ad_last_imp_date") }

        /** 自社広告を最後に再生した日(yyyyMMdd) */
        fun getInHouseAdLastImpDate(): String? = getString("inhouse_ad_last_imp_date")

        /** 最後に再生した日の、広告(user_ad_id)ごとの再生回数 */
        fun getInHouseAdFrequency(userAdId: String?): Int = getInt("inhouse_ad_frequency_$userAdId", 0)

        /** 再生回数を一つ増やす。最後に再生した日が今日でなければ、全ての広告の回数を0から数え直す */
        @Synchronized
        fun incrementInHouseAdFrequency(userAdId: String?) {
            val today = Util.getFrequencyDate().toString()
            // Without preferences nothing is counted.
            val p = pref() ?: return
            // Compares against the string form of Util.getFrequencyDate(), the same form written
            // below.
            val isToday = p.getString("inhouse_ad_last_imp_date", null) == today
            // On a new day every per-ad counter is removed, not only the one being incremented.
            val stale = if (isToday) emptyList() else p.all.keys.filter { it.startsWith("inhouse_ad_frequency_") }
            // For example, last date yesterday with ad A at 3 removes all counters and sets A to
            // 1; on the same day A goes from 3 to 4.
            val count = if (isToday) getInHouseAdFrequency(userAdId) else 0
            edit {
                stale.forEach { remove(it) }
                putString("inhouse_ad_last_imp_date", today)
                putInt("inhouse_ad_frequency_$userAdId", count + 1)
            }
        }

        // ---- RTB広告の再生済みの中身 ----

        fun isRTBAdPlayedContentId(appId: String, contentId: String): Boolean =
            pref()?.getStringSet("rtb_played_content_ids_$appId", null)?.contains(contentId) == true

        /**
         * Edits a copy of the stored set and writes it back; the lock keeps two concurrent saves
         * in this process from losing each other's id.
         */
        @Synchronized
        fun saveRTBAdPlayedContentId(appId: String, contentId: String) {
            val key = "rtb_played_content_ids_$appId"
            val ids = (pref()?.getStringSet(key, null) ?: emptySet()).toMutableSet()
            ids.add(contentId)
            edit { putStringSet(key, ids) }
        }

        // ---- イベント送信キュー ----

        val eventMaxFileSize: Int
            get() = getInt("event_max_file_size", DEFAULT_EVENT_MAX_FILE_SIZE)

        /**
         * Like the other tuning getters, this reads preferences on every access, so a value saved
         * below applies on the next read.
         */
        val eventMaxQueueingSize: Int
            get() = getInt("event_max_queueing_size", DEFAULT_EVENT_MAX_QUEUEING_SIZE)

        val remainQueuePercentage: Int
            get() = getInt("remain_queue_percentage", DEFAULT_REMAIN_QUEUE_PERCENTAGE)

        val resendMinInterval: Int
            get() = getInt("resend_min_interval", DEFAULT_RESEND_MIN_INTERVAL)

        val retryCountForRemove: Int
            get() = getInt("retry_count_for_remove", DEFAULT_RETRY_COUNT_FOR_REMOVE)

        /**
         * The setters store values as given, with no range check.
         */
        fun saveEventMaxFileSize(size: Int) = edit { putInt("event_max_file_size", size) }

        fun saveEventMaxQueueingSize(size: Int) = edit { putInt("event_max_queueing_size", size) }

        fun saveResendMinInterval(interval: Int) = edit { putInt("resend_min_interval", interval) }

        fun saveRetryCountForRemove(count: Int) = edit { putInt("retry_count_for_remove", count) }

        fun saveRemainQueuePercentage(percentage: Int) = edit { putInt("remain_queue_percentage", percentage) }

        /** キューのファイルを置くディレクトリ */
        fun getEventDir(context: Context?): File? = context?.let { File(it.filesDir, EVENT_DIR) }

        /**
         * Empty when the context or the directory is missing. Matching uses the file name only;
         * for example, prefix "ev" and suffix ".q" match "ev_1.q".
         */
        fun findMatchingFiles(context: Context?, prefix: String, suffix: String): List<File> =
            getEventDir(context)?.listFiles()?.filter { it.name.startsWith(prefix) && it.name.endsWith(suffix) } ?: emptyList()

        /** 拡張子を除いた名前 */
        fun findMatchingFileNames(context: Context?, prefix: String, suffix: String): List<String> =
            findMatchingFiles(context, prefix, suffix).map { it.name.removeSuffix(suffix) }
    }
}
