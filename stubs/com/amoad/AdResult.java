// Stand-in for AMoAd's AdResult (com.amoad): the result of an interstitial video load.
package com.amoad;

public enum AdResult {
    Success,
    Failure,
    Empty
}
