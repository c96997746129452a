/*
 * Loads the cafe's info from whichever API the configuration selects. It keeps the last successful
 * response statically, so later readers and failed loads can fall back to it.
 */
package com.naver.glink.android.sdk.api;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Requests;

/**
 * Keeps the last cafe response.
 */
public class CacheRequests {

    /**
     * Null until the first successful load; each success replaces it.
     */
    private static Responses.CafeResponse cafeResponse;

    /**
     * On failure the listener gets the failed response when it carries an error, else the kept one.
     */
    public static void loadCafeResponse(Activity activity, final RequestListener<Responses.CafeResponse> listener) {
        RequestListener<Responses.CafeResponse> cachingListener = new RequestListener<Responses.CafeResponse>() {
            @Override
            public void onSuccess(Responses.CafeResponse response) {
                // Stored before forwarding, so the caller's onSuccess already sees the new value
                // through getCafeResponse.
                cafeResponse = response;
                listener.onSuccess(response);
            }

            @Override
            public void onFailure(Responses.CafeResponse response, VolleyError error) {
                listener.onFailure(response != null ? response : cafeResponse, error);
            }

            @Override
            public void onFinally(Responses.CafeResponse response, VolleyError error) {
                listener.onFinally(response, error);
            }
        };
        // Needs GlinkSdk.init to have run, because the API choice reads the configuration.
        if (GlinkSdk.isCafeApi()) {
            Requests.cafeRequest().execute(activity, cachingListener);
        } else {
            GRequests.cafeRequest().execute(activity, cachingListener);
        }
    }

    public static Responses.CafeResponse getCafeResponse() {
        return cafeResponse;
    }
}
