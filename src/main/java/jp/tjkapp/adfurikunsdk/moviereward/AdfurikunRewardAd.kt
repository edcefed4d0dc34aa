package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import java.io.File

/**
 * 自社広告の画面。動画の素材(is_image_contents=0)は動画を流し、終わったらエンドカードと閉じるボタンを出す。
 * 画像の素材(1)は画像を出し、close_sec秒で見終わりとして閉じるボタンを出す。
 * ワーカーはAdNetworkWorker_9998.play()がsAdNetworkWorkerに入れて渡す
 */
class AdfurikunRewardAd : Activity() {
    companion object {
        var sAdNetworkWorker: AdNetworkWorker_9998? = null

        const val TAG_CLOSE = "adfurikun_close"
        const val TAG_SKIP = "adfurikun_skip"
        const val TAG_CONTENTS = "adfurikun_contents"
        const val TAG_END_CARD = "adfurikun_end_card"
        const val TAG_PRIVACY = "adfurikun_privacy"
    }

    private val handler = Handler(Looper.getMainLooper())
    private var worker: AdNetworkWorker_9998? = null
    private var videoView: VideoView? = null
    private lateinit var endCardView: ImageView
    private lateinit var closeButton: TextView
    private lateinit var skipButton: TextView
    private var isStarted = false
    private var isFinished = false
    private var isClosed = false
    private var isPaused = false
    private var playedSeconds = 0

    /** 再生中は一秒ごとに数え、一定の秒数ごとのイベント、スキップ、画像の見終わりを決める */
    private val tick = object : Runnable {
        override fun run() {
            val w = worker ?: return
            playedSeconds++
            if (w.playedEventInterval > 0 && playedSeconds % w.playedEventInterval == 0) {
                w.sendPlayedIntervalEvent(playedSeconds)
            }
            if (videoView != null && w.isSkipEnable() && playedSeconds >= w.skipSec) {
                skipButton.visibility = View.VISIBLE
            }
            if (videoView == null && playedSeconds >= w.closeSec) {
                onFinished(true)
                return
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val w = sAdNetworkWorker
        if (w == null) {
            finish()
            return
        }
        worker = w
        val files = w.preparedAdList()
        val contents = files.getOrNull(0)
        if (contents == null) {
            w.failedPlaying(0, "no contents")
            isClosed = true
            finish()
            return
        }

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val match = FrameLayout.LayoutParams.MATCH_PARENT
        val wrap = FrameLayout.LayoutParams.WRAP_CONTENT
        val isVideo = w.isImageContents == 0
        if (isVideo) {
            videoView = VideoView(this).apply {
                tag = TAG_CONTENTS
                setOnPreparedListener {
                    start()
                    onStarted()
                }
                setOnCompletionListener { onFinished(true) }
                setOnErrorListener { _, what, extra ->
                    onFailed(what, "video error what:$what extra:$extra")
                    true
                }
                setOnClickListener { onAdClick() }
                setVideoPath(contents.path)
            }
            root.addView(videoView, FrameLayout.LayoutParams(match, match, Gravity.CENTER))
        } else {
            root.addView(imageView(contents).apply {
                tag = TAG_CONTENTS
                setOnClickListener { onAdClick() }
            }, FrameLayout.LayoutParams(match, match))
        }
        endCardView = imageView(if (isVideo) files.getOrNull(1) else null).apply {
            tag = TAG_END_CARD
            visibility = View.GONE
            setOnClickListener { onAdClick() }
        }
        root.addView(endCardView, FrameLayout.LayoutParams(match, match))
        skipButton = button("Skip", TAG_SKIP) { onFinished(false) }
        root.addView(skipButton, FrameLayout.LayoutParams(wrap, wrap, Gravity.BOTTOM or Gravity.END))
        closeButton = button("×", TAG_CLOSE) { close() }
        root.addView(closeButton, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.END))
        if (w.privacyPolicyUrl.isNotBlank()) {
            root.addView(button("Privacy", TAG_PRIVACY) { openUrl(w.privacyPolicyUrl) }.apply {
                visibility = View.VISIBLE
            }, FrameLayout.LayoutParams(wrap, wrap, Gravity.BOTTOM or Gravity.START))
        }
        setContentView(root)

        if (!isVideo) {
            onStarted()
        }
    }

    private fun imageView(file: File?) = ImageView(this).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        file?.let { setImageBitmap(BitmapFactory.decodeFile(it.path)) }
    }

    private fun button(text: String, tag: String, onClick: () -> Unit) = TextView(this).apply {
        this.text = text
        this.tag = tag
        setTextColor(Color.WHITE)
        textSize = 20f
        setPadding(32, 16, 32, 16)
        visibility = View.GONE
        setOnClickListener { onClick() }
    }

    private fun onStarted() {
        if (isStarted) return
        isStarted = true
        worker?.startPlaying()
        handler.postDelayed(tick, 1000)
    }

    /**
     * 見終わった(completed)、またはスキップした。見終わった時だけ完了を知らせる。
     * 動画の後はエンドカードを出す
     */
    private fun onFinished(completed: Boolean) {
        if (isFinished || isClosed) return
        isFinished = true
        handler.removeCallbacks(tick)
        skipButton.visibility = View.GONE
        videoView?.let {
            it.stopPlayback()
            it.visibility = View.GONE
            endCardView.visibility = View.VISIBLE
        }
        if (completed) {
            worker?.finishPlaying()
        }
        closeButton.visibility = View.VISIBLE
        worker?.sendDisplayedCloseButtonEvent()
    }

    private fun onFailed(errorCode: Int, message: String) {
        if (isFinished || isClosed) return
        isClosed = true
        handler.removeCallbacks(tick)
        worker?.failedPlaying(errorCode, message)
        finish()
    }

    /** クリックはclick_valid_timingがALWAYSの時はいつでも、FINISHの時は見終わった後だけ受ける */
    private fun onAdClick() {
        val w = worker ?: return
        if (w.clickValidTiming != AdNetworkWorker_9998.ClickValidTiming.ALWAYS && !isFinished) return
        w.adClick()
        if (w.adCloseBeforeTransition == 1) {
            close()
        }
        openUrl(w.lpUrl)
    }

    private fun openUrl(url: String) {
        if (Util.isValidExternalBrowserScheme(url)) {
            Util.openExternalBrowser(url)
        }
    }

    private fun close() {
        if (isClosed) return
        isClosed = true
        handler.removeCallbacks(tick)
        worker?.adClose()
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 閉じるボタンが出るまでは戻れない
        if (::closeButton.isInitialized && closeButton.visibility == View.VISIBLE) close()
    }

    override fun onPause() {
        super.onPause()
        if (isStarted && !isFinished && !isClosed) {
            isPaused = true
            handler.removeCallbacks(tick)
            videoView?.pause()
            worker?.sendApplicationStateEvent(false)
        }
    }

    override fun onResume() {
        super.onResume()
        if (isPaused) {
            isPaused = false
            videoView?.start()
            worker?.sendApplicationStateEvent(true)
            handler.postDelayed(tick, 1000)
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // 閉じるボタン以外で終わった時も、閉じたことを知らせる
        if (isFinishing && !isClosed) {
            isClosed = true
            worker?.adClose()
        }
        if (isFinishing && sAdNetworkWorker === worker) {
            sAdNetworkWorker = null
        }
        super.onDestroy()
    }
}
