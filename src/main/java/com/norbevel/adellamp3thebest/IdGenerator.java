package com.norbevel.adellamp3thebest;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, so that PendingIntents that differ only in their extras are not reused.
 */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.incrementAndGet();
    }
}
