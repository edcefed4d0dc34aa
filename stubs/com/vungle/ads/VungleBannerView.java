// Stand-in for the Vungle SDK's banner view: shows a plain "AD" placeholder (no network, no real ads).
package com.vungle.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class VungleBannerView extends FrameLayout {

    private final BaseAd ad;
    private final VungleAdSize size;
    private BannerAdListener listener;

    public VungleBannerView(Context context, String placementId, VungleAdSize size) {
        super(context);
        ad = new BaseAd(placementId);
        this.size = size;
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /** Succeeds for a non-blank placement id; a blank one fails with a VungleError. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            String placementId = ad.getPlacementId();
            if (placementId == null || placementId.trim().isEmpty()) {
                listener.onAdFailedToLoad(ad, new VungleError(1, "placement id is empty"));
                return;
            }
            TextView text = new TextView(getContext());
            text.setText("AD");
            text.setGravity(Gravity.CENTER);
            text.setBackgroundColor(Color.LTGRAY);
            addView(text, new LayoutParams(dp(size.width), dp(size.height)));
            setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            });
            listener.onAdLoaded(ad);
        });
    }

    public void finishAd() {
        setOnClickListener(null);
        removeAllViews();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
