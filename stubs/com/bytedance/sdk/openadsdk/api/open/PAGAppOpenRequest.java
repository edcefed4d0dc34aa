// Stand-in for Pangle's PAGAppOpenRequest (com.bytedance.sdk.openadsdk.api.open): loads finish at once, so the timeout is never reached.
package com.bytedance.sdk.openadsdk.api.open;

public class PAGAppOpenRequest {

    public void setTimeout(int timeoutMillis) {
    }
}
