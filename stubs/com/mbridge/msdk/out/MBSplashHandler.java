// Stand-in for the Mintegral SDK's splash (app open) ad handler (no network, no real ads).
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class MBSplashHandler {

    private final MBridgeIds ids;
    private MBSplashLoadListener listener;
    private MBSplashShowListener showListener;
    private volatile boolean ready;

    public MBSplashHandler(String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    /** Orientation and logo shape the splash screen's layout; loading does not use them. */
    public void setOrientation(int orientation) {
    }

    public void setLogoView(View logo, int width, int height) {
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /** Succeeds (code 0) for non-blank ids; a blank placement or unit id fails with code 1. */
    public void preLoad() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            String placementId = ids.getPlacementId();
            String unitId = ids.getUnitId();
            if (placementId == null || placementId.trim().isEmpty() || unitId == null || unitId.trim().isEmpty()) {
                listener.onLoadFailed(ids, "placement id or unit id is empty", 1);
                return;
            }
            ready = true;
            listener.onLoadSuccessed(ids, 0);
        });
    }

    public void setSplashShowListener(MBSplashShowListener showListener) {
        this.showListener = showListener;
    }

    /** Shows a loaded splash once (shown, then dismissed); without a loaded one the show fails. */
    public void show(ViewGroup container) {
        boolean loaded = ready;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (showListener == null) {
                return;
            }
            if (!loaded) {
                showListener.onShowFailed(ids, "no splash ad is loaded");
                return;
            }
            showListener.onShowSuccessed(ids);
            showListener.onDismiss(ids);
        });
    }

    public void onDestroy() {
        ready = false;
        listener = null;
        showListener = null;
    }
}
