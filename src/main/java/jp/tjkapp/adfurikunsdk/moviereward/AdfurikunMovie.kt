/*
 * Base for full-screen ad objects. register stores this instance in AdfurikunSdk.mMovieMap under
 * its appId, replacing any earlier one. unregister removes the entry only while it still maps to
 * this instance.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 全画面広告の共通部分。広告枠IDごとにAdfurikunSdk.mMovieMapに登録する
 */
open class AdfurikunMovie(val appId: String?) {
    var mMediater: BaseMediatorCommon? = null

    protected fun register() {
        appId?.let { AdfurikunSdk.mMovieMap[it] = this }
    }

    protected fun unregister() {
        appId?.let { AdfurikunSdk.mMovieMap.remove(it, this) }
    }
}
