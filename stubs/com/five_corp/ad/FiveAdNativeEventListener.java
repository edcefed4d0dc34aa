// Stand-in for Five's FiveAdNativeEventListener (com.five_corp.ad).
package com.five_corp.ad;

public interface FiveAdNativeEventListener {
    void onViewError(FiveAdNative ad, FiveAdErrorCode errorCode);

    void onClick(FiveAdNative ad);

    void onRemove(FiveAdNative ad);

    void onPlay(FiveAdNative ad);

    void onPause(FiveAdNative ad);

    void onViewThrough(FiveAdNative ad);

    void onImpression(FiveAdNative ad);
}
