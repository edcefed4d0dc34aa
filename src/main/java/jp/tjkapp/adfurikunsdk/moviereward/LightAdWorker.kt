/*
 * Connects an ad network's native SDK to the mediator: init wires one delivery detail and the
 * mediator into the common worker, and subclasses call the notify methods as their SDK reports
 * events. Click and viewable events go to the event tracker with the mediator's delivery info. A
 * click then reaches the listener; a viewable event goes only to the tracker. After destroy, the
 * listener and mediator are null, so notifications reach no listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import jp.tjkapp.adfurikunsdk.moviereward.tracker.event.AdfurikunEventTracker

/**
 * 軽いネイティブ広告のワーカー。広告のビューはアドネットワークのSDKが作り、読み込んだ広告の情報(部品)で渡す。
 * 読み込み・クリック・再生の結果をリスナーに知らせる
 */
abstract class LightAdWorker : AdNetworkWorkerCommon() {
    /**
     * ワーカーからアプリへの通知
     */
    interface WorkerListener {
        fun onLoadSuccess(worker: LightAdWorker, adInfo: AdfurikunNativeAdInfo)
        fun onLoadFail(worker: LightAdWorker, error: AdNetworkError)
        fun onStartPlaying(worker: LightAdWorker)
        fun onFinishPlaying(worker: LightAdWorker, isFinished: Boolean)
        fun onClick(worker: LightAdWorker)
    }

    private var workerListener: WorkerListener? = null
    private var mediator: BaseMediatorCommon? = null

    /**
     * 配信情報の一件とメディエーター(アプリ、広告枠の種類)を受け取り、アドネットワークSDKを初期化する
     */
    fun init(adInfoDetail: AdInfoDetail, mediator: BaseMediatorCommon, listener: WorkerListener?) {
        // initCommon runs first, then the app id and ad type are set from the mediator, and
        // initWorker runs last, after all of them.
        initCommon(adInfoDetail)
        this.mediator = mediator
        workerListener = listener
        setAppId(mediator.appId)
        setAdType(mediator.adType)
        initWorker()
    }

    /** 広告のビュー。SDKが広告の部品でビューを渡す時はnull */
    abstract fun getAdView(): View?

    /** 広告のビューの大きさを変える */
    abstract fun changeAdSize(width: Int, height: Int)

    /**
     * Null after destroy, so tracking calls made later get no delivery info.
     */
    private fun getInfo(): GetInfo? = mediator?.mGetInfo

    /** アプリが止まる時(ActivityのonPause) */
    open fun pause() {}

    /** アプリが戻った時(ActivityのonResume) */
    open fun resume() {}

    override fun destroy() {
        super.destroy()
        workerListener = null
        mediator = null
    }

    /** 読み込みに成功した。広告の情報を渡す */
    fun notifyLoadSuccess(adInfo: AdfurikunNativeAdInfo) {
        workerListener?.onLoadSuccess(this, adInfo)
    }

    /** 読み込み(または表示)に失敗した */
    fun notifyLoadFail(error: AdNetworkError) {
        workerListener?.onLoadFail(this, error)
    }

    /** 広告がクリックされた */
    fun notifyClick() {
        // Sends the click event before telling the listener, so it is recorded even when no
        // listener is attached.
        AdfurikunEventTracker.sendAdClick(mediator, getAdNetworkKey(), customParams, getInfo())
        workerListener?.onClick(this)
    }

    /** 再生が始まった */
    fun notifyStart() {
        onPlayStart()
        workerListener?.onStartPlaying(this)
    }

    /** 再生が終わった。finishedは最後まで再生したか */
    fun notifyViewThrough(finished: Boolean) {
        // Clears the playing flag before notifying, so the listener already sees the worker as not
        // playing.
        mIsPlaying = false
        workerListener?.onFinishPlaying(this, finished)
    }

    /**
     * The viewability check watches the view the subclass returns from getAdView.
     */
    override fun getViewableCheckTarget(): View? = getAdView()

    override fun onViewable() {
        AdfurikunEventTracker.sendAdRender(mediator, getAdNetworkKey(), getInfo())
    }
}
