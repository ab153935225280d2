/*
 * Sends the watch app's debug and error messages to the Android log under one fixed tag.
 */
package com.evdelio.android.wear.util

/**
 * The watch app's log, on android.util.Log under one tag.
 */
object Log {
    private const val TAG = "EvdelioWear"

    fun d(message: String) {
        android.util.Log.d(TAG, message)
    }

    fun e(message: String, throwable: Throwable) {
        android.util.Log.e(TAG, message, throwable)
    }
}
