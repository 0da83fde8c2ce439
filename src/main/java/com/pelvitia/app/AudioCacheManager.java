package com.pelvitia.app;

/** What the audio cache lets its users change: the items' state and their downloads. */
public interface AudioCacheManager {
    interface StatusListener {
        /**
         * AudioCacheMap calls this with the item's address in the filename parameter.
         */
        void statusChanged(String filename, CacheItem.Status status);
    }

    void setItemSize(String filename, int size);

    void setItemSizeAndStatus(String filename, int size, CacheItem.Status status);

    void setItemStatus(String filename, CacheItem.Status status);

    void setItemPersistent(String filename, boolean persistent);

    boolean downloadItem(String fromUri);
}
