package jp.tjkapp.adfurikunsdk.moviereward

import android.graphics.Rect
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

    companion object {
        /** 広告のビューが見えるかを調べる間隔 */
        private const val VIEWABLE_CHECK_INTERVAL = 200L
    }

    private var workerListener: WorkerListener? = null
    private var mediator: BaseMediatorCommon? = null
    private var viewableChecker: Runnable? = null

    /**
     * 配信情報の一件とメディエーター(アプリ、広告枠の種類)を受け取り、アドネットワークSDKを初期化する
     */
    fun init(adInfoDetail: AdInfoDetail, mediator: BaseMediatorCommon, listener: WorkerListener?) {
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

    private fun getInfo(): GetInfo? = mediator?.mGetInfo

    /** アプリが止まる時(ActivityのonPause) */
    open fun pause() {}

    /** アプリが戻った時(ActivityのonResume) */
    open fun resume() {}

    override fun destroy() {
        super.destroy()
        stopViewableChecker()
        viewableChecker = null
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
        mIsPlaying = false
        workerListener?.onFinishPlaying(this, finished)
    }

    /**
     * 広告のビューが画面に半分以上見えるまで一定間隔で調べ、見えたら表示のイベントを送る。ビューをSDKが持つ時
     * (getAdViewがnull)は、SDKが知らせたインプレッションを見えた印にする
     */
    fun createViewableChecker() {
        stopViewableChecker()
        viewableChecker = object : Runnable {
            override fun run() {
                if (viewableChecker !== this) return
                if (isViewable(getAdView())) {
                    viewableChecker = null
                    LogUtil.d("adfurikun", "${getLogTag()}: viewable")
                    AdfurikunEventTracker.sendAdRender(mediator, getAdNetworkKey(), getInfo())
                } else {
                    AdfurikunSdk.getMainThreadHandler()?.postDelayed(this, VIEWABLE_CHECK_INTERVAL)
                }
            }
        }
        startViewableChecker()
    }

    /** 止めた見え方の確認を続ける */
    fun startViewableChecker() {
        val handler = AdfurikunSdk.getMainThreadHandler() ?: return
        viewableChecker?.let {
            handler.removeCallbacks(it)
            handler.post(it)
        }
    }

    /** 見え方の確認を止める(startViewableCheckerで続ける) */
    fun stopViewableChecker() {
        viewableChecker?.let { AdfurikunSdk.getMainThreadHandler()?.removeCallbacks(it) }
    }

    private fun isViewable(view: View?): Boolean {
        view ?: return true
        if (!view.isShown || view.width <= 0 || view.height <= 0) return false
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect)) return false
        return rect.width().toLong() * rect.height() * 2 >= view.width.toLong() * view.height
    }
}
