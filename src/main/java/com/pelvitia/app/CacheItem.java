package com.pelvitia.app;

/** One entry of the audio cache: the state of a track's download and playback, and its file. */
public class CacheItem {
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public Status status = Status.NONE;
    /** A finished download is kept: the cache does not evict it, and only a delete clears it. */
    public boolean persistent;
    public String localPath = "";
    public int size;
    /** Where playback of the track starts next time, in milliseconds. */
    public int resumePosition;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A copy the caller can change without touching this entry; sharing localPath is enough
     * because Java strings cannot change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.persistent = persistent;
        item.localPath = localPath;
        item.size = size;
        item.resumePosition = resumePosition;
        return item;
    }
}
