/*
 * Fetches a remote track's title in the background with MediaMetadataRetriever and passes the
 * result to the callback given at construction.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a remote track from its URL; StreamMetadata.empty() when it has none or
 * cannot be read. The headers variant of setDataSource is the one that takes an http(s) URL.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(StreamMetadata.Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            // extractMetadata gives null for a missing tag, and withTitle turns null into the
            // shared empty instance.
            return StreamMetadata.withTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            try {
                // Runs on the success path and the failure path alike, so the retriever's
                // resources are freed even after a failed read.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
