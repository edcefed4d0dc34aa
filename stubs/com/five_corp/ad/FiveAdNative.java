// Stand-in for Five's FiveAdNative (com.five_corp.ad): no network; the ad is itself its view, a placeholder "AD" movie of 15 s (main-looper time) that plays while on screen.
package com.five_corp.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FiveAdNative extends FrameLayout implements FiveAdInterface {
    private static final long MOVIE_MILLIS = 15000;

    private final String slotId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable viewThrough = this::viewThrough;
    private FiveAdState state = FiveAdState.NOT_LOADED;
    private FiveAdLoadListener loadListener;
    private FiveAdViewEventListener viewEventListener;
    private FiveAdNativeEventListener eventListener;
    private boolean started;
    private boolean playing;
    private long remainingMillis = MOVIE_MILLIS;
    private long playingSince;

    public FiveAdNative(Context context, String slotId) {
        super(context);
        this.slotId = slotId;
        setOnClickListener(v -> click());
    }

    @Override
    public String getSlotId() {
        return slotId;
    }

    @Override
    public CreativeType getCreativeType() {
        return CreativeType.MOVIE;
    }

    public FiveAdState getState() {
        return state;
    }

    public void setLoadListener(FiveAdLoadListener listener) {
        loadListener = listener;
    }

    public void setViewEventListener(FiveAdViewEventListener listener) {
        viewEventListener = listener;
    }

    public void setEventListener(FiveAdNativeEventListener listener) {
        eventListener = listener;
    }

    public void loadAdAsync() {
        state = FiveAdState.LOADING;
        handler.post(() -> {
            if (slotId == null || slotId.trim().isEmpty()) {
                state = FiveAdState.NOT_LOADED;
                if (loadListener != null) {
                    loadListener.onFiveAdLoadError(this, FiveAdErrorCode.INVALID_SLOT_ID);
                }
                return;
            }
            // Any non-blank slot id loads a grey "AD" text view in place of a fetched creative; a
            // blank id is the only error.
            TextView placeholder = new TextView(getContext());
            placeholder.setText("AD");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundColor(Color.LTGRAY);
            addView(placeholder, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            state = FiveAdState.LOADED;
            if (loadListener != null) {
                loadListener.onFiveAdLoad(this);
            }
            play(isShown());
        });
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

    /** Plays while on screen (first time: impression and start; later: resume) and pauses when not. */
    private void play(boolean onScreen) {
        boolean play = onScreen && state == FiveAdState.LOADED && remainingMillis > 0;
        if (play == playing) {
            return;
        }
        playing = play;
        if (!play) {
            handler.removeCallbacks(viewThrough);
            // Playback is a countdown, not a real movie: shown for 6000 ms, then hidden, leaves
            // 9000 ms to run on resume.
            remainingMillis -= SystemClock.uptimeMillis() - playingSince;
            if (viewEventListener != null) {
                viewEventListener.onFiveAdPause(this);
            }
            if (eventListener != null) {
                eventListener.onPause(this);
            }
            return;
        }
        playingSince = SystemClock.uptimeMillis();
        handler.postDelayed(viewThrough, remainingMillis);
        if (started) {
            if (viewEventListener != null) {
                viewEventListener.onFiveAdResume(this);
            }
        } else {
            started = true;
            if (viewEventListener != null) {
                viewEventListener.onFiveAdImpression(this);
                viewEventListener.onFiveAdStart(this);
            }
            if (eventListener != null) {
                eventListener.onImpression(this);
            }
        }
        if (eventListener != null) {
            eventListener.onPlay(this);
        }
    }

    /** Not in the SDK: a test's call, the view error that the SDK reports when the ad on screen fails. */
    public void reportViewErrorForTest(FiveAdErrorCode errorCode) {
        if (eventListener != null) {
            eventListener.onViewError(this, errorCode);
        }
    }

    private void viewThrough() {
        playing = false;
        // With nothing left to play, play returns early from then on, so the placeholder never
        // starts over.
        remainingMillis = 0;
        if (viewEventListener != null) {
            viewEventListener.onFiveAdViewThrough(this);
        }
        if (eventListener != null) {
            eventListener.onViewThrough(this);
        }
    }

    private void click() {
        if (state != FiveAdState.LOADED) {
            return;
        }
        if (viewEventListener != null) {
            viewEventListener.onFiveAdClick(this);
        }
        if (eventListener != null) {
            eventListener.onClick(this);
        }
    }
}
