package com.pridalio.android.analytics.common.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives each request of this process an increasing transaction id.
 */
public class TransactionIdCounter {
    static TransactionIdCounter sInstance = new TransactionIdCounter();

    AtomicLong mTransactionId = new AtomicLong();

    public static TransactionIdCounter getInstance() {
        return sInstance;
    }

    public long getTransactionId() {
        // Atomic, so concurrent event threads never get the same id; the first id is 1.
        return mTransactionId.incrementAndGet();
    }
}
