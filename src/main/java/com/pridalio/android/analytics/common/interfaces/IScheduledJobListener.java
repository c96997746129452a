package com.pridalio.android.analytics.common.interfaces;

/**
 * Told when a scheduled job (a WorkerThread) has ended.
 */
public interface IScheduledJobListener {
    /**
     * Called by WorkerThread.close() with the job's name.
     */
    void completeScheduledJob(String name);
}
