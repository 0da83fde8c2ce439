package com.pelvitia.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the item of KEY gets
 * the file PATH, is marked downloaded and persistent, and the file is written. It answers SAVED
 * or ERROR with the extras it was given. It is started as a foreground service, so it is in the
 * foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String result = "com.example.app.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A registered map is used first, so its changes in memory are kept. Otherwise the
            // file is read, and a missing file starts an empty map of the default size. An
            // unreadable file gives ERROR and nothing is written.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // setItemPath makes the item if needed, which may evict older items that are not
            // persistent. Marking the item persistent keeps it from any later eviction.
            map.setItemPath(key, intent.getStringExtra("com.example.app.extra.PATH"));
            map.setPersistent(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            result = "com.example.app.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request goes back, so the receiver gets the file name, key and path
        // it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
