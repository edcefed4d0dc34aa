/*
 * Lets callers schedule delayed work without checking the handler for null first.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler

object GlossomAdsHandlerUtils {
    /** handlerが無い時は何もしない */
    fun postDelayed(handler: Handler?, runnable: Runnable, delayMillis: Long) {
        handler?.postDelayed(runnable, delayMillis)
    }
}
