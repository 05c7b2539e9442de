/*
 * Carries the uri and path into the main-thread step after FileDeleteTask, where it updates the
 * service's entry and tells the app.
 */
package com.briravia.amrdiab2019;

/**
 * This updates AudioCacheService's cache once FileDeleteTask has dealt with a uri's cached file.
 */
public class FileDeleteCallback {

    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public FileDeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onFileDeleted(boolean deleted) {
        if (deleted) {
            // The path is left set, so hasFile in AudioCacheMap turns false through available
            // alone.
            service.setAvailable(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            service.broadcastErrorMessage(path, "Unable to delete " + path);
        }
    }
}
