/*
 * Keeps the running Application in a static field set in onCreate, so code with no Context of its
 * own can reach it.
 */
package com.evdelio.android.wear

import android.app.Application

/**
 * The watch app's Application; [instance] gives code without a Context of its own (WearContext, the
 * navigation drawer's adapter) the application context.
 */
class JangoWearApplication : Application() {

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException, as for
         * any unset lateinit property.
         */
        lateinit var instance: JangoWearApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
