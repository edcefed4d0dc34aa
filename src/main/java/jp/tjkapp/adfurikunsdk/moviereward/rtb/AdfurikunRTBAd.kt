package jp.tjkapp.adfurikunsdk.moviereward.rtb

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
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_Rtb
import jp.tjkapp.adfurikunsdk.moviereward.Util

/**
 * RTB広告の画面。ダウンロードした動画を流し、終わったらエンドカード(画像。画像でない種類は既定の
 * エンドカード)と閉じるボタンを出す。オプトアウトの画像があれば隅に出し、押すとその案内を開く。
 * ワーカーはAdNetworkWorker_Rtb.play()がsAdNetworkWorkerに入れて渡す
 */
class AdfurikunRTBAd : Activity() {
    companion object {
        internal var sAdNetworkWorker: AdNetworkWorker_Rtb? = null

        const val TAG_CLOSE = "adfurikun_close"
        const val TAG_CONTENTS = "adfurikun_contents"
        const val TAG_END_CARD = "adfurikun_end_card"
        const val TAG_OPT_OUT = "adfurikun_opt_out"
    }

    private val handler = Handler(Looper.getMainLooper())
    private var worker: AdNetworkWorker_Rtb? = null
    private var videoView: VideoView? = null
    private var endCardView: View? = null
    private var isDefaultEndCard = false
    private var closeButton: TextView? = null
    private var isStarted = false
    private var isFinished = false
    private var isClosed = false
    private var isPaused = false
    private var playedSeconds = 0

    /** 再生中は一秒ごとに数え、played_event_interval秒ごとにイベントを送る */
    private val tick = object : Runnable {
        override fun run() {
            val w = worker ?: return
            playedSeconds++
            if (w.playedEventInterval > 0 && playedSeconds % w.playedEventInterval == 0) {
                w.sendPlayedIntervalEvent(playedSeconds)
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
        val content = w.rtbContent
        val video = content?.video?.dlVideoPath
        if (content == null || video == null) {
            isClosed = true
            w.failedPlaying(0, "no video")
            finish()
            return
        }

        val match = FrameLayout.LayoutParams.MATCH_PARENT
        val wrap = FrameLayout.LayoutParams.WRAP_CONTENT
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        videoView = VideoView(this).apply {
            tag = TAG_CONTENTS
            setOnPreparedListener {
                start()
                onStarted()
            }
            setOnCompletionListener { onFinished() }
            setOnErrorListener { _, what, extra ->
                onFailed(what, "video error what:$what extra:$extra")
                true
            }
            setVideoPath(video.path)
        }
        root.addView(videoView, FrameLayout.LayoutParams(match, match, Gravity.CENTER))
        endCardView = createEndCardView(content)?.apply { visibility = View.GONE }
        endCardView?.let { root.addView(it, FrameLayout.LayoutParams(match, match)) }
        content.optOut?.let { optOut ->
            val icon = optOut.dlImagePath ?: return@let
            val url = optOut.url ?: return@let
            root.addView(ImageView(this).apply {
                tag = TAG_OPT_OUT
                setImageBitmap(BitmapFactory.decodeFile(icon.path))
                setOnClickListener {
                    if (Util.isValidExternalBrowserScheme(url)) Util.openExternalBrowser(url)
                }
            }, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.START))
        }
        closeButton = TextView(this).apply {
            text = "×"
            tag = TAG_CLOSE
            setTextColor(Color.WHITE)
            textSize = 20f
            setPadding(32, 16, 32, 16)
            visibility = View.GONE
            setOnClickListener { close() }
        }
        root.addView(closeButton, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.END))
        setContentView(root)
    }

    /**
     * エンドカードの画像。画像(StaticResource)を読めない時と他の種類の時は既定のエンドカードを出し、
     * そのことを知らせる。エンドカードが無い時はnull
     */
    private fun createEndCardView(content: RtbContent): View? {
        val endCard = content.endCard ?: return null
        val bitmap = endCard.dlImagePath?.let { BitmapFactory.decodeFile(it.path) }
        val view = if (bitmap != null) {
            ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(bitmap)
            }
        } else {
            isDefaultEndCard = true
            TextView(this).apply {
                text = "AD"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.DKGRAY)
            }
        }
        view.tag = TAG_END_CARD
        return view
    }

    private fun onStarted() {
        if (isStarted) return
        isStarted = true
        worker?.startPlaying()
        handler.postDelayed(tick, 1000)
    }

    private fun onFinished() {
        if (isFinished || isClosed) return
        isFinished = true
        handler.removeCallbacks(tick)
        videoView?.visibility = View.GONE
        endCardView?.visibility = View.VISIBLE
        worker?.finishPlaying()
        if (isDefaultEndCard) {
            worker?.rtbContent?.endCard?.let { worker?.sendShowDefaultEndCardInfo(it.resourceType, it.resource) }
        }
        closeButton?.visibility = View.VISIBLE
        worker?.sendDisplayedCloseButtonEvent()
    }

    private fun onFailed(errorCode: Int, message: String) {
        if (isFinished || isClosed) return
        isClosed = true
        handler.removeCallbacks(tick)
        worker?.failedPlaying(errorCode, message)
        finish()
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
        if (closeButton?.visibility == View.VISIBLE) close()
    }

    override fun onPause() {
        super.onPause()
        if (isStarted && !isFinished && !isClosed) {
            isPaused = true
            handler.removeCallbacks(tick)
            videoView?.pause()
            worker?.sendTracking(RtbTrackingEventType.PAUSE)
            worker?.sendApplicationStateEvent(false)
        }
    }

    override fun onResume() {
        super.onResume()
        if (isPaused) {
            isPaused = false
            videoView?.start()
            worker?.sendTracking(RtbTrackingEventType.RESUME)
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
