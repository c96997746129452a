package com.naver.glink.android.sdk.util;

import com.squareup.otto.Bus;

/**
 * The one event bus of the SDK (Otto, main thread).
 */
public class BusProvider {

    /**
     * A single static bus; every post and register goes through this one instance.
     */
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
