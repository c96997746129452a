package com.pridalio.android.analytics.common.interfaces;

/**
 * One blocking network call; close() releases its connection.
 */
public interface IRequest {
    /**
     * Blocks until answered; the shown operation calls close() whether this returns or throws.
     */
    String request() throws Exception;

    void close();
}
