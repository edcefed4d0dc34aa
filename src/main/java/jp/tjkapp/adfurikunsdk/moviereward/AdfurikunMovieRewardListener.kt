/*
 * Callbacks for the rewarded ad. Prepare success says whether manual mode is on. The others cover
 * prepare failure, start, finish, playback failure, and close, which tells whether the reward was
 * earned.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * リワードの準備・再生の結果を受け取るリスナー
 */
interface AdfurikunMovieRewardListener {
    fun onPrepareSuccess(isManualMode: Boolean)
    fun onPrepareFailure(error: AdfurikunMovieError?)
    fun onStartPlaying(data: MovieRewardData)
    fun onFinishedPlaying(data: MovieRewardData)
    fun onFailedPlaying(data: MovieRewardData, error: AdfurikunMovieError?)
    fun onAdClose(data: MovieRewardData, isRewarded: Boolean)
}
