package com.mivorio.dev726603.app866499;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes, each one different from those handed out before, so PendingIntents stay apart. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
