/*
 * Base for an operation that runs one IRequest. Callers set the request and optional complete and
 * fail listeners, then call execute(). The subclass decides the thread and which listener gets the
 * result.
 */
package com.pridalio.android.analytics.common.network;

import com.pridalio.android.analytics.common.interfaces.IRequest;

/**
 * Runs one IRequest and hands its result to the complete or the fail listener.
 */
public abstract class RequestOperation<T> {

    public interface IOnCompleteListener<T> {
        void onComplete(T result);
    }

    public interface IOnFailListener {
        void onFail(Exception e);
    }

    /**
     * Subclasses' execute() reads this without a null check, so setRequest must come first.
     */
    protected IRequest mRequest;
    protected IOnCompleteListener<T> mOnCompleteListener;
    protected IOnFailListener mOnFailListener;

    public void setRequest(IRequest request) {
        mRequest = request;
    }

    public void setOnCompleteListener(IOnCompleteListener<T> listener) {
        mOnCompleteListener = listener;
    }

    public void setOnFailListener(IOnFailListener listener) {
        mOnFailListener = listener;
    }

    public abstract void execute();
}
