/*
 * Drives the audio cache service end to end against a local HTTP server: download,
 * download-and-play, cancel, delete, refusals and errors, and how cache files are saved, loaded,
 * merged and kept in step with the player. A receiver registered before each test turns every
 * downloaded, error or deleted broadcast into a short string in heard, so a test can compare the
 * whole sequence at once. Several tests rebuild the device or recreate the screen to check what
 * survives on disk.
 */
package com.pelvitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends ScreenTestBase {
    /**
     * The local address the second playlist row points at; serveTone answers it with the bundled
     * tone.
     */
    private static final String REMOTE = "http://localhost:8765/tone.wav";
    /**
     * Broadcasts in arrival order, each as the action's tail plus any file extra, such as "ERROR
     * Download refused: text/html".
     */
    private final List<String> heard = new ArrayList<>();
    private AudioCacheService cache;

    @Before
    public void listen() {
        // Taken again after a restart, because a new device holds a new service instance.
        cache = device.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        // The category is part of the filter, so a broadcast sent without it would not reach
        // heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
                heard.add(intent.getAction().substring(37) + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    /**
     * Where the cache map puts the finished file for the remote track; the partial file is this
     * path plus ".part".
     */
    private File downloaded() {
        return new File(cache.cacheMap.getTempPath(REMOTE));
    }

    private void serveTone() throws Exception {
        serve(8765, "/tone.wav", 200, "audio/wav", asset("tone.wav"));
    }

    @Test
    public void downloadsATrackIntoTheCacheAndKeepsItAcrossARestart() throws Exception {
        serveTone();
        // The notification as it stands when the service has heard of the progress
        final int[] progressShown = new int[1];
        // Reads the progress from the live notification when each progress broadcast arrives,
        // because by the time the download ends the notification may already show something else.
        IntentFilter progress = new IntentFilter("com.example.app.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager notifications = (NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progressShown[0] = shown.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }, progress);
        screen.hold(1, "Download");
        assertTrue(downloaded().exists());
        assertEquals(asset("tone.wav").length, downloaded().length());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.cacheMap.getStatus(REMOTE));
        assertTrue(cache.getItem(REMOTE).persistent);
        assertEquals("[DOWNLOADED]", heard.toString());
        // The last progress seen must equal the file size, so progress is counted in bytes and
        // reaches the whole file.
        assertEquals(asset("tone.wav").length, progressShown[0]);
        // Once the download ends, the service must leave the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Read back from disk, so this proves the persistent flag was written to the cache file
        // and not only held in memory.
        assertTrue(AudioCacheMap.read(device.app, "audio_cache.dat").getItem(REMOTE).persistent);
        assertTrue(screen.contextMenu(1).contains("Delete download"));

        // A new process: the cache file is loaded and the track is still downloaded
        controller.pause().stop().destroy();
        // A fresh device stands in for a new process: nothing in memory carries over, so the
        // status below can only come from the file.
        device = new Device();
        open(new Intent(device.app, Audio101601.class));
        cache = device.service(AudioCacheService.class);
        assertTrue(cache.getItem(REMOTE).persistent);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.cacheMap.getStatus(REMOTE));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        serveTone();
        screen.hold(1, "Download and play");
        AudioService player = device.service(AudioService.class);
        assertEquals("Remote tone", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        serveTone();
        // Slowing the server keeps the download queued long enough for the cancel below to land
        // before any byte arrives.
        responseDelayMillis = 500;
        activity.onContextItemSelected(contextItem(12, 1));
        assertEquals(CacheItem.Status.QUEUED, cache.cacheMap.getStatus(REMOTE));
        activity.onContextItemSelected(contextItem(13, 1));
        device.idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.getStatus(REMOTE));
        assertFalse(downloaded().exists());
        // Neither the finished file nor the partial one may be left behind.
        assertFalse(new File(downloaded() + ".part").exists());
    }

    @Test
    public void deletingADownloadRemovesTheFile() throws Exception {
        serveTone();
        screen.hold(1, "Download");
        screen.hold(1, "Delete download");
        assertFalse(downloaded().exists());
        // Deleting brings the track back to READY, not NONE, and clears its persistent flag.
        assertEquals(CacheItem.Status.READY, cache.cacheMap.getStatus(REMOTE));
        assertFalse(cache.getItem(REMOTE).persistent);
        assertTrue(heard.contains("DELETED"));
    }

    @Test
    public void refusalsAndErrorsEndTheDownload() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the download is refused before it is queued, so the status stays
        // NONE; the saved network is put back next.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.hold(1, "Download");
        assertEquals(CacheItem.Status.NONE, cache.cacheMap.getStatus(REMOTE));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // An HTML body answered under the track's URL is refused by its content type and ends in
        // ERROR.
        serve(8765, "/tone.wav", 200, "text/html", "<html>moved</html>".getBytes());
        screen.hold(1, "Download");
        assertEquals(CacheItem.Status.ERROR, cache.cacheMap.getStatus(REMOTE));
        assertEquals("[ERROR Download refused: text/html]", heard.toString());
        assertTrue("the refused download holds no foreground slot", shadowOf(cache).isForegroundStopped());

        heard.clear();
        // The stream row's server answers 404, yet the request on that row must broadcast nothing,
        // because a live stream is never downloaded.
        serve(8766, "/stream", 404, "text/plain", new byte[0]);
        activity.onContextItemSelected(contextItem(12, 2));
        device.idle();
        assertTrue("a live stream is not downloaded", heard.isEmpty());
        // A direct download of a missing file gets the 404 and reports it as a failed download.
        cache.downloadItem("http://localhost:8766/missing.wav");
        device.idle();
        assertEquals("[ERROR Download failed: HTTP 404]", heard.toString());
        assertFalse(downloaded().exists());
    }

    @Test
    public void cacheFilesAreSavedLoadedMergedAndUpdated() throws Exception {
        // An old-style cache file is written under the screen's former name with one persistent
        // downloaded item, so the next start has something to merge.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setStatus("http://example.invalid/a.wav", CacheItem.Status.DOWNLOADED);
        old.setPersistent("http://example.invalid/a.wav", true);
        old.write(device.app, "Audio101601_cache.dat");
        // The file was there before the screen first looked for it
        device.app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
        recreate();
        assertTrue(cache.getItem("http://example.invalid/a.wav").persistent);
        // After the merge the item lives in the new cache and the old file is removed.
        assertFalse(device.app.getFileStreamPath("Audio101601_cache.dat").exists());

        cache.setResumePosition(REMOTE, 1234);
        AudioCacheSaver saver = device.service(AudioCacheSaver.class);
        // A save asked for only if the cache changed still writes, because the resume position
        // above changed it.
        device.app.startService(new Intent("com.example.app.AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class)
                .putExtra("com.example.app.extra.ONLY_IF_CHANGED", true));
        device.idle();
        assertEquals(1234, AudioCacheMap.read(device.app, "audio_cache.dat").getItem(REMOTE).resumePosition);
        assertWentForegroundAndLeft(saver);

        // A download that ends after the service switched files is recorded in its own file
        serveTone();
        activity.onContextItemSelected(contextItem(12, 1));
        AudioCacheUpdater updater = device.service(AudioCacheUpdater.class);
        // Switching files while the download is in flight; the finished download must still be
        // recorded in the file it started in.
        cache.switchCache("other.dat", false);
        device.idle();
        assertWentForegroundAndLeft(updater);
        AudioCacheMap own = AudioCacheMap.read(device.app, "audio_cache.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, own.getStatus(REMOTE));
        assertTrue(own.getItem(REMOTE).persistent);

        device.app.startService(new Intent("com.example.app.AudioCache.action.LOAD_CACHE", null, device.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat"));
        device.idle();
        // Loading a file by name registers its map so it can be looked up statically.
        assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));
    }

    /** Started with startForegroundService, a service must go foreground; done, it leaves it. */
    private static void assertWentForegroundAndLeft(Service service) {
        // The foreground notification must carry the cache notification id, and foreground must be
        // stopped afterwards.
        assertEquals(R.id.audio_cache_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheSyncFollowsTheFilesAndThePlayer() throws Exception {
        serveTone();
        screen.hold(1, "Download");
        // Removing the downloaded file behind the cache's back; the recreate below must notice it
        // and drop the persistent flag.
        assertTrue(downloaded().delete());
        screen.tap(0);
        recreate();
        assertFalse(cache.getItem(REMOTE).persistent);
        // The cache follows the player: the tapped local track is PLAYING, then STOPPED once
        // another track starts, and the remote one goes STREAMING, then PAUSED.
        assertEquals(CacheItem.Status.PLAYING, cache.cacheMap.getStatus("tone.wav"));
        screen.tap(1);
        recreate();
        assertEquals(CacheItem.Status.STOPPED, cache.cacheMap.getStatus("tone.wav"));
        assertEquals(CacheItem.Status.STREAMING, cache.cacheMap.getStatus(REMOTE));
        screen.click(R.id.pause);
        recreate();
        assertEquals(CacheItem.Status.PAUSED, cache.cacheMap.getStatus(REMOTE));
    }
}
