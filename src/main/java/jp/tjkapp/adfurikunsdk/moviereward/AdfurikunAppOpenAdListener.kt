/*
 * Callbacks an app receives for an app-open ad: prepare success or failure by appId, then the
 * start, failure and close of playback with its AppOpenAdData.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * アプリ起動広告の準備・表示の結果を受け取るリスナー
 */
interface AdfurikunAppOpenAdListener {
    fun onPrepareSuccess(appId: String?)
    fun onPrepareFailure(appId: String?, error: AdfurikunMovieError)
    fun onStartPlaying(data: AppOpenAdData)
    fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?)
    fun onAdClose(data: AppOpenAdData)
}
