// Stand-in for Five's FiveAdState (com.five_corp.ad).
package com.five_corp.ad;

public enum FiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED
}
