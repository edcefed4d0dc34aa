/*
 * Base Activity for full-screen in-house and RTB playback. Flags make sure the start, the failure
 * and the close are each reported to the worker at most once. A one-second tick counts
 * playedSeconds from onStarted until finishOnce, onFailed, close or a pause, and onResume restarts
 * it. onDestroy drops all pending callbacks. When the activity is finishing, it also reports a
 * close not yet reported and releases the worker.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.VideoView

/**
 * 自社広告とRTB広告の画面の共通部分。再生中は一秒ごとにonTickを呼び、開始、失敗、閉じる、戻る、
 * 一時停止と再開、画面の終わりをワーカーに知らせる
 */
abstract class AdPlayerActivity : Activity() {
    companion object {
        const val TAG_CLOSE = "adfurikun_close"
        const val TAG_CONTENTS = "adfurikun_contents"
        const val TAG_END_CARD = "adfurikun_end_card"
    }

    /**
     * Uses the main looper, so the tick and every posted callback run on the UI thread.
     */
    protected val handler = Handler(Looper.getMainLooper())
    protected var videoView: VideoView? = null
    protected var closeButton: TextView? = null
    protected var isFinished = false
    protected var isClosed = false
    private var isStarted = false
    private var isPaused = false
    protected var playedSeconds = 0

    /** 再生中は一秒ごとに数え、onTickがfalseを返したら止める */
    private val tick = object : Runnable {
        override fun run() {
            // The count goes up before onTick runs. Starting at 0, onTick sees 1 after one second
            // and 2 after two.
            playedSeconds++
            if (onTick()) handler.postDelayed(this, 1000)
        }
    }

    /** 再生中の一秒ごと(playedSecondsは数えた後)。falseで数えるのを止める */
    protected abstract fun onTick(): Boolean

    /** ワーカーに再生の開始を知らせる */
    protected abstract fun notifyStart()

    /** ワーカーに再生の失敗を知らせる */
    protected abstract fun notifyFailed(errorCode: Int, message: String)

    /** ワーカーに閉じたことを知らせる */
    protected abstract fun notifyClose()

    /** ワーカーにアプリが前(true)か後ろ(false)かを知らせる */
    protected abstract fun notifyApplicationState(isForeground: Boolean)

    /** 画面が終わる。渡されたワーカーを放す */
    protected abstract fun releaseWorker()

    /**
     * Buttons start as GONE and subclasses show them. onBackPressed closes only while closeButton
     * is visible.
     */
    protected fun button(text: String, tag: String, onClick: () -> Unit) = TextView(this).apply {
        this.text = text
        this.tag = tag
        setTextColor(Color.WHITE)
        textSize = 20f
        setPadding(32, 16, 32, 16)
        visibility = View.GONE
        setOnClickListener { onClick() }
    }

    protected fun onStarted() {
        // Guarded so that a second start report neither notifies again nor starts a second tick
        // chain.
        if (isStarted) return
        isStarted = true
        notifyStart()
        handler.postDelayed(tick, 1000)
    }

    /** 見終わった、またはスキップした。数えるのを止める。一度だけtrue */
    protected fun finishOnce(): Boolean {
        // Also returns false after a close or a failure, so no finish handling runs then.
        if (isFinished || isClosed) return false
        isFinished = true
        handler.removeCallbacks(tick)
        return true
    }

    protected fun onFailed(errorCode: Int, message: String) {
        // Ignored after finishing, so an error that comes after the ad has ended is not reported
        // as a failure.
        if (isFinished || isClosed) return
        isClosed = true
        handler.removeCallbacks(tick)
        notifyFailed(errorCode, message)
        finish()
    }

    protected fun close() {
        if (isClosed) return
        isClosed = true
        handler.removeCallbacks(tick)
        notifyClose()
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 閉じるボタンが出るまでは戻れない
        if (closeButton?.visibility == View.VISIBLE) close()
    }

    override fun onPause() {
        super.onPause()
        // Acts only on running playback; after finishing or closing, nothing is paused or
        // reported.
        if (isStarted && !isFinished && !isClosed) {
            isPaused = true
            handler.removeCallbacks(tick)
            videoView?.pause()
            notifyApplicationState(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // isPaused is set only by onPause, and it means the tick was stopped. The tick restarts
        // with a full one-second delay, so the partial second before the pause is not counted.
        if (isPaused) {
            isPaused = false
            videoView?.start()
            notifyApplicationState(true)
            handler.postDelayed(tick, 1000)
        }
    }

    override fun onDestroy() {
        // null removes every pending callback and message, including the tick.
        handler.removeCallbacksAndMessages(null)
        // 閉じるボタン以外で終わった時も、閉じたことを知らせる
        if (isFinishing && !isClosed) {
            isClosed = true
            notifyClose()
        }
        // The worker is released only when finishing; a destroy that is not a finish keeps it.
        if (isFinishing) releaseWorker()
        super.onDestroy()
    }
}
