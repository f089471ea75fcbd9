package com.raltatia.datacollection.session;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The collection session of this process: how many routine results it gave, so that a listening
 * client can tell when it missed one.
 */
public final class SessionTracker {

    private final AtomicInteger results = new AtomicInteger();

    /**
     * The sequence number of the next result, from 1.
     */
    public int nextSequence() {
        return results.incrementAndGet();
    }
}
