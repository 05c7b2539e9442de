package com.briravia.amrdiab2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * This deletes a cached file off the main thread and tells its PlaybackCallback, on the main
 * thread, whether the file is gone.
 */
public class FileReadTask extends AsyncTask<String, Void, Boolean> {

    private final PlaybackCallback callback;

    public FileReadTask(PlaybackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFileDeleted(deleted);
    }
}
