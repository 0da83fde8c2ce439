/*
 * Keeps the cache entries of audio addresses in the order they were added and trims them to
 * maxSize. Any new address, whether from a setter, merge or read, runs eviction. Eviction drops
 * the oldest entries that are not persistent and hands each one's existing file to a FileDeleter,
 * whose callback tells the delete listener. The setters change the CacheItem in place, and only
 * setStatus tells the status listener. read and write turn the map into a JSON object in the app's
 * private files, keyed by address; the loader, saver and updater services use them.
 */
package com.pelvitia.app;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: track address to CacheItem, at most maxSize items. When it grows past that,
 * the oldest item that is not persistent goes, with its file; the delete listener hears of it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void deleted(String fromUri, String path, boolean wasDeleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners may be null and are checked before each use.
     */
    DeleteListener deleteListener;
    AudioCacheManager.StatusListener statusListener;
    private final int maxSize;
    /**
     * A LinkedHashMap built with the default constructor keeps insertion order and is not
     * reordered by get, so the oldest entry in evict is the first one added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** The item of an address, made when there is none yet. */
    private synchronized CacheItem item(String uri) {
        // Creating the item and evicting happen under the same lock, so no other thread sees the
        // map above its limit in between.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            evict();
        }
        return item;
    }

    /**
     * Callers hold this map's lock. Example with maxSize 2, A persistent, then B and C: adding C
     * makes the size 3, A is skipped, and B is removed, which leaves A and C.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The loop ends once the size is back to maxSize or the entries run out; if every
        // remaining entry is persistent, the map stays larger than maxSize.
        while (items.size() > maxSize && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().persistent) {
                // Removing through the iterator keeps the iteration going over the same map.
                iterator.remove();
                final String path = entry.getValue().localPath;
                // Only a non-empty path whose file exists is deleted, and only then does the
                // delete listener hear of the entry.
                if (path != null && path.length() > 0 && new File(path).exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void deleted(boolean wasDeleted) {
                            // The field is read when the callback runs, so a listener set after
                            // eviction started is the one told.
                            if (deleteListener != null) {
                                deleteListener.deleted(entry.getKey(), path, wasDeleted);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    public synchronized boolean hasItem(String uri) {
        // A null address gives false without a map lookup.
        return uri != null && items.containsKey(uri);
    }

    /** An item that has a file path, whether or not the file is there yet. */
    public synchronized boolean isItemPresent(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.localPath != null && item.localPath.length() > 0;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Unlike the setters, a missing address does not create an entry, so reading never causes
        // eviction.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public String getItemPath(String uri) {
        return getItem(uri).localPath;
    }

    public String getItemFileName(String uri) {
        // The last path segment of the stored path.
        return new File(getItemPath(uri)).getName();
    }

    public void setItemPath(String uri, String path) {
        // Each setter goes through item(), so setting a value for a new address can evict other
        // entries.
        item(uri).localPath = path;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        // The status listener is called after the change and outside the lock.
        item(uri).status = status;
        if (statusListener != null) {
            statusListener.statusChanged(uri, status);
        }
    }

    public void setSize(String uri, int size) {
        item(uri).size = size;
    }

    public void setSizeAndStatus(String uri, int size, CacheItem.Status status) {
        setSize(uri, size);
        setStatus(uri, status);
    }

    public void setPersistent(String uri, boolean persistent) {
        item(uri).persistent = persistent;
    }

    public void setResumePosition(String uri, int position) {
        item(uri).resumePosition = position;
    }

    /** Takes every item of the other map; its items win over this map's for the same address. */
    public void merge(AudioCacheMap other) {
        // The other map's entries are taken under its lock and stored here under this lock, so the
        // two locks are never held at once; each item stored is what copy() returns.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // An address already present keeps its place in the order but takes the other map's
            // item; new addresses go to the end before eviction trims the map.
            items.putAll(copies);
            evict();
        }
    }

    /** The folder on external storage that downloads go to. */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** The file a download of the address is written to: its name kept, made unique by a hash. */
    public String getTempPath(String uri) {
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // an address ending in "/ep 1.mp3" gives the name "ep_1.mp3", prefixed with the address's
        // hash in hex and an underscore.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** Reads a cache file of the app's files; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file throws FileNotFoundException here, outside the JSON try, so it reaches
        // the caller unwrapped and AudioCacheLoader can answer FILE_NOT_FOUND.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The map has no delete listener, so files removed by eviction while entries are added are
        // reported to no one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = map.item(uri);
                // An unknown status name throws IllegalArgumentException, which is caught below
                // together with missing or mistyped fields.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.persistent = entry.getBoolean("persistent");
                item.localPath = entry.getString("localPath");
                item.size = entry.getInt("size");
                item.resumePosition = entry.getInt("resumePosition");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }

    /**
     * The whole write holds the lock, so the items cannot change while the JSON is built.
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Each address maps to an object with the five field names that read expects.
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("persistent", item.persistent).put("localPath", item.localPath)
                        .put("size", item.size).put("resumePosition", item.resumePosition));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
