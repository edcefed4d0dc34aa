/*
 * Writes each sent event to the verbose developer log, tagged with its type and appId.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 送ったイベントを開発者向けログに出す
 */
object AdfurikunEventNotification {
    fun notify(appId: String, eventType: String, body: String) {
        LogUtil.v("adfurikun", "event $eventType [$appId]: $body")
    }
}
