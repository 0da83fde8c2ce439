/*
 * Reads the tags of a track packaged as an asset. Only the first descriptor is used, and its
 * offset and length pick the track out of the packaged file. The retriever goes to deliver, or
 * null when setting the source throws; the retriever and the descriptor are then released whether
 * or not reading worked.
 */
package com.pelvitia.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track that the app ships as an asset. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, Void> {
    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            deliver(retriever);
        } catch (RuntimeException e) {
            deliver(null);
        } finally {
            release(retriever);
            try {
                files[0].close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }
}
