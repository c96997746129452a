package com.naver.glink.android.sdk.configure;

/**
 * What the game gives Glink.init: the API flavour and its host, the cafe, the build phase and how
 * the SDK shows over the game (added to the activity's content, or in a dialog).
 */
public class GlinkConfiguration {

    public enum ApiType {
        /** domestic cafe API */
        CAFE,
        /** global API */
        GLOBAL
    }

    /**
     * The defaults are REAL and CAFE. The constructor always sets apiType, so only buildPhase and
     * activityMode keep their defaults.
     */
    public SdkBuildPhase buildPhase = SdkBuildPhase.REAL;
    public ApiType apiType = ApiType.CAFE;
    /** API host, e.g. "http://127.0.0.1:8080" */
    public String apiHost;
    public int cafeId;
    /** true: the SDK's views are added to the game activity's content; false: a dialog holds them */
    public boolean activityMode = true;

    /**
     * buildPhase and activityMode can be set on the instance after construction.
     */
    public GlinkConfiguration(ApiType apiType, String apiHost, int cafeId) {
        this.apiType = apiType;
        this.apiHost = apiHost;
        this.cafeId = cafeId;
    }
}
