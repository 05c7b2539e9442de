/*
 * Returns the service instance itself, so only a client in the same process can use it, calling
 * the service's methods directly.
 */
package com.briravia.amrdiab2019;

import android.os.Binder;

/**
 * A bound client gets AudioCacheService itself through this binder.
 */
public class ServiceBinder extends Binder {

    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
