package com.naver.glink.android.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.naver.glink.android.sdk.R;

/**
 * Base of every API response. A response that carries an error goes to RequestListener.onFailure.
 */
public class Response {

    // error codes of the cafe server
    public static final String ERROR_PENDING_JOIN = "PENDING_JOIN";
    public static final String ERROR_NEED_JOIN = "NEED_JOIN";
    public static final String ERROR_AGREE_TERMS = "AGREE_TERMS";
    public static final String ERROR_LOGIN = "LOGIN_REQUIRED";

    public Error error;

    public Error getError() {
        return error;
    }

    public boolean hasErrorMessage() {
        // An empty message counts as no message.
        return error != null && !TextUtils.isEmpty(error.errorMessage);
    }

    /**
     * The response's error message, or the network error text when it has none.
     */
    public static String getErrorMessage(Context context, Response response) {
        // A null response falls back to the network error text as well.
        if (response != null && response.hasErrorMessage()) {
            return response.error.errorMessage;
        }
        return context.getString(R.string.network_error);
    }

    public static class Error {

        public String code;
        public String errorMessage;

        public boolean isPendingJoinError() {
            // Compared with the constant as receiver, so a null code just yields false.
            return ERROR_PENDING_JOIN.equals(code);
        }

        public boolean isNeedJoinError() {
            return ERROR_NEED_JOIN.equals(code);
        }

        public boolean isAgreeTermsError() {
            return ERROR_AGREE_TERMS.equals(code);
        }

        public boolean isLoginError() {
            return ERROR_LOGIN.equals(code);
        }

        /** Any error that is none of the join, terms and login errors. */
        public boolean isGeneralError() {
            // True also when the code is null or unknown.
            return !isPendingJoinError() && !isNeedJoinError() && !isAgreeTermsError() && !isLoginError();
        }
    }
}
