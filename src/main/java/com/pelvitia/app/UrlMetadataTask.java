/*
 * The retriever reads the tags from the address on a worker thread; the retriever, or null when
 * setDataSource throws because the source cannot be read, is handed to deliver, and release always
 * runs afterwards.
 */
package com.pelvitia.app;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its address. */
public class UrlMetadataTask extends MetadataTask<String, Void> {
    public UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            deliver(retriever);
        } catch (RuntimeException e) {
            deliver(null);
        } finally {
            release(retriever);
        }
        return null;
    }
}
