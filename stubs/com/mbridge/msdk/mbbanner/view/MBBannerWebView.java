// Stand-in for the Mintegral SDK's banner web view class, which the ad SDK looks up by name to see that Mintegral banners are present.
package com.mbridge.msdk.mbbanner.view;

public class MBBannerWebView {
}
