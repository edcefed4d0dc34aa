// Stand-in for the Pangle SDK configuration (consent and debug settings).
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    public final int paConsent;
    public final int gdprConsent;
    public final boolean debugLog;

    private PAGConfig(Builder b) {
        paConsent = b.paConsent;
        gdprConsent = b.gdprConsent;
        debugLog = b.debugLog;
    }

    public static class Builder {
        private int paConsent = -1;
        private int gdprConsent = -1;
        private boolean debugLog;

        public Builder setPAConsent(int consent) {
            paConsent = consent;
            return this;
        }

        public Builder setGDPRConsent(int consent) {
            gdprConsent = consent;
            return this;
        }

        public Builder debugLog(boolean enabled) {
            debugLog = enabled;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(this);
        }
    }
}
