/*
 * Callbacks a screen implements for posting events and for retry, load success and load failure.
 */
package com.naver.glink.android.sdk.ui.base;

public interface EventCallbacks {

    void post(Object event);

    void onRetry();

    void onLoadComplete();

    void onLoadFailed();
}
