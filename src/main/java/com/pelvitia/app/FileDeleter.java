package com.pelvitia.app;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the callback whether all of them went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void deleted(boolean wasDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= form keeps trying every path after one fails. The result is true only when
            // all were deleted, and also when no paths are given.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.deleted(deleted);
    }
}
