// Stand-in for AMoAd's AMoAdNativeMainVideoView (com.amoad): a placeholder movie of 15 s (main-looper time) that plays while the view is on screen.
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

public class AMoAdNativeMainVideoView extends FrameLayout {
    private static final long MOVIE_MILLIS = 15000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable complete = this::complete;
    private Listener listener;
    private boolean hasMovie;
    private boolean playing;
    private long remainingMillis;
    private long playingSince;

    public interface Listener {
        void onStart(AMoAdNativeMainVideoView view);

        void onComplete(AMoAdNativeMainVideoView view);

        void onFailed(AMoAdNativeMainVideoView view);
    }

    public AMoAdNativeMainVideoView(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Called once the manager has put the ad into this view: the movie starts from the beginning. */
    void startMovie() {
        handler.removeCallbacks(complete);
        playing = false;
        hasMovie = true;
        remainingMillis = MOVIE_MILLIS;
        play(isShown());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        play(isShown());
    }

    @Override
    protected void onDetachedFromWindow() {
        play(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        play(isShown());
    }

    /** Plays (start or resume, both reported as onStart) while on screen, pauses when not. */
    private void play(boolean onScreen) {
        boolean play = onScreen && hasMovie && remainingMillis > 0;
        if (play == playing) {
            return;
        }
        playing = play;
        if (play) {
            playingSince = SystemClock.uptimeMillis();
            handler.postDelayed(complete, remainingMillis);
            if (listener != null) {
                listener.onStart(this);
            }
        } else {
            handler.removeCallbacks(complete);
            remainingMillis -= SystemClock.uptimeMillis() - playingSince;
        }
    }

    private void complete() {
        playing = false;
        remainingMillis = 0;
        if (listener != null) {
            listener.onComplete(this);
        }
    }
}
