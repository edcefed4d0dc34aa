// Stand-in for the Mintegral SDK object (privacy settings only).
package com.mbridge.msdk.system;

import android.content.Context;

public class a_2 {
    public Boolean coppa;
    public int consent = -1;

    public void setCoppaStatus(Context context, boolean status) {
        coppa = status;
    }

    public void setConsentStatus(Context context, int status) {
        consent = status;
    }
}
