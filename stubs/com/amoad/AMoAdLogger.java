// Stand-in for AMoAd's logger switch.
package com.amoad;

public class AMoAdLogger {
    private static final AMoAdLogger INSTANCE = new AMoAdLogger();

    public boolean enabled;

    public static AMoAdLogger getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
