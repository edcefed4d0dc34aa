// Stand-in for the IronSource ads SDK's init request and its builder.
package com.unity3d.ironsourceads;

import java.util.List;

public class InitRequest {

    /** The stand-in's initialisation needs neither the app key nor the formats, so the request keeps none. */
    public static class Builder {

        public Builder(String appKey) {
        }

        public Builder withLegacyAdFormats(List<IronSourceAds.AdFormat> formats) {
            return this;
        }

        public InitRequest build() {
            return new InitRequest();
        }
    }
}
