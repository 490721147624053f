/*
 * Hands out increasing int request codes, starting at 1, from one counter shared by the whole
 * process.
 */
package com.mivorio.dev452380.app450189;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes, a new one on each call, so a new PendingIntent never returns an
 * earlier one with its stale extras.
 */
final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodes() {
    }

    static int next() {
        // getAndIncrement is atomic, so concurrent callers get distinct codes.
        return NEXT.getAndIncrement();
    }
}
