/*
 * Downloads run one at a time on IntentService's worker thread, while cancel requests are seen at
 * once in onStartCommand on the main thread. The volatile fields carry currentUri, the open
 * connection and the cancelled flag between those two threads. Each request broadcasts DOWNLOADING
 * before fetching and exactly one final reply after. All of these are built by reply, so every
 * broadcast names the uri and path.
 */
package com.briravia.amrdiab2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * This fetches FROM_URI into TO_PATH, one request after another off the main thread, and
 * broadcasts DOWNLOADING, then DOWNLOADED, ERROR or CANCELLED. A CANCEL request for the uri being
 * fetched stops it at once.
 */
public class FileDownloader extends IntentService {

    private volatile String currentUri;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.briravia.amrdiab2019.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.briravia.amrdiab2019.extra.FROM_URI");
            HttpURLConnection running = connection;
            // A cancel only matches the download in progress. One for a uri that is still queued
            // does nothing here, and that download runs later.
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
                if (running != null) {
                    // Disconnecting makes the blocked read on the worker throw an IOException,
                    // which the catch turns into CANCELLED.
                    running.disconnect();
                }
            }
        }
        // A cancel request is queued as well, so the service stops only once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action, and queued cancel intents reach this point too and
        // are dropped.
        if (intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra("com.briravia.amrdiab2019.extra.FROM_URI");
        String path = intent.getStringExtra("com.briravia.amrdiab2019.extra.TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.briravia.amrdiab2019.extra.UNACCEPTABLE_MIME_TYPES");
        // A cancel that matches this uri before the connection exists only sets the flag; the
        // check after copying then turns the download into CANCELLED.
        cancelled = false;
        currentUri = uri;
        sendBroadcast(reply("DOWNLOADING", uri, path));

        File file = new File(path);
        Intent reply;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            connection = conn;
            conn.setRequestProperty("Accept", intent.getStringExtra("com.briravia.amrdiab2019.extra.ACCEPT_HEADER"));
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + uri);
            }
            // Parameters are cut off, so "audio/mpeg; charset=x" compares as audio/mpeg.
            String type = conn.getContentType() == null ? "" : conn.getContentType().split(";")[0].trim();
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            // Catches a cancel that set the flag without breaking the copy, so a cancelled
            // download never reports DOWNLOADED.
            if (cancelled) {
                throw new IOException("Download of " + uri + " cancelled");
            }
            reply = reply("DOWNLOADED", uri, path);
            reply.putExtra("com.briravia.amrdiab2019.extra.AUTOPLAY", intent.getBooleanExtra("com.briravia.amrdiab2019.extra.AUTOPLAY", false));
        } catch (IOException | RuntimeException e) {
            // Removes any partial file. While the flag is set, any failure reports CANCELLED
            // rather than ERROR.
            file.delete();
            reply = reply(cancelled ? "CANCELLED" : "ERROR", uri, path);
            reply.putExtra("com.briravia.amrdiab2019.extra.ERROR_MESSAGE", e.getMessage());
        } finally {
            // Cleared here so that a cancel arriving after this request finished matches nothing.
            currentUri = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
        sendBroadcast(reply);
    }

    private Intent reply(String action, String uri, String path) {
        Intent reply = new Intent("com.briravia.amrdiab2019.FileDownloader.broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.briravia.amrdiab2019.extra.FROM_URI", uri);
        reply.putExtra("com.briravia.amrdiab2019.extra.TO_PATH", path);
        return reply;
    }
}
