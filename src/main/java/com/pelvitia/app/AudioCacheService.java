/*
 * Keeps one current in-memory audio cache map, named by a file name, and runs as both a started
 * and a bound service. Slow work goes to other services: loading and saving map files, downloading
 * tracks, deleting files, and recording downloads in maps that are not current. Results come back
 * as local broadcasts to four inner receivers. These update the map, clear the loadingFilename or
 * savingFilename markers, start a load that was queued behind a save, and re-send the outcome as
 * this service's own broadcasts. Each download started through showForeground adds one to
 * activeDownloadCount. The finish paths take one away, and at zero the map is saved if it changed
 * and the service leaves the foreground.
 */
package com.pelvitia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager
{
    /**
     * Process-wide table of maps keyed by cache file name. It is created on the first
     * registerCacheMap call and is null until then, so getCacheMap checks for null. A
     * ConcurrentHashMap holds no null values, which is why passing a null map to registerCacheMap
     * removes the name instead.
     */
    static private Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Capacity given to every new AudioCacheMap this service creates: the field initialiser,
     * switchCache and onCreate.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Handles results from the loader service. For a LOADED result with MERGE_AND_DELETE set, the
     * loaded side file is folded into the current map and then deleted. For a plain LOADED result,
     * the map becomes current if it is still the wanted one. The other actions only matter when
     * they name the file whose load is still in progress.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When set, the loaded file is not meant to become current. Its entries are merged
                // with the current map, and the file is removed afterwards.
                boolean mergeToCurrentAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (mergeToCurrentAndDelete)
                {
                    boolean mergedAndDeleted = false;
                    // Skips an empty name and the current file itself, since merging the current
                    // map with itself and then deleting its file would lose that map.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                    {
                        // The loaded map is looked up in the static table by name. If nothing is
                        // stored under that name, nothing is merged, deleted or broadcast.
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null)
                        {
                            if (map != null)
                            {
                                // The loaded map takes over the service's delete and status
                                // listeners. It is then given the old current map to merge, so the
                                // loaded object, not the old one, becomes current.
                                map.deleteListener = mapListener;
                                map.statusListener = itemStatusListener;
                                if (map != cacheMap && cacheMap != null)
                                {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // Registering under currentFilename replaces the old map in the
                                // table, so later lookups of the current name find the merged map.
                                registerCacheMap(currentFilename, cacheMap);
                            }

                            // Delete the file
                            final File deleteFile = getFileStreamPath(filename);
                            // The side file is resolved inside the app's private files folder
                            // through getFileStreamPath. It is deleted through FileDeleter, and
                            // the callback ignores the result.
                            final String deleteFilePath = deleteFile.getAbsolutePath();
                            if (deleteFile.exists())
                            {
                                FileDeleter deleter   = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    public void deleted(boolean wasDeleted)
                                    {
                                    }
                                });
                                deleter.execute(deleteFilePath);
                            }

                            // The side file is flagged as not found in shared preferences and
                            // dropped from the table. wasNotFound reads that same flag.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            AudioCacheService.registerCacheMap(filename, null);
                            mergedAndDeleted = true;
                        }
                    }
                    // Stamping the change time makes hasChanged true, so the merged map is written
                    // at the next saveIfChanged. Listeners get the side file's name in
                    // BROADCAST_LOADED, not the current one.
                    if (mergedAndDeleted)
                    {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else
                {
                    if (filename != null && filename.length() > 0)
                    {
                        // Only a load for the file that is current now is applied. Passing merge
                        // true folds in the map that was current while the load ran, so entries
                        // added in the meantime are kept.
                        if (filename.equals(currentFilename))
                        {
                            switchCache(filename, true);
                            // A finished load also satisfies a queued request for the same file,
                            // so that request is dropped.
                            if (filename.equals(queuedFilename))
                            {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename))
                        {
                            // A load that finished for a file no longer current is discarded.
                            // Clearing the marker lets that file be loaded again later.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancel and error results are reported only when they match the file still
                // loading, so late results of an earlier load are ignored.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeToCurrentAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                // A side file meant for merging that cannot be found is only flagged in
                // preferences. No error broadcast is sent for it.
                if (mergeToCurrentAndDelete)
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        // Cache file not found
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeToCurrentAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                // Errors while loading a side file for merging are dropped without any broadcast.
                if (!mergeToCurrentAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        // Loading error
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the saver service. Each of the three outcomes, for the file being
     * saved, clears savingFilename and then starts any load that loadCache queued because it named
     * the file under save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    // Save complete: it holds the changes made before it started
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        // loadCache runs after savingFilename was cleared, so it starts the loader
                        // rather than queueing the request again.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    // Save cancelled
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    // Saving error
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which records a download in a map that is not
     * current. Keys are download URIs. Only keys still in pendingUrls lower activeDownloadCount;
     * any other key is just re-broadcast as downloaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.example.app.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    // Playback is started by sending the caller's PendingIntent. A cancelled
                    // PendingIntent is ignored.
                    if (autoplay)
                    {
                        // We attempt to send the autoplay intent which should autoplay
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {

                            }
                        }
                    }

                    // Taking the key out of pendingUrls before lowering the count means a second
                    // result for the same key is not counted twice.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                // An empty set goes back to null. isPending treats null as nothing
                                // pending, and addPending builds a new set on demand.
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);

                        // Clamped at zero so extra finish results cannot push the count negative.
                        // Reaching zero means no counted download is left, so the map is saved if
                        // it changed and the foreground notification is removed with it.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the file downloader. isCurrentCache tells whether the download was
     * started for the map that is current now. A download for another map is still followed when
     * the current map has an entry for its URI. Each action has its own if statement, but only the
     * one matching the intent's action runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String downloaderFilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // startDownload tags each download with the file name current at that time. If the map
            // is switched while a download runs, this becomes false for it.
            boolean isCurrentCache = downloaderFilename != null && downloaderFilename.equals(currentFilename);

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A download seen starting is added to pendingUrls. This lets the finish handlers
                // treat it as this service's own even after a switch of map.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasItem(fromUri)))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentCache || cacheMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // A finished download is kept as persistent with status DOWNLOADED in the
                        // current map.
                        cacheMap.setPersistent(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            // We attempt to send the autoplay intent which should autoplay
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {

                                }
                            }
                        }

                        // Computed before the URI leaves pendingUrls, because isPending is false
                        // once it has been removed.
                        boolean wasMyDownload = isCurrentCache || isPending(fromUri);
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasMyDownload)
                        {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs whether or not the current map also held the URI. A download
                    // tagged for another map is therefore always passed on, even when it was also
                    // recorded in the current map above.
                    if (!isCurrentCache)
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values must be non-empty, since the updater receives them as
                        // its cache file name, key and path.
                        if (downloaderFilename != null && !downloaderFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty())
                        {
                            // Let the updater record the download in the cache it was started for
                            Intent broadcastIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                            {
                                // The downloader's extras are copied first and the three named
                                // extras are set afterwards, so those three take the values given
                                // here.
                                broadcastIntent.putExtras(intent.getExtras());
                            }
                            broadcastIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", downloaderFilename);
                            broadcastIntent.putExtra("com.example.app.extra.KEY", fromUri);
                            broadcastIntent.putExtra("com.example.app.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, broadcastIntent);
                        }
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        // Progress updates reuse the id that startForeground shows, so the
                        // foreground notification is updated in place. The text is the part of the
                        // target path after the last '/', or after the last '\' if there is no
                        // '/'. For example, /data/cache/track.mp3 shows track.mp3.
                        long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                        String title = intent.getStringExtra(EXTRA_TO_PATH);
                        if (title == null) {
                            title = "";
                        } else {
                            int sepIndex = title.lastIndexOf('/');
                            if (sepIndex < 0) {
                                sepIndex = title.lastIndexOf('\\');
                            }
                            if (sepIndex >= 0) {
                                title = title.substring(sepIndex + 1);
                            }
                        }
                        // The one shared builder keeps the text and progress set here.
                        // startDownload sets the text back to empty for the next download.
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Only downloads tagged for the current map or still pending lower the
                        // count.
                        boolean wasMyDownload = isCurrentCache || isPending(fromUri);
                        if (wasMyDownload)
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A message from the downloader is forwarded in EXTRA_FILE of an ERROR
                        // broadcast. Without a message, broadcastError sends an empty EXTRA_FILE.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean wasMyDownload = isCurrentCache || isPending(fromUri);
                        if (wasMyDownload) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Broadcast actions
    static final public String BROADCAST_LOADED = "com.example.app.AudioCache.broadcast.LOADED";
    /**
     * These are the actions of the local broadcasts this service sends. Each broadcast also
     * carries CATEGORY_DEFAULT.
     */
    static final public String BROADCAST_DOWNLOADING = "com.example.app.AudioCache.broadcast.DOWNLOADING";
    static final public String BROADCAST_DOWNLOADED = "com.example.app.AudioCache.broadcast.DOWNLOADED";
    static final public String BROADCAST_ERROR = "com.example.app.AudioCache.broadcast.ERROR";
    static final public String BROADCAST_ALREADY_IN_CACHE = "com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final public String BROADCAST_SAVED = "com.example.app.AudioCache.broadcast.SAVED";
    static final public String BROADCAST_CANCELLED = "com.example.app.AudioCache.broadcast.CANCELLED";
    static final public String BROADCAST_DELETED = "com.example.app.AudioCache.broadcast.DELETED";
    static final public String BROADCAST_STATUS_CHANGE = "com.example.app.AudioCache.broadcast.STATUS_CHANGE";

    // Extras passed in broadcasts
    static final public String EXTRA_STATUS = "com.example.app.extra.STATUS";
    /**
     * EXTRA_FILENAME names a cache map file. EXTRA_FROM_URI and EXTRA_TO_PATH give a download's
     * source and its local target. EXTRA_FILE carries the affected item, or the downloader's error
     * text.
     */
    static final public String EXTRA_FILENAME = "com.example.app.extra.FILENAME";
    static final public String EXTRA_FROM_URI = "com.example.app.extra.FROM_URI";
    static final public String EXTRA_TO_PATH = "com.example.app.extra.TO_PATH";
    static final public String EXTRA_ERROR_MESSAGE = "com.example.app.extra.ERROR_MESSAGE";
    static final public String EXTRA_FILE = "com.example.app.extra.FILE";

    /**
     * Set in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional listener, called after each STATUS_CHANGE broadcast when it is not null.
     */
    private StatusListener statusListener;
    /**
     * Built once by getNotificationBuilder and shared by the foreground notification and the
     * progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Each receiver is created and registered in onCreate only when it is null. onDestroy
     * unregisters it and sets it back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Given to every map the service makes current. A deleted file is reported with
     * BROADCAST_DELETED; a failed delete is reported as an error message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void deleted(String fromUri, String path, boolean wasDeleted)
        {
            if (wasDeleted)
            {
                broadcastDeleted(fromUri, path);
            }
            else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Runs on an item status change in a map that has this listener. It stamps lastChangeTime so
     * hasChanged turns true, broadcasts STATUS_CHANGE with the status name and the item, and then
     * calls statusListener.
     */
    private AudioCacheManager.StatusListener itemStatusListener = new AudioCacheManager.StatusListener()
    {
        @Override
        public void statusChanged(String filename, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, filename);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
            {
                statusListener.statusChanged(filename, status);
            }
        }
    };

    /**
     * The current map. It starts as an empty map of the default size and is replaced by
     * switchCache and by the merge path. onDestroy sets it to null, which is why the accessors
     * check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    /**
     * Name of the current map file. It is empty until switchCache runs, and each download is
     * tagged with it.
     */
    String currentFilename = "";
    /**
     * Name of the file a save or load is running for, empty when idle. Both markers are reset in
     * onCreate and onDestroy, and they stop a second save or load of the same file while one is
     * running.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * One load waiting for a save of the same file to end. Only the latest request is kept; an
     * empty string means none.
     */
    private String queuedFilename = "";

    /**
     * URIs whose downloads this service is following. The field is null when no URI is pending,
     * because each removal site sets it back to null once the set is empty.
     */
    private Set<String> pendingUrls;

    /**
     * Downloads started through showForeground and not yet finished. Each finish path lowers it,
     * and at zero the service saves and leaves the foreground.
     */
    private int activeDownloadCount;

    public AudioCacheService()
    {
    }

    /**
     * Called only for a download that is started, so that every call is matched by the decrement
     * of that download's finish path.
     */
    private void showForeground(Notification notification)
    {
        activeDownloadCount++;

        // The same id is used for the progress updates, so each call replaces the one download
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores a map under a name, or removes the name when the map is null. A null or empty name
     * does nothing.
     */
    static public void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (audioCacheMaps == null)
            {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null)
            {
                if (cacheMap != null)
                {
                    audioCacheMaps.put(filename, cacheMap);
                }
                else
                {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes, under "notfound_" plus the name, in the same
     * preferences file. It returns false for an empty name or a name never marked. filename must
     * not be null, since its length is read first.
     */
    static boolean wasNotFound(Context context, String filename)
    {
        boolean added = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                added = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return added;
    }

    /**
     * Starts the saver service unless that file is already being saved. The map is registered
     * under the name first, because the intent carries only the name. saveStartTime is taken now
     * for the SAVED handler.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    static public AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && audioCacheMaps != null)
        {
            map = audioCacheMaps.get(filename);
        }
        return map;
    }

    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a wasNotFound call right after sees the flag.
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder holding this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Times in milliseconds from System.currentTimeMillis. lastChangeTime is stamped on changes,
     * saveStartTime when a save starts, and lastSaveTime when a save finishes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Uses the "audio_cache" channel created in onCreate. The notification is ongoing and
            // alerts only once, so repeated progress updates do not alert again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under currentFilename when it changed since the last finished save.
     * Called when the last counted download ends and in onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            saveCache(currentFilename);
        }
    }

    private void broadcastAlreadyCached(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasChanged()
    {
        // Strictly greater, so a change stamped in the same millisecond as the recorded save time
        // counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use. Adding a URI already present leaves a single entry.
     */
    private void addPending(String url)
    {
        if (pendingUrls == null)
        {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);

    }

    /**
     * Always saves the current map, whatever name is given, so a name other than currentFilename
     * writes the current map under that name.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * These item setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    @Override
    public void setItemSize(String filename, int size)
    {
        if (cacheMap != null)
        {
            cacheMap.setSize(filename, size);
        }
    }

    @Override
    public void setItemSizeAndStatus(String filename, int size, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setSizeAndStatus(filename, size, status);
        }
    }

    @Override
    public void setItemStatus(String filename, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(filename, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map named filename current. If no map is registered, a new empty one is registered
     * and the file is loaded. The LOADED handler then calls this again with merge true, folding
     * this placeholder into the map it finds by then.
     */
    final void switchCache(String filename, boolean merge)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = itemStatusListener;
            registerCacheMap(filename, cacheMap);

            // Cache wasn't found, so try to load it
            loadCache(filename);
        }
        else
        {
            map.deleteListener = mapListener;
            map.statusListener = itemStatusListener;
            // With merge, the map that was current is merged into the found map before being
            // replaced. Without merge, the found map simply replaces it.
            if (merge)
            {
                if (cacheMap != null && map != cacheMap)
                {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        // Set last in both branches, so the LOADED handler later sees this name as current.
        currentFilename = filename;
    }

    /**
     * Returns true when the file is already cached on disk, when the URI is already pending, or
     * when a download was started. Returns false for a null or empty URI, a cleared map, or no
     * connection. An existing file is reused unless overWrite is set.
     */
    public boolean startDownload(String fromUri, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean started = false;
        if (!isPending(fromUri))
        {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0)
            {
                boolean canDownload = true;
                if (!overWrite)
                {
                    boolean isPresent = cacheMap.isItemPresent(fromUri);
                    if (isPresent)
                    {
                        String toPath = cacheMap.getItemPath(fromUri);
                        File existingFile = new File(toPath);
                        // Presence in the map is not enough; the file must still exist on disk, or
                        // it is downloaded again.
                        if (existingFile.exists())
                        {
                            canDownload = false;
                            started = true;
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastAlreadyCached(fromUri, toPath);
                        }
                    }
                }
                if (canDownload)
                {
                    // With no connection, nothing is started or broadcast, and the result is
                    // false.
                    canDownload = ConnectivityUtil.isAvailable();
                    if (canDownload)
                    {
                        // Show the download notification in the foreground
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        // The count and the foreground notification go up before the downloader
                        // starts, so a finish handler for this download has a count to take one
                        // from.
                        showForeground(notification);

                        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                        File dir = new File(cacheMap.getCachePath());
                        dir.mkdirs();

                        // The item's path is set to a temporary path under the cache folder, which
                        // mkdirs created above. The path is then read back for the intent.
                        String path = cacheMap.getTempPath(fromUri);
                        cacheMap.setItemPath(fromUri, path);

                        // Try to download
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        path = cacheMap.getItemPath(fromUri);
                        intent.putExtra(EXTRA_TO_PATH, path);
                        intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                        // The current file name travels with the download, so
                        // FileDownloaderReceiver can tell later whether it still belongs to the
                        // current map.
                        intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                        {
                            intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.example.app.extra.OVERWRITE", false);
                        ArrayList<String> forbidden = new ArrayList<>();
                        forbidden.add("text/html");
                        intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", forbidden);
                        startService(intent);
                        started = true;
                        // Added only after startService. A DOWNLOADING broadcast for the same URI
                        // adds it again, which leaves one entry.
                        addPending(fromUri);
                    }
                }
            }
        }
        else
        {
            started = true;
        }
        return started;
    }

    /**
     * Empty once onDestroy has cleared the map.
     */
    public String getCachePath()
    {
        String output = "";
        if (cacheMap != null)
        {
            output = cacheMap.getCachePath();
        }
        return output;
    }

    /**
     * Ignores a request for the file that is already loading, and queues one for the file that is
     * being saved. Starting a load also clears a matching queued request.
     */
    final void loadCache(String filename)
    {
        // While the same file is being saved, the load waits in queuedFilename. The saver handlers
        // start it once the save ends, so the file is read only after it has been written.
        if (filename != null && filename.length() > 0 && filename.equals(savingFilename))
        {
            queuedFilename = filename;
            return;
        }
        // loadingFilename is set before the loader starts, so another request for the same file is
        // ignored until a loader result clears it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);

            loadingFilename = filename;
            startService(intent);

            // If this is the queued update, clear the queue
            if (filename.equals(queuedFilename))
            {
                queuedFilename = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void setItemPersistent(String filename, boolean persistent)
    {
        if (cacheMap != null)
        {
            cacheMap.setPersistent(filename, persistent);
        }
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is an empty string here, which marks an error with no message. The downloader
     * error path puts its message in this extra instead.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, carries both a message and the affected item.
     */
    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI and when nothing is pending.
     */
    final boolean isPending(String fromUri)
    {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean downloadItem(String fromUri)
    {
        // A plain request: reuses an existing file, does not autoplay and gives no PendingIntent.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when an item is present and a connection exists, whatever happens after that,
     * and false otherwise. An existing file is deleted through FileDeleter, and the entry is reset
     * in the callback on success. If no file exists, the entry is reset at once.
     */
    public boolean deleteItem(final String fromUri)
    {
        boolean queued = false;
        if (cacheMap != null)
        {
            if (fromUri != null && fromUri.length() > 0)
            {
                // A connection must be available before the local file is removed; without one
                // nothing changes and the result is false.
                if (ConnectivityUtil.isAvailable() && cacheMap.isItemPresent(fromUri))
                {
                    queued = true;
                    final String path = cacheMap.getItemPath(fromUri);
                    if (path != null && path.length() > 0)
                    {
                        // Delete the file
                        final File deleteFile = new File(path);
                        if (deleteFile.exists())
                        {
                            FileDeleter deleter   = new FileDeleter(new FileDeleter.DeleteCallback()
                            {
                                public void deleted(boolean wasDeleted)
                                {
                                    if (wasDeleted)
                                    {
                                        // Remove the cache map item
                                        cacheMap.setPersistent(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                                        broadcastDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            // The outcome arrives in the callback above: on success the item loses
                            // persistence, returns to READY and BROADCAST_DELETED is sent.
                            deleter.execute(path);
                        }
                        else
                        {
                            // No file on disk, so the entry is reset straight away and no
                            // BROADCAST_DELETED is sent.
                            cacheMap.setPersistent(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return queued;
    }

    /**
     * Falls back to CacheItem.empty() once the map is cleared.
     */
    public CacheItem getItem(String fromUri)
    {
        CacheItem output;
        if (cacheMap != null)
        {
            output = cacheMap.getItem(fromUri);
        }
        else
        {
            output = CacheItem.empty();
        }
        return output;
    }

    public boolean hasItem(String fromUri)
    {
        boolean output = false;
        if (cacheMap != null)
        {
            output = cacheMap.hasItem(fromUri);
        }
        return output;
    }

    public boolean isItemPresent(String fromUri)
    {
        boolean output = false;
        if (cacheMap != null)
        {
            output = cacheMap.isItemPresent(fromUri);
        }
        return output;
    }

    public String getItemPath(String url)
    {
        String output = "";
        if (cacheMap != null)
        {
            output = cacheMap.getItemPath(url);
        }
        return output;
    }

    /**
     * The local file of a stored item path. A bare file name is taken to be in the cache folder.
     */
    public String getLocalPath(String path)
    {
        // Example: "track.mp3" with cache folder /files/audio becomes /files/audio/track.mp3,
        // while "/sdcard/track.mp3" is returned as given. Once the map is cleared the folder is
        // empty, so a bare name stays relative.
        return new File(path).isAbsolute() ? path : new File(getCachePath(), path).getPath();
    }

    /**
     * Keeps the point where playback of the track starts next time.
     */
    public void setResumePosition(String fromUri, int position)
    {
        if (cacheMap != null)
        {
            cacheMap.setResumePosition(fromUri, position);
            // The change time is stamped here so hasChanged turns true and the position is written
            // at the next saveIfChanged.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public String getItemFileName(String url)
    {
        String output = "";
        if (cacheMap != null)
        {
            output = cacheMap.getItemFileName(url);
        }
        return output;
    }

    /**
     * Sets up broadcasting and notifications, makes sure a map exists with the status listener
     * attached, and registers the four receivers. The saving and loading markers are cleared as
     * their receivers are registered.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Android O requires a Notification Channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // The id "audio_cache" must match the channel that getNotificationBuilder uses.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

            // The channel is low importance, hidden on the lock screen, and has no badge, lights
            // or vibration.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A null or shared EMPTY map is replaced by a new map before the status listener is
        // attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // Attached here so that status changes in the current map reach the STATUS_CHANGE
        // broadcasts.
        cacheMap.statusListener = itemStatusListener;

        if (downloaderReceiver == null)
        {
            // Every receiver is registered with the local broadcast manager and requires
            // CATEGORY_DEFAULT.
            IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance has no save running, so the marker starts empty; the loader
                // marker below is cleared the same way.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no late result changes state during shutdown. A
        // pending change is then saved, and finally the map is detached from the listeners and
        // dropped.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set, because saveCache hands the current map to the saver.
        saveIfChanged();
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on, the accessors return their empty defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action must not be null here.
        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service, which runs onCreate the first
        // time.
        if (action.equals("com.example.app.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without a name in the intent, the current file is used. If neither is set, saveCache
            // gets the missing name and startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // ONLY_IF_CHANGED skips the save when nothing changed since the last finished save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE"))
        {

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            loadCache(filename);
        }
        else if (action.equals("com.example.app.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overWrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

            // The result is not used here; outcomes reach listeners as broadcasts.
            startDownload(fromUri, overWrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.app.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        // Not sticky: if the system stops the service, it is not recreated until a new start
        // request arrives.
        return Service.START_NOT_STICKY;
    }
}
