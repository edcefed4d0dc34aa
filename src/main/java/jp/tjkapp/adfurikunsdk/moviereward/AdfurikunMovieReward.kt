/*
 * Public rewarded-ad object. The constructor initialises the SDK, validates the appId and builds a
 * MovieMediator for ad type 12, which does the loading and playback. This class forwards load,
 * play and listener changes to it. When the appId fails validation the mediator is null, and load
 * and play answer the listener with INVALID_APP_ID instead.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * リワード広告
 *
 * @param appId 広告枠ID
 * @param activity 再生に使うActivity
 * @param isManual trueの時はload()を呼んだ時だけ読み込む。falseの時は作った時と閉じた後に読み込む
 */
class AdfurikunMovieReward(appId: String?, activity: Activity?, private val isManual: Boolean) : AdfurikunMovie(appId) {
    private var mListener: AdfurikunMovieRewardListener? = null
    private val mediator: MovieMediator?

    init {
        AdfurikunSdk.init(activity)
        activity?.let { AdfurikunSdk.setActivity(it) }
        // Validation runs first. The null check then lets appId be passed on as non-null.
        mediator = if (AdfurikunEventTracker.validateAppIdAndSendIfSevere(appId) && appId != null) {
            MovieMediator(appId, 12, isManual)
        } else {
            null
        }
        mMediater = mediator
        register()
        // In automatic mode loading begins inside the constructor, before any listener can be set.
        if (!isManual) load()
    }

    /** 読み込みが済み、再生できるか */
    val isPrepared: Boolean
        get() = mediator?.isPrepared == true

    fun setAdfurikunMovieRewardListener(listener: AdfurikunMovieRewardListener) {
        mListener = listener
        // The listener is also kept here so the null-mediator paths can still report errors.
        mediator?.listener = listener
    }

    fun removeAdfurikunMovieRewardListener() {
        mListener = null
        mediator?.listener = null
    }

    fun load() {
        if (mediator == null) {
            mListener?.onPrepareFailure(AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.INVALID_APP_ID))
            return
        }
        mediator.load()
    }

    fun play() {
        play(emptyMap())
    }

    fun play(customParams: Map<String, Any?>) {
        if (mediator == null) {
            mListener?.onFailedPlaying(MovieRewardData(appId), AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.INVALID_APP_ID))
            return
        }
        mediator.play(customParams)
    }

    fun onDestroy() {
        mListener = null
        mediator?.destroy()
        // The shared reference is cleared before this object leaves the map.
        mMediater = null
        unregister()
    }
}
