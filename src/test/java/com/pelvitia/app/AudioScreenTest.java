/*
 * Checks the audio screen through the shared harness: what it shows on open, the
 * go-to-current-track menu, and sharing a track. Each test taps, holds or picks a menu entry, then
 * reads the outcome from the screen, the latest toast or the intent the application started.
 */
package com.pelvitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest extends ScreenTestBase {
    @Test
    public void opensWithTheTracksOfTheArraysAndNoTrack() {
        assertEquals("Audio", activity.getTitle().toString());
        // The rows must equal the track-title string array in order, so editing or reordering that
        // resource changes this expectation.
        assertEquals(Arrays.asList(device.app.getResources().getStringArray(R.array.Audio101601_track_titles)), screen.rows());
        assertEquals("No track", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals("0:00", screen.text(R.id.time_total));
    }

    @Test
    public void goToCurrentTrackScrollsToItOrShowsItsToast() {
        screen.menu("Go to current track");
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        screen.tap(2);
        // Clearing toasts after the tap means the null check below sees only what the menu pick
        // itself produced.
        ShadowToast.reset();
        screen.menu("Go to current track");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void sharesATrackFromItsContextMenu() {
        screen.hold(1, "Share");
        Intent remote = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, remote.getAction());
        assertEquals("text/plain", remote.getType());
        assertEquals("I'm listening to Remote tone http://localhost:8765/tone.wav", remote.getStringExtra(Intent.EXTRA_TEXT));

        // Giving the first track an artist and year shows how the share text grows: title, then
        // artist and year in parentheses.
        AudioItem tone = Audio101601_PlaylistManager.getCurrentPlaylist().getItem(0);
        tone.artist = "sox";
        tone.year = "2026";
        screen.hold(0, "Share");
        assertEquals("I'm listening to Tone (sox, 2026)", shadowOf(device.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // An item aimed at a row the list lacks still counts as handled, but it ends in a toast
        // rather than a started activity.
        assertTrue(activity.onContextItemSelected(contextItem(4, 99)));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheCurrentTrackOrTheScreenTitleFromTheOptionsMenu() {
        screen.menu("Share");
        // With no track chosen, the share text falls back to the screen title.
        assertEquals("I'm listening to Audio", shadowOf(device.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.click(R.id.next);
        screen.menu("Share");
        assertEquals("I'm listening to Tone", shadowOf(device.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
