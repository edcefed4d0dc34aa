// Stand-in for Five's FiveAdFormat (com.five_corp.ad).
package com.five_corp.ad;

public enum FiveAdFormat {
    VIDEO_REWARD,
    W320_H180,
    CUSTOM_LAYOUT
}
