package com.naver.glink.android.sdk.ui.tabs;

/**
 * The tabs of the SDK's screen.
 */
public class Tab {

    /**
     * TabsHelper.selectTab builds HOME's or PROFILE's root screen from this.
     */
    public enum Type {
        HOME,
        PROFILE
    }
}
