package com.pelvitia.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers the map under the file's name for AudioCacheService
 * and answers LOADED, FILE_NOT_FOUND or ERROR with the file name and the merge flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // Only a file that reads gets a map registered. FileNotFoundException is an
            // IOException, so it must be caught first to tell a missing file from an unreadable
            // one.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "com.example.app.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "com.example.app.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The merge flag is not used here. It is only echoed to the receiver and defaults to
        // false.
        broadcast.putExtra("com.example.app.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
