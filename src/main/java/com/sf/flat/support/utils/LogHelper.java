/*
 * Thin wrappers over android.util.Log: log writes debug lines under the fixed sfgamecenter tag, e
 * writes errors under the caller's tag.
 */
package com.sf.flat.support.utils;

import android.util.Log;

public class LogHelper {

    public static final String TAG = "sfgamecenter";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
