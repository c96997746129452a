package com.pridalio.android.analytics.exception;

/**
 * A campaign that could not load, with the SDK's result code.
 */
public class CampaignException extends Exception {
    int mErrorCode;

    /**
     * The code is kept apart from the message and read with getErrorCode().
     */
    public CampaignException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
