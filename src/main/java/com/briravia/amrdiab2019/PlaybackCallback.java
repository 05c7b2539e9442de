package com.briravia.amrdiab2019;

/**
 * This updates AudioCacheService's cache once FileReadTask has dealt with a uri's cached file.
 */
public class PlaybackCallback {

    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public PlaybackCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onFileDeleted(boolean deleted) {
        if (deleted) {
            service.setAvailable(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            service.broadcastErrorMessage(path, "Unable to delete " + path);
        }
    }
}
