/*
 * The cache operations that AudioCacheMap implements and AudioCacheService exposes to bound
 * clients. In AudioCacheMap, reads of unknown uris return defaults while setters create the entry.
 */
package com.briravia.amrdiab2019;

/**
 * This keeps the local availability, status, priority and path of audio files by uri.
 */
public interface CacheStore {
    CacheItem getItem(String uri);
    String getCacheDirPath();
    void setListener(CacheListener listener);
    boolean contains(String uri);
    void setPriority(String uri, int priority);
    void setStatus(String uri, CacheStatus status);
    void setItemStatus(String uri, int priority, CacheStatus status);
    void setAvailable(String uri, boolean available);
    void setPath(String uri, String path);
    boolean hasFile(String uri);
    CacheStatus getStatus(String uri);
    String getPath(String uri);
    String getFileName(String uri);
    String generatePath(String uri);
}
