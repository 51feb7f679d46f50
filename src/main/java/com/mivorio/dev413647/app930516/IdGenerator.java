package com.mivorio.dev413647.app930516;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh ints, e.g. request codes that keep PendingIntents apart. Counting starts at the uptime in
 * milliseconds, so ids handed out by an earlier run of the app since boot are not met again.
 */
final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger((int) SystemClock.elapsedRealtime());

    private IdGenerator() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
