// Stand-in for Five's FiveAdInterface (com.five_corp.ad).
package com.five_corp.ad;

public interface FiveAdInterface {
    String getSlotId();

    CreativeType getCreativeType();
}
