package com.pelvitia.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file; answers SAVED or ERROR. It is
 * started as a foreground service, so it is in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // startForeground comes first, so the service is in the foreground for the whole write.
        // The notification id is the one AudioCacheUpdater uses, so the two replace each other's
        // notification.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Only a map registered under the name is written. With none, ERROR is sent and the file
        // is left as it was.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "com.example.app.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "com.example.app.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // stopForeground(true) also removes the notification.
        stopForeground(true);
    }
}
