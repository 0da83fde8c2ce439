/*
 * Null-tolerant equality: two nulls match; null never matches non-null.
 */
package com.pelvitia.app;

final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
