// Stand-in for the InMobi SDK's banner view: shows a plain "AD" placeholder (no network, no real ads).
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends FrameLayout {

    public enum AnimationType { ANIMATION_OFF }

    private final long placementId;
    private BannerAdEventListener listener;
    private int widthDp;
    private int heightDp;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setBannerSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** The placeholder appears without animation whatever is set. */
    public void setAnimationType(AnimationType animationType) {
    }

    /** Succeeds for a placement id above 0; any other id fails with a request status. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (placementId <= 0) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus("invalid placement id: " + placementId));
                return;
            }
            removeAllViews();
            TextView ad = new TextView(getContext());
            ad.setText("AD");
            ad.setGravity(Gravity.CENTER);
            ad.setBackgroundColor(Color.LTGRAY);
            addView(ad, new LayoutParams(dp(widthDp), dp(heightDp)));
            // A click here only reports onAdClicked with null params; the InMobi SDK also opens
            // the ad's landing page.
            setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClicked(this, null);
                }
            });
            listener.onAdLoadSucceeded(this, new AdMetaInfo());
        });
    }

    public void destroy() {
        listener = null;
        setOnClickListener(null);
        removeAllViews();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
