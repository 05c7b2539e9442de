/*
 * Each save runs on IntentService's single worker thread. The reply broadcast names the file and
 * is SAVED unless writing failed.
 */
package com.briravia.amrdiab2019;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This writes the AudioCacheMap in AUDIO_CACHE to FILENAME in the app's files folder, off the main
 * thread, and broadcasts SAVED or ERROR back to AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.briravia.amrdiab2019.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.briravia.amrdiab2019.extra.AUDIO_CACHE");
        String action = "com.briravia.amrdiab2019.AudioCacheSaver.broadcast.SAVED";
        // MODE_PRIVATE replaces any old contents, so a failure partway leaves only what was
        // written before it.
        try (DataOutputStream out = new DataOutputStream(openFileOutput(file, Context.MODE_PRIVATE))) {
            cache.writeTo(out);
        } catch (IOException | RuntimeException e) {
            action = "com.briravia.amrdiab2019.AudioCacheSaver.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.briravia.amrdiab2019.extra.FILENAME", file);
        sendBroadcast(reply);
    }
}
