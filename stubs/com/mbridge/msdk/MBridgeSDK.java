// Stand-in for the Mintegral SDK's MBridgeSDK, the class the ad SDK looks up by name to see that Mintegral is present.
package com.mbridge.msdk;

public class MBridgeSDK {
}
