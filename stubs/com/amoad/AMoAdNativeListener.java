// Stand-in for AMoAd's AMoAdNativeListener (com.amoad).
package com.amoad;

import android.view.View;

public interface AMoAdNativeListener {

    enum Result {
        Success,
        Failure
    }

    void onReceived(String sid, String tag, View view, Result result);

    void onImageReceived(String sid, String tag, View view, Result result);

    void onIconReceived(String sid, String tag, View view, Result result);

    void onClicked(String sid, String tag, View view);
}
