// Stand-in for AppLovin MAX's MaxAdapterInitializationParameters (com.applovin.mediation.adapter.parameters): no adapter reads any.
package com.applovin.mediation.adapter.parameters;

public class MaxAdapterInitializationParameters {
}
