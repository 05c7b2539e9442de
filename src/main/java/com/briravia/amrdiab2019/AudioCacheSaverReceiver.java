/*
 * Advances the service's save-then-load sequence once a background cache save ends. For SAVED,
 * CANCELLED or ERROR naming the file in savingFile, it rebroadcasts the outcome to the app and
 * clears saving and savingFile. It then starts loading any pendingFile that requestCacheLoad
 * queued behind the save.
 */
package com.briravia.amrdiab2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.briravia.amrdiab2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String file = intent.getStringExtra("com.briravia.amrdiab2019.extra.FILENAME");
            // Only the save the service is tracking is acted on; a result naming another file
            // leaves all state untouched.
            if (file != null && file.equals(service.savingFile)) {
                service.broadcastSaved(file);
                service.saving = false;
                service.savingFile = "";
                //now load whatever is pending
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
        else if ("com.briravia.amrdiab2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String file = intent.getStringExtra("com.briravia.amrdiab2019.extra.FILENAME");
            if (file != null && file.equals(service.savingFile)) {
                service.broadcastCancelled(file);
                service.saving = false;
                service.savingFile = "";
                //now load whatever is pending
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }

        }
        else if ("com.briravia.amrdiab2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String file = intent.getStringExtra("com.briravia.amrdiab2019.extra.FILENAME");
            if (file != null && file.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                //now load whatever is pending
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }

    }
}
