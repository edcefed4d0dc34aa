// Stand-in for the Mintegral SDK's banner size.
package com.mbridge.msdk.out;

public class BannerSize {

    /** The stand-in's banner fills its view, whose layout params give the size, so nothing is kept. */
    public BannerSize(int type, int width, int height) {
    }
}
