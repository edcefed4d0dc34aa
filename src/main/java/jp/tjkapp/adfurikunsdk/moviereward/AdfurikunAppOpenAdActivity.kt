/*
 * Shows a Mintegral splash ad full screen for a worker handed over through the static sAdWorker
 * slot. onCreate takes the worker, hosts its splash in a bare FrameLayout and relays show success,
 * failure and dismissal back to the worker. Failure and dismissal also close the screen.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

/**
 * Mintegralのアプリ起動広告(スプラッシュ)を全画面で表示する画面
 */
internal class AdfurikunAppOpenAdActivity : Activity() {
    companion object {
        /** 表示するワーカー。ワーカーがこの画面を起動する前に入れる */
        var sAdWorker: AppOpenAdWorker_Mintegral? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val worker = sAdWorker
        // The slot is cleared at once so a later launch cannot reuse this worker. Without a worker
        // or its splash handler there is nothing to show, so the screen closes.
        sAdWorker = null
        val handler = worker?.mbSplashHandler
        if (worker == null || handler == null) {
            finish()
            return
        }
        val container = FrameLayout(this)
        setContentView(container)
        handler.setSplashShowListener(object : MBSplashShowListener {
            override fun onShowSuccessed(ids: MBridgeIds?) {
                worker.notifyPlaySuccess()
            }

            override fun onShowFailed(ids: MBridgeIds?, message: String?) {
                worker.notifyPlayFail(errorMessage = message, errorType = AdfurikunMovieError.MovieErrorType.INTERNAL_ERROR)
                finish()
            }

            override fun onDismiss(ids: MBridgeIds?) {
                worker.onAdClose()
                finish()
            }
        })
        handler.show(container)
    }
}
