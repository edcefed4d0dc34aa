/*
 * Fills in AdPlayerActivity's tick, notify and release hooks, routing playback events to the
 * worker. onCreate stacks the layers: black root, content (VideoView or ImageView), hidden end
 * card, skip button, close button and an optional privacy button. Playback ends only once, through
 * onFinished, from video completion, skip, or the image timer in onTick. Clicks go through
 * onAdClick, which checks the click timing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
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
class AdfurikunRewardAd : AdPlayerActivity() {
    companion object {
        /**
         * Set by the worker before this screen starts. It is read once in onCreate and cleared in
         * releaseWorker.
         */
        var sAdNetworkWorker: AdNetworkWorker_9998? = null

        const val TAG_SKIP = "adfurikun_skip"
        const val TAG_PRIVACY = "adfurikun_privacy"
    }

    private var worker: AdNetworkWorker_9998? = null
    private lateinit var endCardView: ImageView
    private lateinit var skipButton: TextView

    /** 一定の秒数ごとのイベント、スキップ、画像の見終わりを決める */
    override fun onTick(): Boolean {
        val w = worker ?: return false
        // Sends an event every playedEventInterval seconds. For example, interval 5 sends at 5, 10
        // and 15, and also at 0 if a tick runs at 0. Zero or less turns it off.
        if (w.playedEventInterval > 0 && playedSeconds % w.playedEventInterval == 0) {
            w.sendPlayedIntervalEvent(playedSeconds)
        }
        // The skip button appears only for videos, once skipping is enabled and skipSec is
        // reached. Later ticks keep it visible.
        if (videoView != null && w.isSkipEnable() && playedSeconds >= w.skipSec) {
            skipButton.visibility = View.VISIBLE
        }
        // Image ads count as watched at closeSec seconds. For example, closeSec 5 finishes on the
        // tick where playedSeconds reaches 5.
        if (videoView == null && playedSeconds >= w.closeSec) {
            onFinished(true)
            return false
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
        worker?.sendApplicationStateEvent(isForeground)
    }

    override fun releaseWorker() {
        // Clears the static slot only if it still holds this screen's worker, so a newer worker
        // set for another screen survives.
        if (sAdNetworkWorker === worker) sAdNetworkWorker = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val w = sAdNetworkWorker
        // Without a worker there is nothing to show, so the screen closes without reporting
        // anything.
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
                // The video starts itself once loaded, and onStarted follows.
                setOnPreparedListener {
                    start()
                    onStarted()
                }
                // Reaching the end counts as completed, unlike the skip button.
                setOnCompletionListener { onFinished(true) }
                // Returning true keeps VideoView from showing its own error dialog. onFailed
                // handles the error instead.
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
        // Only video ads get an end card, taken from the second prepared file. Image ads get an
        // empty hidden view.
        endCardView = imageView(if (isVideo) files.getOrNull(1) else null).apply {
            tag = TAG_END_CARD
            visibility = View.GONE
            setOnClickListener { onAdClick() }
        }
        root.addView(endCardView, FrameLayout.LayoutParams(match, match))
        // Skipping calls onFinished(false). It ends playback and shows the close button, but
        // finishPlaying is not reported.
        skipButton = button("Skip", TAG_SKIP) { onFinished(false) }
        root.addView(skipButton, FrameLayout.LayoutParams(wrap, wrap, Gravity.BOTTOM or Gravity.END))
        closeButton = button("×", TAG_CLOSE) { close() }
        root.addView(closeButton, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.END))
        // The privacy button is added only when a policy URL is configured.
        if (w.privacyPolicyUrl.isNotBlank()) {
            root.addView(button("Privacy", TAG_PRIVACY) { openUrl(w.privacyPolicyUrl) }.apply {
                visibility = View.VISIBLE
            }, FrameLayout.LayoutParams(wrap, wrap, Gravity.BOTTOM or Gravity.START))
        }
        setContentView(root)

        // Image ads count as started as soon as the layout is set. Videos start from the prepared
        // listener.
        if (!isVideo) {
            onStarted()
        }
    }

    private fun imageView(file: File?) = ImageView(this).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        // A null file, or one decodeFile cannot read, leaves the view empty.
        file?.let { setImageBitmap(BitmapFactory.decodeFile(it.path)) }
    }

    /**
     * 見終わった(completed)、またはスキップした。見終わった時だけ完了を知らせる。
     * 動画の後はエンドカードを出す
     */
    private fun onFinished(completed: Boolean) {
        // finishOnce lets only the first of completion, skip or the image timer through.
        if (!finishOnce()) return
        skipButton.visibility = View.GONE
        // For video this stops playback and swaps in the end card. For images only the buttons
        // change.
        videoView?.let {
            it.stopPlayback()
            it.visibility = View.GONE
            endCardView.visibility = View.VISIBLE
        }
        if (completed) {
            worker?.finishPlaying()
        }
        // The close button and its event follow every first finish, whether completed or skipped.
        closeButton?.visibility = View.VISIBLE
        worker?.sendDisplayedCloseButtonEvent()
    }

    /** クリックはclick_valid_timingがALWAYSの時はいつでも、FINISHの時は見終わった後だけ受ける */
    private fun onAdClick() {
        val w = worker ?: return
        // Any timing other than ALWAYS needs isFinished first. For example, FINISH ignores clicks
        // during the video but accepts them on the end card.
        if (w.clickValidTiming != AdNetworkWorker_9998.ClickValidTiming.ALWAYS && !isFinished) return
        w.adClick()
        // With adCloseBeforeTransition 1 the screen closes before the landing page opens.
        if (w.adCloseBeforeTransition == 1) {
            close()
        }
        openUrl(w.lpUrl)
    }

    private fun openUrl(url: String) {
        // Landing and privacy URLs whose scheme Util rejects are ignored without notice.
        if (Util.isValidExternalBrowserScheme(url)) {
            Util.openExternalBrowser(url)
        }
    }
}
