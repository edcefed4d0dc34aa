// Stand-in for the Mintegral SDK's banner view: shows a plain "AD" placeholder (no network, no real ads).
package com.mbridge.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MBBannerView extends FrameLayout {

    private MBridgeIds ids;
    private BannerAdListener listener;

    public MBBannerView(Context context) {
        super(context);
    }

    /** The placeholder fills the view, whose layout params give the size, so the size adds nothing. */
    public void init(BannerSize size, String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /** Succeeds for non-blank ids; a blank placement or unit id fails with the SDK's message. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (isBlank(ids.getPlacementId()) || isBlank(ids.getUnitId())) {
                listener.onLoadFailed(ids, "placement id or unit id is empty");
                return;
            }
            removeAllViews();
            TextView ad = new TextView(getContext());
            ad.setText("AD");
            ad.setGravity(Gravity.CENTER);
            ad.setBackgroundColor(Color.LTGRAY);
            addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(ids);
                }
            });
            listener.onLoadSuccessed(ids);
        });
    }

    public void release() {
        listener = null;
        setOnClickListener(null);
        removeAllViews();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
