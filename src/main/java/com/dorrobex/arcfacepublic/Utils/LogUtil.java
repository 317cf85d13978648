/*
 * Writes debug and info messages to logcat, all under one shared tag.
 */
package com.dorrobex.arcfacepublic.Utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "arcFacePublic";

    public static void logd(String msg) {
        Log.d(TAG, msg);
    }

    public static void logi(String msg) {
        Log.i(TAG, msg);
    }
}
