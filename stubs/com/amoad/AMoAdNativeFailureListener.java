// Stand-in for AMoAd's AMoAdNativeFailureListener (com.amoad).
package com.amoad;

import android.view.View;

public interface AMoAdNativeFailureListener {
    void onFailure(String sid, String tag, View view);
}
