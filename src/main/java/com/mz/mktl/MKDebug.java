/*
 * Writes debug-level messages to the Android log under one fixed tag.
 */
package com.mz.mktl;

import android.util.Log;

public class MKDebug {

    private static String LOG_TAG = "mkong";

    public static void log(String msg) {
        Log.d(LOG_TAG, msg);
    }
}
