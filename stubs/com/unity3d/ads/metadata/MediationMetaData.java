// Stand-in for Unity Ads' MediationMetaData (com.unity3d.ads.metadata): the stand-in serves no ads, so the privacy values change nothing.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MediationMetaData {

    public MediationMetaData(Context context) {
    }

    public void set(String key, Object value) {
    }

    public void commit() {
    }
}
