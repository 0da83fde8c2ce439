package com.pelvitia.app;

/**
 * Hands out request codes for PendingIntents, so that each one is distinct from the earlier ones.
 */
final class RequestCodes {
    private static int last = 1000;

    private RequestCodes() {
    }

    static synchronized int next() {
        // The first code is 1001. Synchronized keeps two callers from getting the same code. The
        // counter is not stored, so numbering starts over when the class is loaded again.
        return ++last;
    }
}
