// Stand-in for AMoAd's AMoAdNativeViewManager (com.amoad): no network; fills the bound view with a placeholder "AD" for any non-blank sid.
package com.amoad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class AMoAdNativeViewManager {
    private static AMoAdNativeViewManager instance;

    /** What updateAd delivers for each sid and tag that renderAd bound. */
    private final Map<String, Runnable> bindings = new HashMap<>();

    public static synchronized AMoAdNativeViewManager getInstance(Context context) {
        if (instance == null) {
            instance = new AMoAdNativeViewManager();
        }
        return instance;
    }

    /** Without a network there is nothing to fetch ahead, whatever the two flags ask for. */
    public void prepareAd(String sid, boolean flag1, boolean flag2) {
    }

    /** Binds the view to the sid and tag; the last two arguments are extras the callers leave null. */
    public void renderAd(String sid, String tag, View view, AMoAdNativeFailureListener failureListener,
                         AMoAdNativeListener listener, Object extra1, Object extra2) {
        if (view == null) {
            new Handler(Looper.getMainLooper()).post(() -> failureListener.onFailure(sid, tag, null));
            return;
        }
        bindings.put(sid + "/" + tag, () -> deliver(sid, tag, view, listener));
    }

    public void updateAd(String sid, String tag) {
        Runnable delivery = bindings.get(sid + "/" + tag);
        if (delivery != null) {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }

    private static void deliver(String sid, String tag, View view, AMoAdNativeListener listener) {
        if (sid == null || sid.trim().isEmpty()) {
            listener.onReceived(sid, tag, view, AMoAdNativeListener.Result.Failure);
            return;
        }
        if (view instanceof ViewGroup) {
            TextView placeholder = new TextView(view.getContext());
            placeholder.setText("AD");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundColor(Color.LTGRAY);
            ((ViewGroup) view).removeAllViews();
            ((ViewGroup) view).addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        view.setOnClickListener(v -> listener.onClicked(sid, tag, v));
        listener.onReceived(sid, tag, view, AMoAdNativeListener.Result.Success);
        listener.onImageReceived(sid, tag, view, AMoAdNativeListener.Result.Success);
        listener.onIconReceived(sid, tag, view, AMoAdNativeListener.Result.Success);
        if (view instanceof AMoAdNativeMainVideoView) {
            ((AMoAdNativeMainVideoView) view).startMovie();
        }
    }
}
