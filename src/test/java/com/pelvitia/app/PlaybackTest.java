/*
 * Exercises playback from the screen and the player service: tapping rows, the control bar,
 * shuffle and repeat, what follows a finished track, autoplay, rebuilding a lost playlist, retries
 * and the track context menu. device.play advances simulated time so the player and the screen's
 * timers run, and player() fetches the service each time, so it stays current after a recreate.
 * One test drives Playlist directly and traces next and previous at both ends of the list under
 * each mode.
 */
package com.pelvitia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends ScreenTestBase {
    private AudioService player() {
        return device.service(AudioService.class);
    }

    @Test
    public void tappingATrackPlaysItInTheControlBar() {
        screen.tap(0);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals("Tone", screen.text(R.id.track_title));
        // The bundled tone is about two seconds long, so the total shows 0:02 and 1100 ms of play
        // shows 0:01.
        assertEquals("0:02", screen.text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        device.play(1100);
        assertEquals("0:01", screen.text(R.id.time_current));
        assertTrue(screen.row(0).isActivated());
    }

    @Test
    public void controlBarPausesBlinksResumesSeeksMovesAndStops() {
        screen.tap(0);
        screen.click(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        View time = activity.findViewById(R.id.time_current);
        // While paused the current time blinks: its visibility, sampled at 600 ms and again at
        // 1100 ms, must differ, and it must be visible again once playing resumes.
        device.play(600);
        int first = time.getVisibility();
        device.play(500);
        assertNotEquals(first, time.getVisibility());

        screen.click(R.id.play);
        assertEquals(AudioService.State.Playing, player().getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would; a seek at
        // 1500 ms leaves the position at 1500 or later.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        device.idle();
        assertTrue(player().getPosition() >= 1500);

        screen.click(R.id.next);
        assertEquals("Remote tone", player().getCurrentItem().title);
        assertTrue(screen.row(1).isActivated());
        screen.click(R.id.prev);
        assertEquals("Tone", player().getCurrentItem().title);
        screen.menu("Stop");
        assertEquals(AudioService.State.Stopped, player().getState());
    }

    @Test
    public void withNothingPlayingPreviousAndNextMoveTheSelection() {
        // With nothing playing, next from no selection lands on row 0, and previous from row 0
        // wraps to row 2, the last of three, without starting the player.
        screen.click(R.id.next);
        assertTrue(screen.row(0).isActivated());
        screen.click(R.id.prev);
        assertTrue(screen.row(2).isActivated());
        assertTrue(player().isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndHoldAfterRecreation() {
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // The modes must outlive a recreate: the menu shows them checked, and the next tap passes
        // them to the player.
        recreate();
        Menu menu = screen.optionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        screen.tap(1);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        screen.menu("Repeat/Off");
        screen.menu("Shuffle/Off");
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        // Repeat cycles off, current track, all tracks, off, so three clicks from "Repeating the
        // current track" come back to "Repeat is off".
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEndedTrackIsFollowedAsTheRepeatModeSays() {
        screen.tap(1);
        // Playing 200 ms past a track's length makes sure it has ended, so the repeat mode decides
        // what follows.
        device.play(Device.TRACK_MILLIS + 200);
        assertEquals("Local radio", player().getCurrentItem().title);
        device.play(Device.TRACK_MILLIS + 200);
        assertTrue("repeat off stops after the last track", player().isStopped());

        screen.menu("Repeat/Current track");
        screen.tap(0);
        device.play(Device.TRACK_MILLIS + 200);
        assertEquals("Tone", player().getCurrentItem().title);
        assertTrue(player().isPlaying());
    }

    @Test
    public void playlistAdvancesByModeAtTheEnds() {
        // Three tracks with empty artist, album and year arrays, enough to trace index moves.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[]{"a", "b", "c"}, new String[0], new String[0], new String[0]).build();
        playlist.setCurrentIndex(2);
        // From the last index with repeat off, a completed track gives -1 and the index stays 2; a
        // manual next wraps to 0, and previous from 0 wraps to 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on completion, so completing stays at 0 while a manual next still
        // moves on to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle follows this order: index 1 is last in 2, 0, 1, so completing it with repeat off
        // gives -1; from 2 the next steps are 0, then 1.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void autoPlayTrackOfTheLaunchingIntentPlaysOnBind() {
        controller.pause().stop().destroy();
        open(new Intent(device.app, Audio101601.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Remote tone", player().getCurrentItem().title);
        assertTrue(player().isPlaying());
    }

    @Test
    public void aPlayRequestForALostPlaylistRebuildsItAndPlays() {
        Playlist shown = Audio101601_PlaylistManager.getCurrentPlaylist();
        controller.pause().stop();
        device.idle();
        // Dropping the playlist makes the play request rebuild it through its load intent before
        // playing track 1.
        player().setPlaylist(null);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, device.app, AudioService.class)
                .putExtra("com.example.app.extra.TRACK_INDEX", 1)
                .putExtra("com.example.app.extra.PLAYLIST_ID", shown.id)
                .putExtra("com.example.app.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(device.app, 1,
                        Audio101601_PlaylistManager.createLoadIntent(device.app, "Audio101601_playlist.json"), 0));
        device.app.startService(play);
        device.idle();
        assertTrue(shown.matches(player().getPlaylist()));
        assertEquals("Remote tone", player().getCurrentItem().title);
        assertTrue(player().isPlaying());
    }

    @Test
    public void aTrackThatFailsIsRetriedThenTheErrorShows() {
        // Every attempt to open the remote tone now fails, so the player retries and then gives
        // up.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/tone.wav"), new IOException("unreachable"));
        screen.tap(1);
        // Enough simulated time for every retry delay to pass, plus a margin.
        device.play(AudioService.RETRY_DELAY_MILLIS * AudioService.MAX_RETRIES + 200);
        assertEquals(AudioService.MAX_RETRIES, player().retryCount);
        assertTrue(player().isStopped());
        assertEquals("Unable to play Remote tone", screen.text(R.id.track_title));
    }

    @Test
    public void trackMenuPausesResumesStopsAndRestartsFromTheResumePoint() {
        screen.tap(0);
        device.play(1000);
        // Resume is offered only while paused, so it is missing while the track plays.
        assertFalse(screen.contextMenu(0).contains("Resume"));
        screen.hold(0, "Pause");
        assertTrue(player().isPaused());
        screen.hold(0, "Resume");
        assertTrue(player().isPlaying());
        screen.hold(0, "Stop");
        assertTrue(player().isStopped());
        // Stopping stores the position in the cache item, and the next plain Play starts from it.
        int resumePoint = device.service(AudioCacheService.class).getItem("tone.wav").resumePosition;
        assertTrue(resumePoint >= 1000);

        screen.hold(0, "Play");
        assertTrue(player().getPosition() >= resumePoint);
        screen.hold(0, "Restart");
        assertTrue(player().getPosition() < 100);

        // Playing another track, stopping it and restarting the first clears the first track's
        // resume point to 0.
        device.play(500);
        screen.hold(1, "Play");
        screen.hold(1, "Stop");
        screen.hold(0, "Restart");
        assertEquals(0, device.service(AudioCacheService.class).getItem("tone.wav").resumePosition);
    }
}
