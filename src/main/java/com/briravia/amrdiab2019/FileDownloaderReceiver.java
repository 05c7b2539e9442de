/*
 * Runs on the main thread for each FileDownloader broadcast and updates the entry in
 * service.cache, letting setStatus notify the cache's listener before the app broadcast goes out.
 * service.cache is read on every broadcast, so after a reload the checks use the new map.
 */
package com.briravia.amrdiab2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This maps FileDownloader broadcasts onto cache statuses and passes DOWNLOADING, DOWNLOADED and
 * ERROR on to the app. A uri not in the current cache is ignored, so replies for entries lost in a
 * cache reload are dropped.
 */
class FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * The receiver works on this service's cache field directly, not through the service's own
     * setters.
     */
    final AudioCacheService service;
    public FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.briravia.amrdiab2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.briravia.amrdiab2019.extra.FROM_URI");
            // The contains check matters because setStatus would otherwise create the entry and
            // put a dropped uri back into the cache.
            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                String path = intent.getStringExtra("com.briravia.amrdiab2019.extra.TO_PATH");
                // This moves the entry from QUEUED to DOWNLOADING, which is what lets
                // cancelDownload send a cancel request.
                service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                // Sent after setStatus has notified the cache's listener.
                service.broadcastDownloading(uri, path);
            }
        }
        // This is a plain if rather than else-if. The actions differ, so at most one branch runs
        // for a given broadcast.
        if ("com.briravia.amrdiab2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra("com.briravia.amrdiab2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                String path = intent.getStringExtra("com.briravia.amrdiab2019.extra.TO_PATH");
                // Only a finished download marks the entry available. Cancel and error change the
                // status only.
                service.cache.setAvailable(uri, true);
                // Availability is set before the status, so a listener told of DOWNLOADED already
                // finds available true.
                service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                // AUTOPLAY comes only with FileDownloader's DOWNLOADED reply and defaults to
                // false.
                boolean autoplay = intent.getBooleanExtra("com.briravia.amrdiab2019.extra.AUTOPLAY", false);
                service.broadcastDownloaded(uri, path, autoplay);
            }
        }
        else if ("com.briravia.amrdiab2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.briravia.amrdiab2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                // A cancelled download only updates the status and sends nothing to the app.
                service.cache.setStatus(uri, CacheStatus.CANCELLED);
            }
        }
        else if ("com.briravia.amrdiab2019.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.briravia.amrdiab2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
                // The entry is marked ERROR before any broadcast, whether or not a message came
                // with it.
                service.cache.setStatus(uri, CacheStatus.ERROR);
                // FileDownloader puts the exception message here; when it is null or empty, the
                // plain error broadcast is sent instead.
                String err = intent.getStringExtra("com.briravia.amrdiab2019.extra.ERROR_MESSAGE");
                if (err != null && err.length() > 0) {
                    service.broadcastErrorMessage(uri, err);
                }
                else {
                    service.broadcastError();
                }
            }
        }
    }
}
