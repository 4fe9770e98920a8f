package com.lorvedex.maherzain;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener on the main thread whether every one
 * of them was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // One failed delete makes the result false, but &= still tries every path. No paths give
        // true, and a missing file counts as a failure.
        boolean result = true;
        for (String path : paths)
            result &= new File(path).delete();
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread, after every delete has been tried.
        listener.onResult(result);
    }
}
