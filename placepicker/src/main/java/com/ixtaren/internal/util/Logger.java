/*
 * Sends an error message and its throwable to Android's log at error level under the given tag.
 */
package com.ixtaren.internal.util;

import android.util.Log;

public class Logger {

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
