// Stand-in for the InMobi SDK's ad meta info.
package com.inmobi.ads;

public class AdMetaInfo {

    /** The stand-in serves no creative, so there is no creative id. */
    public String getCreativeID() {
        return null;
    }
}
