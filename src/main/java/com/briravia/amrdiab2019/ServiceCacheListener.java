/*
 * Broadcasts first, then calls the client listener. service.listener is read on every change, so a
 * listener set later still hears the next change.
 */
package com.briravia.amrdiab2019;

/**
 * This broadcasts each status change of the service's cache and hands it on to the listener that
 * a bound client set.
 */
class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
        if (service.listener != null) {
            service.listener.onStatusChanged(uri, status);
        }
    }
}
