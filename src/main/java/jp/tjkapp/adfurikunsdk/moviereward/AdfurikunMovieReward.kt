package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/**
 * リワード広告
 *
 * @param appId 広告枠ID
 * @param activity 再生に使うActivity
 * @param isManual trueの時はload()を呼んだ時だけ読み込む
 */
class AdfurikunMovieReward(appId: String?, activity: Activity?, private val isManual: Boolean) {
    private val mAppId: String? = appId
    private var mActivity: Activity? = activity
    private var mListener: AdfurikunMovieRewardListener? = null

    val isPrepared: Boolean
        get() = false

    fun setAdfurikunMovieRewardListener(listener: AdfurikunMovieRewardListener) {
        mListener = listener
    }

    fun removeAdfurikunMovieRewardListener() {
        mListener = null
    }

    fun load() {
    }

    fun play() {
        play(emptyMap())
    }

    fun play(customParams: Map<String, Any?>) {
    }

    fun onDestroy() {
        mListener = null
        mActivity = null
    }
}
