/*
 * Called synchronously from AudioCacheMap.setStatus, only when the status actually changes.
 */
package com.briravia.amrdiab2019;

/**
 * This is told of each change of an entry's status.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheStatus status);
}
