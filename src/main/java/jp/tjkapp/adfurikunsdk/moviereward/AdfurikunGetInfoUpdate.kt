/*
 * Throttles forced refreshes per appId. A refresh runs only if none ran within intervalMs.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 起動時キャッシュを使う広告枠の配信情報を、有効期限に関係なく裏で取り直す。
 * 同じ広告枠はintervalMsの間に一度だけ
 */
object AdfurikunGetInfoUpdate {
    private val lastUpdateTimes = ConcurrentHashMap<String, Long>()

    fun update(appId: String, userAgent: String, intervalMs: Long) {
        val now = System.currentTimeMillis()
        val last = lastUpdateTimes[appId]
        if (last != null && now - last < intervalMs) return
        // Recorded before the refresh starts, so a failing refresh still counts. For example, with
        // interval 60000, calls at 0 and 30000 skip the second.
        lastUpdateTimes[appId] = now
        // A blank stored session ID is replaced by a random UUID.
        GetInfo(appId, userAgent, -1, FileUtil.getSessionId(appId).ifBlank { UUID.randomUUID().toString() }).forceUpdate()
    }
}
