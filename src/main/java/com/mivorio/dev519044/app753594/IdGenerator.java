package com.mivorio.dev519044.app753594;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new id on each call, e.g. for PendingIntent request codes. */
final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        // The atomic counter keeps ids distinct across threads; it restarts at 1 in each process.
        return NEXT.getAndIncrement();
    }
}
