/*
 * A mutable record of one uri's status, priority, path and availability, defaulting to NONE, 0, an
 * empty path and false.
 */
package com.briravia.amrdiab2019;

/**
 * One uri's entry in the audio cache.
 */
public class CacheItem {

    public CacheStatus status = CacheStatus.NONE;
    public int priority;
    public String path = "";
    public boolean available;

    /**
     * This is the answer for a uri the cache lacks.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
