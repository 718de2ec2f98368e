/*
 * A process-wide counter that starts at 0, so the first code is 1. incrementAndGet keeps codes
 * distinct across threads until the int wraps.
 */
package com.zenbetro.jibrilwahab;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so two PendingIntents for equal
 * intents stay apart and keep their own extras.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
