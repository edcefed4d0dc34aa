/*
 * Renders an in-house native ad inside mainView, a FrameLayout that holds an ImageView and, for
 * video creatives, a VideoView beneath it. The worker is read from the static sAdNetworkWorker
 * when the object is built. setupMediaPlayer loads the first prepared file, and start asks the
 * worker to begin. The worker then calls movieStart, and finish reports completion once. isStarted
 * and isFinished guard those steps and also gate clicks and resume.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView

/**
 * 自社広告のネイティブ広告のビュー。ワーカーが用意したファイルを出す: 画像の広告は一枚目の画像を、動画の広告は
 * 動画を流し、終わるとエンドカードの画像に替える。クリックでランディングページを開く
 */
class AdfurikunInHouseNativeAd(private val context: Context, width: Int, height: Int) {
    companion object {
        /** このビューを作るワーカー。ビューを作る前に入れる */
        var sAdNetworkWorker: NativeAdWorker_9998? = null
    }

    /**
     * Captured once at construction, so setting sAdNetworkWorker later does not affect this view.
     * A null worker leaves the view inert.
     */
    private val worker = sAdNetworkWorker
    private val imageView = ImageView(context)
    private var videoView: VideoView? = null
    private var isStarted = false
    private var isFinished = false

    val mainView = FrameLayout(context).apply {
        addView(imageView, contentLayoutParams(width, height))
        setOnClickListener { click() }
    }

    /**
     * A width or height of zero or less means fill the parent. For example, (320, 0) gives 320
     * wide, MATCH_PARENT high, centred.
     */
    private fun contentLayoutParams(width: Int, height: Int) = FrameLayout.LayoutParams(
        if (width > 0) width else ViewGroup.LayoutParams.MATCH_PARENT,
        if (height > 0) height else ViewGroup.LayoutParams.MATCH_PARENT,
        Gravity.CENTER
    )

    /**
     * 再生の用意: 画像の広告は画像を出し、動画の広告は動画を読む。画像が画面に出た時、動画が読めた時に
     * ワーカーに再生の開始を知らせ、ワーカーがmovieStartで流し始める
     */
    fun setupMediaPlayer() {
        val worker = worker ?: return
        val files = worker.preparedAdList()
        // Flags are reset so the same view can be prepared again for a new playback.
        isStarted = false
        isFinished = false
        if (files.isEmpty()) {
            worker.failedPlaying(errorMessage = "no prepared contents")
            return
        }
        // isImageContents 0 means video. Any other value is treated as an image.
        if (worker.isImageContents == 0) {
            // The VideoView is created once and reused. It goes in at index 0, so it sits under
            // the image view that later shows the end card, and it copies the image view's current
            // size.
            val video = videoView ?: VideoView(context).also {
                videoView = it
                mainView.addView(it, 0, FrameLayout.LayoutParams(imageView.layoutParams as FrameLayout.LayoutParams))
            }
            imageView.visibility = View.GONE
            video.visibility = View.VISIBLE
            // On completion the second prepared file, if there is one, is shown as the end card
            // before finish reports the end. With no second file nothing is swapped.
            video.setOnCompletionListener {
                // 動画の次はエンドカード
                worker.preparedAdList().getOrNull(1)?.let { showImage(it.path) }
                finish()
            }
            // Loading the video only signals the worker. Playback itself waits for movieStart.
            video.setOnPreparedListener { start() }
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            video.setOnErrorListener { _, what, extra ->
                worker.failedPlaying(what, "media player error: $what, $extra")
                true
            }
            // Loading is asynchronous. The prepared listener fires later.
            video.setVideoPath(files[0].path)
        } else if (showImage(files[0].path)) {
            // ビューが画面(ウィンドウ)に付いてから
            mainView.post { start() }
        } else {
            // An image that BitmapFactory cannot decode reports a failure instead of leaving an
            // empty view.
            worker.failedPlaying(errorMessage = "image is broken: ${files[0].name}")
        }
    }

    private fun start() {
        // Asks the worker to start only while playback has not begun. isStarted itself is set in
        // movieStart.
        if (!isStarted) worker?.notifyMovieStart()
    }

    private fun showImage(path: String): Boolean {
        // decodeFile returns null for a missing or unreadable image, which the caller treats as
        // failure.
        val bitmap = BitmapFactory.decodeFile(path) ?: return false
        imageView.setImageBitmap(bitmap)
        imageView.visibility = View.VISIBLE
        // Hides the video so the image, either the first image or the end card, is what shows.
        videoView?.visibility = View.GONE
        return true
    }

    /**
     * 再生が始まった(ワーカーから)。動画はここから流す。画像は出た時に全部見えているので、続けて再生の終わりを
     * 知らせる
     */
    fun movieStart() {
        // Repeated calls from the worker are ignored.
        if (isStarted) return
        isStarted = true
        val video = videoView
        // Only a video creative whose VideoView exists plays here. Image ads, or a video flag
        // without a view, post finish instead.
        if (worker?.isImageContents == 0 && video != null) {
            video.start()
        } else {
            // ワーカーが開始を知らせ終えてから
            mainView.post { finish() }
        }
    }

    fun pause() {
        // Pauses only while playing, so pausing an image ad or a finished video does nothing.
        videoView?.let { if (it.isPlaying) it.pause() }
    }

    fun resume() {
        // Restarts the video only between movieStart and finish. It cannot start before the worker
        // allows it or replay after completion.
        if (isStarted && !isFinished) videoView?.start()
    }

    fun changeAdSize(width: Int, height: Int) {
        // Both views get fresh params, sized by the same rules as at construction.
        imageView.layoutParams = contentLayoutParams(width, height)
        videoView?.layoutParams = contentLayoutParams(width, height)
    }

    private fun finish() {
        // Lets finishPlaying run once per setup, whichever path arrives first: video completion or
        // the image post.
        if (isFinished) return
        isFinished = true
        worker?.finishPlaying()
    }

    /**
     * クリック。clickValidTimingがFINISHなら再生し終わるまで受けない
     */
    private fun click() {
        val worker = worker ?: return
        // With FINISH timing, clicks before finish are dropped entirely, and onClick is not
        // reported either.
        if (worker.clickValidTiming == NativeAdWorker_9998.ClickValidTiming.FINISH && !isFinished) return
        // A blank landing URL skips the browser, but the click is still reported.
        if (worker.lpUrl.isNotBlank()) Util.openExternalBrowser(worker.lpUrl)
        worker.onClick()
    }
}
