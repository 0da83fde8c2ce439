/*
 * Checks the track info dialog of Audio101601: tags from Robolectric's shadow
 * MediaMetadataRetriever for asset and remote tracks, station figures from a localhost page for a
 * live stream, ShoutcastMetadata parsing, cancelling the lookup through its progress dialog, and
 * the fallback text when a lookup fails. Tests either call onContextItemSelected directly with
 * group 6 or use screen.hold with a track index and menu title, then read screen.dialogTexts.
 */
package com.pelvitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends ScreenTestBase {
    /**
     * Registers title, album and year for one data source key, and the shadow answers only for a
     * source equal to that key.
     */
    private void tags(String source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone, 440 Hz");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception {
        try (AssetFileDescriptor descriptor = device.app.getAssets().openFd("tone.wav")) {
            // The asset key is built from tone.wav's start offset, and the descriptor is closed
            // once the offset has been read.
            tags("asset@" + descriptor.getStartOffset());
        }
        activity.onContextItemSelected(contextItem(6, 0));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must already be showing before device.idle runs the queued lookup.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        device.idle();
        // The texts are the heading, the title, label and value pairs, the description and the OK
        // button.
        assertEquals(Arrays.asList("Track info", "Tone, 440 Hz", "Album", "Tones", "Year", "2026", "Description",
                "A short tone shipped with the app.", "OK"), screen.dialogTexts());

        // The same texts after recreate show the dialog is restored on the rebuilt activity.
        recreate();
        assertEquals(Arrays.asList("Track info", "Tone, 440 Hz", "Album", "Tones", "Year", "2026", "Description",
                "A short tone shipped with the app.", "OK"), screen.dialogTexts());
    }

    @Test
    public void showsTheTagsOfARemoteTrackAndNoTitleWhenThereIsNone() {
        tags("http://localhost:8765/tone.wav");
        screen.hold(1, "Track info");
        assertEquals("Tone, 440 Hz", screen.dialogTexts().get(1));
        // Index 7 is the description: heading 0, title 1, three label and value pairs at 2 to 6.
        assertEquals("The same tone, from the file server.", screen.dialogTexts().get(7));

        // With an empty title, the dialog shows the placeholder in the title slot.
        Audio101601_PlaylistManager.getCurrentPlaylist().getItem(2).title = "";
        screen.hold(2, "Track info");
        assertEquals("Track has no title", screen.dialogTexts().get(1));
    }

    @Test
    public void showsTheStationFiguresOfALiveStream() throws Exception {
        serve(8766, "/7.html", 200, "text/html", "<html><body>3,1,5,32,4,64,Artist, Song, Part 2</body></html>".getBytes());
        screen.hold(2, "Track info");
        String separator = System.getProperty("line.separator");
        // From the fields 3,1,5,32,4,64 the dialog reports 3 listeners, status 1 as online, peak
        // 5, maximum 32, 4 unique and 64 kbps. The rest, commas included, is the song, shown under
        // the station name after two separators.
        assertEquals(Arrays.asList("Track info", "Local radio" + separator + separator + "Artist, Song, Part 2", "Stream",
                String.join(separator, "Stream is online", "Listeners: 3 (4 unique)", "Peak listeners: 5",
                        "Maximum listeners: 32", "Bitrate: 64 kbps"),
                "Description", "A live stream from the radio station.", "OK"), screen.dialogTexts());
    }

    @Test
    public void parsesTheStationPage() {
        ShoutcastMetadata metadata = ShoutcastMetadata.parse("<html><body>0,0,9,100,7,128,A, B,C</body></html>");
        assertEquals(0, metadata.serverStatus);
        assertEquals(9, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(7, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("A, B,C", metadata.getSongTitle());
        // Fewer than seven fields yields the shared empty instance.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<html><body>1,1,1</body></html>"));
        // Text without the body markup whose first field is not a number also yields it.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("x,1,1,1,1,1,title"));
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws Exception {
        serve(8766, "/7.html", 200, "text/html", "<html><body>3,1,5,32,4,64,Song</body></html>".getBytes());
        // The 500 ms delay keeps the lookup running while the progress is cancelled.
        responseDelayMillis = 500;
        activity.onContextItemSelected(contextItem(6, 2));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The task is captured before the cancel so its state can be checked after the activity
        // has reacted.
        MetadataTask lookup = activity.infoTask;
        progress.cancel();
        device.idle();
        assertTrue(lookup.isCancelled());
        assertNull(activity.trackInfoItem);
        // After idle, no info dialog has replaced the cancelled progress.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFailedLookupStillShowsTheTrackTitle() {
        // Pointing track 0 at a missing asset makes its lookup fail, so only title and description
        // are shown.
        Audio101601_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.wav";
        screen.hold(0, "Track info");
        assertEquals(Arrays.asList("Track info", "Tone", "Description", "A short tone shipped with the app.", "OK"),
                screen.dialogTexts());
        Dialog assetInfo = ShadowDialog.getLatestDialog();

        // No server answers the station page in this test, so track 2 falls back to its title.
        screen.hold(2, "Track info");
        assertEquals(Arrays.asList("Track info", "Local radio", "Description", "A live stream from the radio station.", "OK"),
                screen.dialogTexts());
        assertNotSame(null, assetInfo);
    }
}
