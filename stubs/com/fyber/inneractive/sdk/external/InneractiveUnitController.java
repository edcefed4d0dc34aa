// Stand-in for the Fyber Marketplace SDK's unit controller (shows what its spot was filled with).
package com.fyber.inneractive.sdk.external;

public abstract class InneractiveUnitController {

    /** Why a filled ad could not be shown. */
    public static class AdDisplayError extends Exception {
        AdDisplayError(String message) {
            super(message);
        }
    }

    InneractiveAdSpot spot;
}
