/*
 * Base for tasks that fetch a track's metadata on a worker thread. A subclass implements
 * doInBackground and may set html there. The result and html are then handed together to the
 * callback on the main thread.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata off the main thread and hands it to the callback. A cancelled task
 * does not call back.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
    private final StreamMetadata.Callback callback;

    /**
     * The page the metadata was read from, if any; set in doInBackground, passed to the callback.
     */
    protected String html;

    public MetadataTask(StreamMetadata.Callback callback) {
        this.callback = callback;
    }

    /**
     * AsyncTask calls this on the main thread only after doInBackground returns, so the html set
     * there is visible here.
     */
    @Override
    protected void onPostExecute(StreamMetadata result) {
        callback.onResult(result, html);
    }
}
