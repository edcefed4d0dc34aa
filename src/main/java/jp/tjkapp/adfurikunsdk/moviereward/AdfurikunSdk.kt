package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context

/**
 * SDK全体で共有する情報
 */
object AdfurikunSdk {
    var appContext: Context? = null
        private set

    /**
     * SDKの初期化。Applicationから一度呼び出す
     */
    @JvmStatic
    fun init(context: Context?) {
        context ?: return
        appContext = context.applicationContext ?: context
    }
}
