package com.lorvedex.maherzain;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ for every pending intent this process makes. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        // Atomic, so concurrent callers never share a code; the first call returns 1001.
        return lastId.incrementAndGet();
    }
}
