package com.pridalio.android.analytics.common.network;

/**
 * Runs the request on the calling thread; one listener is called before execute() returns, and
 * the request is closed.
 */
public class RequestLoggingAnalyticsDataOperation extends RequestOperation<String> {

    @Override
    public void execute() {
        String response;
        try {
            response = mRequest.request();
        } catch (Exception e) {
            if (mOnFailListener != null) {
                mOnFailListener.onFail(e);
            }
            // After a failure onComplete is skipped. The order is onFail, then close.
            return;
        } finally {
            // Runs on both paths; on success the request is closed before onComplete gets the
            // response.
            mRequest.close();
        }
        if (mOnCompleteListener != null) {
            mOnCompleteListener.onComplete(response);
        }
    }
}
