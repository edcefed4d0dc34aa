// Stand-in for AppLovin MAX's MaxAdapterResponseParameters (com.applovin.mediation.adapter.parameters): the placement id and the app's extras for one ad.
package com.applovin.mediation.adapter.parameters;

import java.util.Map;

public class MaxAdapterResponseParameters {
    private final String thirdPartyAdPlacementId;
    private final Map<String, Object> localExtraParameters;

    public MaxAdapterResponseParameters(String thirdPartyAdPlacementId, Map<String, Object> localExtraParameters) {
        this.thirdPartyAdPlacementId = thirdPartyAdPlacementId;
        this.localExtraParameters = localExtraParameters;
    }

    public String getThirdPartyAdPlacementId() {
        return thirdPartyAdPlacementId;
    }

    public Map<String, Object> getLocalExtraParameters() {
        return localExtraParameters;
    }
}
