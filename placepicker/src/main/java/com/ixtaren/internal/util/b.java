package com.ixtaren.internal.util;

/**
 * The clock.
 */
public class b {

    /**
     * The current Unix time in seconds.
     */
    public static long a() {
        return System.currentTimeMillis() / 1000;
    }
}
