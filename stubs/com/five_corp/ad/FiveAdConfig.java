// Stand-in for Five's FiveAdConfig (com.five_corp.ad): the settings callers assign; the stand-in SDK reads none of them.
package com.five_corp.ad;

import java.util.EnumSet;

public class FiveAdConfig {
    public boolean isTest;
    public EnumSet<FiveAdFormat> formats;

    public FiveAdConfig(String appId) {
    }
}
