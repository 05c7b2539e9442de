/*
 * Constants are stored by name, so renaming one breaks loading older cache files.
 */
package com.briravia.amrdiab2019;

/**
 * The status of one uri in the audio cache.
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
