package com.valtavel.riad.asalehen;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    /** A new id on each call, never one handed out before in this process. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
