package com.pelvitia.app;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** A cancellable lookup of a track's tags off the main thread. */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Hears the tags, on the task's thread; a tag the track does not have is null. */
    public interface Listener {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** Hands on the tags of the retriever's source; a source that could not be read has none. */
    protected void deliver(MediaMetadataRetriever retriever) {
        // Checked at delivery, so a task cancelled after its lookup finished still does not call
        // the listener.
        if (!isCancelled()) {
            listener.onMetadataLoaded(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
    }

    protected static void release(MediaMetadataRetriever retriever) {
        // A failed release is ignored so that cleanup cannot fail the task.
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // A null retriever, for a source that could not be read, gives null for every tag.
        return retriever != null ? retriever.extractMetadata(key) : null;
    }
}
