// Stand-in for Pangle's PAGSdk (com.bytedance.sdk.openadsdk.api.init): no network; initialisation always succeeds.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PAGSdk {

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::success);
    }

    /**
     * A fixed value, unlike the SDK, which returns its own version.
     */
    public static String getSDKVersion() {
        return "0.0.0-stub";
    }
}
