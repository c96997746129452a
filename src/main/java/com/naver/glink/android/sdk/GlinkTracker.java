package com.naver.glink.android.sdk;

/**
 * Tells the host app what happened in the SDK, through the listeners it set on Glink.
 */
public class GlinkTracker {

    public static void notifyCafeJoined() {
        Glink.OnJoinedListener listener = Glink.getOnJoinedListener();
        // Without a listener the event is simply dropped.
        if (listener != null) {
            listener.onJoined();
        }
    }
}
