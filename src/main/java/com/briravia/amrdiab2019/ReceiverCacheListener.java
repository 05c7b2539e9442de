/*
 * Takes the receiver's service at construction, so it behaves exactly like a ServiceCacheListener
 * built on that service.
 */
package com.briravia.amrdiab2019;

/**
 * This is the listener of a cache that AudioCacheLoaderReceiver put in place; it acts as
 * ServiceCacheListener does for the receiver's service.
 */
class ReceiverCacheListener extends ServiceCacheListener {

    public ReceiverCacheListener(AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
