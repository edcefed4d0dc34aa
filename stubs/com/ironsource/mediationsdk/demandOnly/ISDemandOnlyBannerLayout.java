// Stand-in for the IronSource SDK's demand-only banner layout (the banner's view).
package com.ironsource.mediationsdk.demandOnly;

import android.app.Activity;
import android.widget.FrameLayout;

public class ISDemandOnlyBannerLayout extends FrameLayout {

    private ISDemandOnlyBannerListener bannerDemandOnlyListener;

    public ISDemandOnlyBannerLayout(Activity activity) {
        super(activity);
    }

    public ISDemandOnlyBannerListener getBannerDemandOnlyListener() {
        return bannerDemandOnlyListener;
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) {
        bannerDemandOnlyListener = listener;
    }

    public void removeBannerListener() {
        bannerDemandOnlyListener = null;
    }
}
