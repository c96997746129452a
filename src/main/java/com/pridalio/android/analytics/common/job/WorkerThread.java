/*
 * Base for a one-shot background job. start() makes and starts a thread named mName that runs the
 * subclass's execute(). Because mThread is never cleared, a second start() does nothing. stop()
 * only sets mTerminationReserved for execute() to read, and close() clears mRunning and reports
 * mName to the listener.
 */
package com.pridalio.android.analytics.common.job;

import com.pridalio.android.analytics.common.interfaces.IScheduledJobListener;
import com.pridalio.android.analytics.common.utils.Tracer;

/**
 * A job that runs execute() once on its own thread; close() ends the run and tells the listener.
 */
public abstract class WorkerThread {
    private static final String TAG = "WorkerThread";

    protected String mName;
    protected final Object mLock = new Object();
    protected Thread mThread;
    /**
     * Both flags are volatile because the job thread and the caller's thread both use them.
     */
    protected volatile boolean mRunning = false;
    protected volatile boolean mTerminationReserved = false;

    IScheduledJobListener mScheduledJobListener;

    public void setScheduledJobListener(IScheduledJobListener listener) {
        mScheduledJobListener = listener;
    }

    public abstract void execute();

    public synchronized void start() {
        // Synchronized together with this check, so two racing calls cannot start two threads.
        if (mThread != null) {
            return;
        }
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        }, mName);
        mThread.start();
    }

    public void stop() {
        mTerminationReserved = true;
    }

    protected void close() {
        Tracer.debug(TAG, "close " + mName);
        mRunning = false;
        // Copied to a local, so a listener replaced or cleared at the same moment cannot change
        // between the null check and the call.
        IScheduledJobListener listener = mScheduledJobListener;
        if (listener != null) {
            listener.completeScheduledJob(mName);
        }
    }
}
