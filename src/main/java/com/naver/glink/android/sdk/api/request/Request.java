/*
 * Wraps one API call around a Volley request. execute may show a keyed progress dialog, reads the
 * session, builds an anonymous Volley request from the builder and queues it on a lazily made
 * process-wide queue. Volley's success and error hooks both parse the body with Gson and end in
 * finish. finish dismisses the progress, drops the result if cancel ran, and otherwise picks
 * onSuccess or onFailure before onFinally. A second execute overwrites volleyRequest and
 * progressKey, so cancel then reaches only the latest call.
 */
package com.naver.glink.android.sdk.api.request;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.ui.base.ProgressDialogHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One API call over Volley. The body is parsed (Gson) into the builder's response class; a response
 * carrying an error goes to onFailure with a null VolleyError. The session of LoginManager is sent
 * with every call.
 */
public class Request<T extends Response> {

    public static final String SESSION_HEADER = "X-Glink-Session";

    private static final Gson GSON = new Gson();
    /**
     * Created on first use by getQueue and shared by every Request.
     */
    private static RequestQueue queue;

    private final Builders.Builder builder;
    private final int timeoutMs;
    private com.android.volley.Request<String> volleyRequest;
    private String progressKey;
    private boolean cancelled;

    public Request(Builders.Builder builder, int timeoutMs) {
        this.builder = builder;
        this.timeoutMs = timeoutMs;
    }

    private static synchronized RequestQueue getQueue() {
        if (queue == null) {
            // No cache and a URL-connection stack, so each call goes straight to the network.
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    public void execute(Activity activity, final RequestListener<T> listener) {
        if (listener != null && listener.isShowProgress() && activity != null) {
            // identityHashCode keys the dialog to this Request, so finishing one call dismisses
            // only its own dialog.
            progressKey = "request." + System.identityHashCode(this);
            ProgressDialogHelper.showKeyed(activity, progressKey);
        }
        // Read once here; a sign-in finishing after execute does not change the header of this
        // call.
        final String session = LoginManager.getSession();
        volleyRequest = new com.android.volley.Request<String>(builder.method, builder.getUrl(), null) {

            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                // The body is decoded as UTF-8 whatever the response says; Gson parsing waits for
                // deliverResponse.
                return com.android.volley.Response.success(new String(response.data, StandardCharsets.UTF_8),
                        HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(String body) {
                T parsed = parse(body);
                // Unparsable JSON reaches onFailure as (null, ParseError).
                finish(listener, parsed, parsed == null ? new ParseError() : null);
            }

            @Override
            public void deliverError(VolleyError error) {
                // An error status whose body carries an API error is an error-carrying response.
                T parsed = null;
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    parsed = parse(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                }
                // For example, a 4xx whose body parses with an error reaches onFailure as
                // (response, null). A timeout, or an error body without an API error, passes the
                // VolleyError instead.
                if (parsed != null && parsed.getError() != null) {
                    finish(listener, parsed, null);
                } else {
                    finish(listener, null, error);
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Without a stored session the call goes out with no session header.
                if (session != null) {
                    headers.put(SESSION_HEADER, session);
                }
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return builder.getBodyContentType();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return builder.getBody();
                } catch (IOException e) {
                    // Volley's getBody may only throw AuthFailureError, so write failures are
                    // wrapped in it.
                    throw new AuthFailureError("cannot write the body", e);
                }
            }
        };
        volleyRequest.setShouldCache(false);
        // Zero retries with backoff multiplier 1: a single attempt that times out after timeoutMs.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1f));
        getQueue().add(volleyRequest);
    }

    @SuppressWarnings("unchecked")
    private T parse(String body) {
        try {
            return (T) GSON.fromJson(body, builder.responseType);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private void finish(RequestListener<T> listener, T response, VolleyError error) {
        // Dismissed before the cancelled check, so a cancelled call never leaves its dialog up.
        dismissProgress();
        if (cancelled || listener == null) {
            return;
        }
        // Success needs all three: no transport error, a parsed body and no API error in it.
        // Anything else is a failure.
        if (error == null && response != null && response.getError() == null) {
            listener.onSuccess(response);
        } else {
            listener.onFailure(response, error);
        }
        // Runs after either branch, so cleanup placed in onFinally covers both outcomes.
        listener.onFinally(response, error);
    }

    private void dismissProgress() {
        if (progressKey != null) {
            ProgressDialogHelper.dismissKeyed(progressKey);
            progressKey = null;
        }
    }

    /**
     * No listener call follows a cancel.
     */
    public void cancel() {
        // Set first, so a response already on its way is dropped in finish.
        cancelled = true;
        if (volleyRequest != null) {
            volleyRequest.cancel();
        }
        dismissProgress();
    }
}
