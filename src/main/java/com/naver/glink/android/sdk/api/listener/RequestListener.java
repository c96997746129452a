package com.naver.glink.android.sdk.api.listener;

import com.android.volley.VolleyError;

/**
 * Result of a Request. onFailure gets the response that carried an error (with a null VolleyError),
 * or the transport error; onFinally runs after either.
 */
public abstract class RequestListener<T> {

    /**
     * Fixed at construction; the request reads it to decide on the loading dialog.
     */
    private final boolean showProgress;

    public RequestListener() {
        this(false);
    }

    /**
     * @param showProgress true: a loading dialog shows while the request runs
     */
    public RequestListener(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public abstract void onSuccess(T response);

    /**
     * Empty by default, so a listener may override only onSuccess.
     */
    public void onFailure(T response, VolleyError error) {
    }

    public void onFinally(T response, VolleyError error) {
    }
}
