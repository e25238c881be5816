package com.mivorio.dev455392.app990339;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes, so that each PendingIntent made with one stays apart from the others. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
