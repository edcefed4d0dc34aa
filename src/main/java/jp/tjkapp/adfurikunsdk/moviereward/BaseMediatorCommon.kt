/*
 * Holds the state one ad slot shares between a mediator and its workers: fetched delivery info,
 * created and playable workers, and the handler.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler

/**
 * 一つの広告枠の配信情報とワーカーをまとめるメディエーターの共通部分
 */
open class BaseMediatorCommon(val appId: String, val adType: Int) {
    var mGetInfo: GetInfo? = null
    /** 作ったワーカー */
    var mWorkerList: MutableList<AdNetworkWorkerCommon>? = null
    /** 再生できるワーカー */
    var mPlayableList: MutableList<AdNetworkWorkerCommon>? = null
    var mHandler: Handler? = null
    /** 広告を出す領域の大きさ(ネイティブ広告) */
    var mViewHolder: AdfurikunViewHolder? = null
}
