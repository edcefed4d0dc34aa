// Stand-in for the Fyber Marketplace SDK's full-screen video content controller.
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {

    VideoContentListener eventsListener;

    public void setEventsListener(VideoContentListener listener) {
        eventsListener = listener;
    }

    public void destroy() {
        eventsListener = null;
    }
}
