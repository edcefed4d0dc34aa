/*
 * Full-screen player for one RTB ad: onCreate takes the worker from the static field, builds the
 * video, end card, opt-out icon and close button, and starts playback once the video is prepared.
 * Lifecycle hooks from AdPlayerActivity, such as start, failure, close and app state, are
 * forwarded to the worker. The static field must be set before the activity starts. releaseWorker
 * clears it only when it still holds this activity's worker, so a newer ad's worker is not
 * dropped.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_Rtb
import jp.tjkapp.adfurikunsdk.moviereward.AdPlayerActivity
import jp.tjkapp.adfurikunsdk.moviereward.Util

/**
 * RTB広告の画面。ダウンロードした動画を流し、終わったらエンドカード(画像。画像でない種類は既定の
 * エンドカード)と閉じるボタンを出す。オプトアウトの画像があれば隅に出し、押すとその案内を開く。
 * ワーカーはAdNetworkWorker_Rtb.play()がsAdNetworkWorkerに入れて渡す
 */
class AdfurikunRTBAd : AdPlayerActivity() {
    companion object {
        /**
         * Written by the worker before launch; cleared only through releaseWorker.
         */
        internal var sAdNetworkWorker: AdNetworkWorker_Rtb? = null

        const val TAG_OPT_OUT = "adfurikun_opt_out"
    }

    private var worker: AdNetworkWorker_Rtb? = null
    private var endCardView: View? = null
    private var isDefaultEndCard = false

    /** played_event_interval秒ごとにイベントを送る */
    override fun onTick(): Boolean {
        // Returns false when no worker was taken in onCreate.
        val w = worker ?: return false
        // With an interval of 5, seconds 5, 10 and 15 send events and 7 does not; an interval of
        // zero or less sends none and avoids a modulo by zero.
        if (w.playedEventInterval > 0 && playedSeconds % w.playedEventInterval == 0) {
            w.sendPlayedIntervalEvent(playedSeconds)
        }
        return true
    }

    override fun notifyStart() {
        worker?.startPlaying()
    }

    override fun notifyFailed(errorCode: Int, message: String) {
        worker?.failedPlaying(errorCode, message)
    }

    override fun notifyClose() {
        worker?.adClose()
    }

    override fun notifyApplicationState(isForeground: Boolean) {
        // App state changes go out both as a tracking URL and as an event.
        worker?.sendTracking(if (isForeground) RtbTrackingEventType.RESUME else RtbTrackingEventType.PAUSE)
        worker?.sendApplicationStateEvent(isForeground)
    }

    override fun releaseWorker() {
        // Identity comparison, so only this activity's own worker is released.
        if (sAdNetworkWorker === worker) sAdNetworkWorker = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val w = sAdNetworkWorker
        // Without a worker, nobody is told; the activity just closes.
        if (w == null) {
            finish()
            return
        }
        worker = w
        val content = w.rtbContent
        val video = content?.video?.dlVideoPath
        // A missing video is reported as a play failure with code 0 before any view is built.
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
            // Playback starts only after the video is prepared, and onStarted follows start.
            setOnPreparedListener {
                start()
                onStarted()
            }
            setOnCompletionListener { onFinished() }
            setOnErrorListener { _, what, extra ->
                onFailed(what, "video error what:$what extra:$extra")
                // Returning true marks the error as handled, so VideoView does not also call the
                // completion listener and onFinished.
                true
            }
            setVideoPath(video.path)
        }
        root.addView(videoView, FrameLayout.LayoutParams(match, match, Gravity.CENTER))
        // The end card is added after the video, so it draws on top, and it stays hidden until
        // onFinished.
        endCardView = createEndCardView(content)?.apply { visibility = View.GONE }
        endCardView?.let { root.addView(it, FrameLayout.LayoutParams(match, match)) }
        content.optOut?.let { optOut ->
            val icon = optOut.dlImagePath ?: return@let
            val url = optOut.url ?: return@let
            root.addView(ImageView(this).apply {
                tag = TAG_OPT_OUT
                setImageBitmap(BitmapFactory.decodeFile(icon.path))
                setOnClickListener {
                    // Taps open the browser only for URLs whose scheme passes the check.
                    if (Util.isValidExternalBrowserScheme(url)) Util.openExternalBrowser(url)
                }
            }, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.START))
        }
        // Added last, so the close button draws above the video and the end card.
        closeButton = button("×", TAG_CLOSE) { close() }
        root.addView(closeButton, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.END))
        setContentView(root)
    }

    /**
     * エンドカードの画像。画像(StaticResource)を読めない時と他の種類の時は既定のエンドカードを出し、
     * そのことを知らせる。エンドカードが無い時はnull
     */
    private fun createEndCardView(content: RtbContent): View? {
        // Without an end card, onFinished hides the video and leaves only the black background.
        val endCard = content.endCard ?: return null
        // decodeFile returns null for an unreadable file, which leads to the default card.
        val bitmap = endCard.dlImagePath?.let { BitmapFactory.decodeFile(it.path) }
        val view = if (bitmap != null) {
            ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(bitmap)
            }
        } else {
            // onFinished reads this flag to report that the default card was shown.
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

    private fun onFinished() {
        // Stops a second completion from repeating the end-card, finish and close-button steps.
        if (!finishOnce()) return
        videoView?.visibility = View.GONE
        endCardView?.visibility = View.VISIBLE
        worker?.finishPlaying()
        if (isDefaultEndCard) {
            // Reports the end card's type and resource that led to the default card.
            worker?.rtbContent?.endCard?.let { worker?.sendShowDefaultEndCardInfo(it.resourceType, it.resource) }
        }
        closeButton?.visibility = View.VISIBLE
        worker?.sendDisplayedCloseButtonEvent()
    }
}
