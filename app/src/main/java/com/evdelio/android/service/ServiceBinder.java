/*
 * A Binder that carries the running JangoService, so a client in the same process can call the
 * service directly.
 */
package com.evdelio.android.service;

import android.os.Binder;

/**
 * What JangoService hands to the activities that bind to it.
 */
public class ServiceBinder extends Binder {
    private final JangoService service;

    public ServiceBinder(JangoService service) {
        this.service = service;
    }

    public JangoService getService() {
        return service;
    }
}
