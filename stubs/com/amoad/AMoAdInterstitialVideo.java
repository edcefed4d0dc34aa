// Stand-in for AMoAd's AMoAdInterstitialVideo (com.amoad): no network, no real video; any non-blank sid loads.
package com.amoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AMoAdInterstitialVideo {
    private static final Map<String, AMoAdInterstitialVideo> INSTANCES = new HashMap<>();

    private final String sid;
    private Listener listener;
    private boolean loaded;

    public interface Listener {
        void onLoad(AMoAdInterstitialVideo video, AdResult result);

        void onShown(AMoAdInterstitialVideo video);

        void onStart(AMoAdInterstitialVideo video);

        void onComplete(AMoAdInterstitialVideo video);

        void onDismissed(AMoAdInterstitialVideo video);

        void onFailed(AMoAdInterstitialVideo video);

        void onClick(AMoAdInterstitialVideo video);
    }

    private AMoAdInterstitialVideo(String sid) {
        this.sid = sid;
    }

    /** One video per sid and tag. */
    public static synchronized AMoAdInterstitialVideo sharedInstance(Context context, String sid, String tag) {
        String key = sid + "/" + tag;
        AMoAdInterstitialVideo video = INSTANCES.get(key);
        if (video == null) {
            video = new AMoAdInterstitialVideo(sid);
            INSTANCES.put(key, video);
        }
        return video;
    }

    /** The stand-in's video closes by itself at once, so there is nothing for the user to cancel. */
    public void setCancellable(boolean cancellable) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = sid != null && !sid.trim().isEmpty();
            if (listener != null) {
                listener.onLoad(this, loaded ? AdResult.Success : AdResult.Failure);
            }
        });
    }

    /** Plays the loaded video through: shown, start, complete, dismissed. Without one it fails. */
    public void show(Context context) {
        boolean wasLoaded = loaded;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (!wasLoaded) {
                listener.onFailed(this);
                return;
            }
            listener.onShown(this);
            listener.onStart(this);
            listener.onComplete(this);
            listener.onDismissed(this);
        });
    }

    /** The stand-in's video has already closed itself by the time anyone could dismiss it. */
    public void dismiss(Context context) {
    }
}
