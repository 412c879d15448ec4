/*
 * Reads the wall clock and drops the milliseconds, so 1999 ms gives 1.
 */
package com.ixtaren.internal.util;

/**
 * The clock.
 */
public class TimeUtil {

    /**
     * The current Unix time in seconds.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
