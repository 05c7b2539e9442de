/*
 * Each load request runs on IntentService's single worker thread, one after another. The reply
 * broadcast always names the file, whether it carries a map or reports failure.
 */
package com.briravia.amrdiab2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This reads FILENAME from the app's files folder into an AudioCacheMap, off the main thread, and
 * broadcasts LOADED with it, or ERROR, back to AudioCacheService. A file not written yet loads as
 * an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.briravia.amrdiab2019.extra.FILENAME");
        Intent reply = new Intent("com.briravia.amrdiab2019.AudioCacheLoader.broadcast.LOADED");
        // A missing file counts as a fresh cache, so the first run succeeds with an empty map.
        if (!getFileStreamPath(file).exists()) {
            reply.putExtra("com.briravia.amrdiab2019.extra.AUDIO_CACHE", new AudioCacheMap());
        } else {
            try (DataInputStream in = new DataInputStream(openFileInput(file))) {
                reply.putExtra("com.briravia.amrdiab2019.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
            } catch (IOException | RuntimeException e) {
                reply.setAction("com.briravia.amrdiab2019.AudioCacheLoader.broadcast.ERROR");
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.briravia.amrdiab2019.extra.FILENAME", file);
        sendBroadcast(reply);
    }
}
