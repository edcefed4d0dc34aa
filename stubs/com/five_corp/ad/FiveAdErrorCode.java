// Stand-in for Five's FiveAdErrorCode (com.five_corp.ad): the stand-in's one error, a blank slot id.
package com.five_corp.ad;

public enum FiveAdErrorCode {
    INVALID_SLOT_ID(1);

    private final int value;

    FiveAdErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
