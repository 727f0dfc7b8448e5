/*
 * Deletes a batch of paths on a background thread, then hands one combined result to the callback
 * on the main thread.
 */
package com.norbevel.adellamp3thebest;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and tells whether all of them are gone. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            final File file = new File(path);
            // A path that is already missing counts as deleted. One failed delete makes the result
            // false, but the loop still tries the remaining paths.
            deleted &= !file.exists() || file.delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With a null callback the result is dropped.
        if (callback != null) {
            callback.onDeleteResult(deleted);
        }
    }
}
