/*
 * Thin wrappers over android.util.Log that tag every message "TWX": info, with an optional
 * throwable, or error.
 */
package com.allalin.articlelibrary.kits.core;

import android.util.Log;

public final class TWXLogger {

    private static final String TAG = "TWX";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(String message, Throwable throwable) {
        Log.i(TAG, message, throwable);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
