/*
 * Applies the result of a background cache load to the shared AudioCacheService state. A LOADED
 * broadcast for the file the service is waiting on swaps in the unparcelled map and records it as
 * cacheFile. LOADED, CANCELLED and ERROR for that file are each rebroadcast to the app and clear
 * loading and loadingFile.
 */
package com.briravia.amrdiab2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;
    public AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.briravia.amrdiab2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String file = intent.getStringExtra("com.briravia.amrdiab2019.extra.FILENAME");
            // Results for any file other than loadingFile are dropped, so a load that finishes
            // after another load has started cannot replace the current cache.
            if (file != null && file.equals(service.loadingFile)) {
                service.cacheFile = file;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.briravia.amrdiab2019.extra.AUDIO_CACHE");
                if (file.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }

                //now broadcast back to the app
                service.cache.setListener(new ReceiverCacheListener(this));
                service.broadcastLoaded(file);
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ("com.briravia.amrdiab2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra("com.briravia.amrdiab2019.extra.FILENAME");
            if (file != null && file.equals(service.loadingFile)) {
                service.broadcastCancelled(file);
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ("com.briravia.amrdiab2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra("com.briravia.amrdiab2019.extra.FILENAME");
            if (file != null && file.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
