// Stand-in for Pangle's PAGConfig (com.bytedance.sdk.openadsdk.api.init): the stand-in SDK needs none of its settings.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {

    /**
     * Drops every setting, unlike Pangle's builder, which keeps them for init.
     */
    public static class Builder {

        public Builder appId(String appId) {
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            return this;
        }

        public Builder setPAConsent(int consent) {
            return this;
        }

        public Builder setGDPRConsent(int consent) {
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig();
        }
    }
}
