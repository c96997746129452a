package com.naver.glink.android.sdk.configure;

/**
 * DEV selects the development services (e.g. the development video upload service id).
 */
public enum SdkBuildPhase {
    DEV,
    /**
     * REAL is the default in GlinkConfiguration.
     */
    REAL
}
