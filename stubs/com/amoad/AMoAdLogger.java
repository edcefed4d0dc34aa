// Stand-in for AMoAd's AMoAdLogger (com.amoad): the stand-in SDK writes no log to switch on.
package com.amoad;

public class AMoAdLogger {
    private static final AMoAdLogger INSTANCE = new AMoAdLogger();

    public static AMoAdLogger getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
    }
}
