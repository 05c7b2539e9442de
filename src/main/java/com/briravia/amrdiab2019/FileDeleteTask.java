/*
 * Runs File.delete on an AsyncTask worker thread and hands the result to its callback on the main
 * thread.
 */
package com.briravia.amrdiab2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * This deletes a cached file off the main thread and tells its FileDeleteCallback, on the main
 * thread, whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. A file that is already gone makes delete return false,
        // which is reported as a failure.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFileDeleted(deleted);
    }
}
