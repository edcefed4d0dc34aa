// Stand-in for AppLovin MAX's MaxAdapterError (com.applovin.mediation.adapter): the errors an adapter reports to MAX.
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    public static final MaxAdapterError BAD_REQUEST = new MaxAdapterError(1, "Bad request");
    public static final MaxAdapterError AD_NOT_READY = new MaxAdapterError(2, "Ad not ready");
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError(3, "Internal error");

    private final int code;
    private final String message;

    private MaxAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "MaxAdapterError(" + code + ", " + message + ")";
    }
}
