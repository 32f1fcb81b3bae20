/*
 * Reads an asset track's title tag off the main thread. MetadataTask passes the result to the
 * StreamMetadata callback given at construction. The task owns the descriptor it is handed and
 * always closes it along with the retriever.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of an asset track; StreamMetadata.empty() when it has none or cannot be
 * read. The descriptor is closed afterwards.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(StreamMetadata.Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can cover one region of a larger file, so the start offset and
            // the length select just this track.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return StreamMetadata.withTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            // The retriever and the descriptor are closed in separate try blocks, so a failure
            // closing one still lets the other close.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }
}
