package com.allefen.atifaslam;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files on a worker thread and reports on the main thread whether all were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }

    public interface DeleteResultListener {
        void onResult(boolean successful);
    }
}
