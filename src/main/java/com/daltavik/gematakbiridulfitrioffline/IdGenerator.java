package com.daltavik.gematakbiridulfitrioffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives increasing ids, e.g. distinct PendingIntent request codes.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
