/*
 * Checks how the playlist manager service expands, saves, loads, refreshes and cancels the
 * playlist, and how it reports failures. A receiver registered before each test records every
 * playlist broadcast in heard as its name plus any status extra, and start sends an action with a
 * filename directly to the service. close ends the screen and clears heard so the next open's
 * broadcasts can be compared on their own.
 */
package com.pelvitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends ScreenTestBase {
    /**
     * Action and broadcast names are built from this prefix plus "action." or "broadcast." and a
     * name.
     */
    private static final String PREFIX = "com.example.app.Audio101601.PlaylistManager.";
    private static final String FILENAME = "Audio101601_playlist.json";
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.example.app.PlaylistManager.extra.STATUS");
                // Cutting the prefix and the ten characters of "broadcast." leaves only the name,
                // so the ERROR broadcast with status ERROR_SAVING is heard as "ERROR
                // ERROR_SAVING".
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private JSONObject savedFile() throws Exception {
        File file = device.app.getFileStreamPath(FILENAME);
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Stopping the screen lets the service save; the idle runs that work before heard is cleared.
     */
    private void close() {
        controller.pause().stop().destroy();
        device.idle();
        heard.clear();
    }

    private void start(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, device.app, Audio101601_PlaylistManager.class);
        device.app.startService(intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename));
    }

    @Test
    public void firstStartExpandsTheArraysShowsAndSavesThePlaylist() throws Exception {
        assertEquals(3, screen.rows().size());
        // A first start expands the three tracks from the resource arrays, then saves them, which
        // leaves the status SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio101601_PlaylistManager.readStatus(activity));
        JSONObject saved = savedFile();
        assertEquals(3, saved.getJSONArray("items").length());
        assertEquals("http://localhost:8765/tone.wav", saved.getJSONArray("items").getJSONObject(1).getString("uri"));

        // One repeat click sets ONE_TRACK and the tap makes index 1 current; stopping the screen
        // writes both to the file.
        screen.click(R.id.indicator_repeat);
        screen.tap(1);
        controller.pause().stop();
        device.idle();
        saved = savedFile();
        assertEquals(1, saved.getInt("currentIndex"));
        assertEquals("ONE_TRACK", saved.getString("repeatMode"));
        assertEquals("SEQUENTIAL", saved.getString("shuffleMode"));
    }

    @Test
    public void aFreshFileLoadsWithItsCurrentTrackAndAStaleOneIsExpandedAgain() throws Exception {
        // The first next selects row 0, the second row 1, which the fresh file must bring back as
        // the current row.
        screen.click(R.id.next);
        screen.click(R.id.next);
        close();
        open(new Intent(device.app, Audio101601.class));
        assertTrue(heard.toString(), heard.contains("PLAYLIST_LOADED"));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertTrue(screen.row(1).isActivated());

        close();
        // Backdating the save time by 25 hours (90,000,000 ms) makes the file stale, so it is
        // expanded anew and the old current row is lost.
        JSONObject saved = savedFile().put("savedTimeMillis", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (FileOutputStream out = new FileOutputStream(device.app.getFileStreamPath(FILENAME))) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        open(new Intent(device.app, Audio101601.class));
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertFalse(screen.row(1).isActivated());
    }

    @Test
    public void refreshShowsProgressWhileTheListIsExpandedAgain() {
        MenuItem refresh = screen.optionsMenu().findItem(R.id.refresh);
        screen.optionsMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item shows its progress view only while the expansion runs and collapses
        // once the idle lets it finish.
        assertTrue(refresh.isActionViewExpanded());
        device.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals(3, screen.rows().size());
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() {
        // A cancel sent before the load makes that load report CANCELLED_LOADING instead of
        // loading.
        start("CANCEL", null);
        start("LOAD", FILENAME);
        device.idle();
        assertEquals("ERROR CANCELLED_LOADING", heard.get(0));

        heard.clear();
        screen.optionsMenu().performIdentifierAction(R.id.refresh, 0);
        start("CANCEL", null);
        Audio101601_PlaylistManager manager = device.service(Audio101601_PlaylistManager.class);
        device.idle();
        assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio101601_PlaylistManager.readStatus(activity));
        // After the cancelled expansion, the service fetched again is a different instance from
        // the one held before the idle.
        assertTrue(manager != device.service(Audio101601_PlaylistManager.class));
    }

    @Test
    public void errorsAreBroadcastAndPersisted() throws Exception {
        // An empty filename cannot be saved, which is broadcast and also written as the stored
        // status.
        start("SAVE", "");
        device.idle();
        assertEquals("[ERROR ERROR_SAVING]", heard.toString());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio101601_PlaylistManager.readStatus(activity));

        heard.clear();
        start("LOAD", null);
        device.idle();
        assertEquals("[ERROR ERROR_LOADING]", heard.toString());

        heard.clear();
        // Text that is not JSON makes the load fail as PLAYLIST_NOT_LOADED with ERROR_LOADING.
        try (FileOutputStream out = new FileOutputStream(device.app.getFileStreamPath(FILENAME))) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        start("LOAD", FILENAME);
        device.idle();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", heard.get(0));
    }
}
