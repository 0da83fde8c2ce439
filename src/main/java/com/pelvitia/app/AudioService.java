/*
 * Plays a playlist's tracks with one MediaPlayer at a time and reports each change through local
 * broadcasts. Start intents carry the actions. A play request naming a playlist that is not loaded
 * sends that playlist's load intent and remembers the index, and onPlaylistLoaded starts it on the
 * main thread once that playlist arrives. Each start saves the old track's position, releases the
 * old player and prepares a new one from an asset, a persistent downloaded file or the web
 * address. The bound AudioCacheService keeps resume positions, and errors retry the same index
 * after a delay before stopping.
 */
package com.pelvitia.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist. Clients bind through ServiceBinder and send the play, pause,
 * stop, next and previous actions as start intents; the service answers with local broadcasts.
 * A track starts from the resume point the audio cache keeps for it, and the point is stored
 * again when the track is paused or stopped.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_PLAY = "com.example.app.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.example.app.audio.action.PAUSE";
    static final String ACTION_STOP = "com.example.app.audio.action.STOP";
    static final String ACTION_NEXT = "com.example.app.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.example.app.audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = "com.example.app.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.app.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.example.app.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.example.app.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.example.app.broadcast.ERROR";

    /** How many times a track that fails to play is tried again before the error is reported. */
    static final int MAX_RETRIES = 2;
    /**
     * The wait before each retry, in milliseconds.
     */
    static final long RETRY_DELAY_MILLIS = 1000L;

    /** The running instance, which a playlist rebuilt by the playlist manager is handed to. */
    private static AudioService running;

    /**
     * Failed attempts in a row for the current track; reset when a track is prepared and when an
     * auto-play playlist starts.
     */
    public int retryCount;
    /**
     * Runs retries and playlist hand-offs on the main thread; stop clears everything still queued
     * on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True when the track plays from its web address rather than from an asset or a downloaded
     * file.
     */
    private boolean streaming;
    private boolean autoPlay;
    private String autoPlayId;
    /**
     * A play request that waits for its playlist: the flag, the playlist id and the track index
     * asked for.
     */
    private int autoPlayIndex = -1;
    /**
     * Null until the bind connects and after a disconnect; every use checks it, so playback goes
     * on without resume points or downloaded files.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static onPlaylistLoaded reach this instance.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Stopping before unbinding saves the last position while the cache service is still
        // bound.
        stop();
        unbindService(cacheConnection);
        // Cleared only while it still points here, so a newer instance's reference is kept.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra, the playlist's current index is used, or 0 when there
            // is no playlist.
            int index = intent.getIntExtra("com.example.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra("com.example.app.extra.PLAYLIST_ID");
            // Example: with playlist "A" loaded, a request for "B" plays nothing now; it sends B's
            // load intent and waits for onPlaylistLoaded. A request without an id plays from the
            // playlist already here.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist asked for is not here: have it rebuilt, and play once it arrives
                autoPlay = true;
                autoPlayId = playlistId;
                autoPlayIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra("com.example.app.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent clears auto-play, so no playlist that arrives
                        // later starts by itself.
                        autoPlay = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
            // next and previous move the playlist's selection and return the new index.
            int index = ACTION_NEXT.equals(action) ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
            if (state == State.Stopped) {
                // Nothing plays: only the selection moves
                setState(State.Stopped);
            } else {
                start(index);
            }
        }
        // The system does not recreate the service after killing it unless new start intents
        // arrive.
        return START_NOT_STICKY;
    }

    /** Plays a track: resumes it when it is the paused one, leaves it when it already plays. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An index outside the playlist falls back to the first track.
            index = 0;
        }
        // isSameTrack compares normalized addresses. A paused same track resumes where it was
        // paused, while a preparing or playing one is left alone.
        if (state != State.Stopped && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        start(index);
    }

    private void start(int index) {
        // The position is read from the old player, so it must be saved before that player is
        // released.
        saveResumePosition();
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Also covers a missing playlist; currentItem then stays the previous track.
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        // The index is set before preparing, so onError retries this track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra("com.example.app.extra.TRACK_INDEX", index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra("com.example.app.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            String localPath = getDownloadedPath(item);
            streaming = localPath == null && !item.isAsset();
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "audio" and uri "t1.mp3" open "audio/t1.mp3"; with no folder the
                // uri alone is opened.
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player reads from the file descriptor given to setDataSource, which may be
                // closed once that call returns.
                descriptor.close();
            } else {
                player.setDataSource(localPath != null ? localPath : item.uri);
            }
            // The track starts in onPrepared; until then the state stays Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failing to open or set the source takes the same retry path as a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The file of a finished download of the track, or null to play it from its address. */
    private String getDownloadedPath(AudioItem item) {
        // Only a downloadable track with a persistent cache entry whose file exists plays from
        // disk; anything else is streamed or opened as an asset.
        if (cacheService == null || !item.isDownloadable()) {
            return null;
        }
        CacheItem cacheItem = cacheService.getItem(item.uri);
        // The stored path goes through the cache service's getLocalPath before it is checked on
        // disk.
        String path = cacheItem.persistent ? cacheService.getLocalPath(cacheItem.localPath) : null;
        return path != null && new File(path).exists() ? path : null;
    }

    private void pause() {
        // A request while Preparing or Stopped is ignored.
        if (state == State.Playing) {
            player.pause();
            // Saved after pausing, so the stored point is where playback stopped.
            saveResumePosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        // Drops pending retries and any playlist hand-off still queued, even when the state is
        // already Stopped.
        handler.removeCallbacksAndMessages(null);
        if (state != State.Stopped) {
            saveResumePosition();
            releasePlayer();
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void saveResumePosition() {
        // A position is read only from a prepared player, and live streams never store one.
        if (cacheService != null && currentItem != null && !currentItem.type.isLiveStream() && isPrepared() && player != null) {
            cacheService.setResumePosition(currentItem.uri, player.getCurrentPosition());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A callback from a player other than the current one is ignored.
        if (mediaPlayer != player) {
            return;
        }
        int resumePosition = cacheService != null && !currentItem.type.isLiveStream()
                ? cacheService.getItem(currentItem.uri).resumePosition : 0;
        // A stored point is used only inside the track: 90000 in a 60000 ms track starts at 0.
        // Live streams always start at 0.
        if (resumePosition > 0 && resumePosition < mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        retryCount = 0;
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The finished track's resume point goes back to 0, so it starts from the beginning next
        // time.
        releasePlayer();
        if (cacheService != null && !currentItem.type.isLiveStream()) {
            cacheService.setResumePosition(currentItem.uri, 0);
        }
        int next = playlist.next(Playlist.AdvanceReason.COMPLETED);
        // A negative index means no further track, so playback stops.
        if (next < 0) {
            stop();
        } else {
            start(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The index is taken now so that the delayed retry restarts this same track.
        final int index = playlist.getCurrentIndex();
        releasePlayer();
        // Example: at count 0 and then 1, the track is retried one second later; at 2 the state
        // becomes Stopped and the error is broadcast.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    start(index);
                }
            }, RETRY_DELAY_MILLIS);
        } else {
            setState(State.Stopped);
            broadcast(new Intent(BROADCAST_ERROR).putExtra("com.example.app.extra.ERROR_MESSAGE",
                    getString(R.string.error_playing_track, currentItem.title)));
        }
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the player state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra("com.example.app.extra.STATE", newState.name())
                .putExtra("com.example.app.extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Hands a playlist that the playlist manager loaded to the running service. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once; with no running service or no playlist, nothing happens.
        final AudioService service = running;
        if (service != null && loaded != null) {
            // Posted to the main handler so that the playlist and the player change on the main
            // thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // With auto-play set, the playlist asked for by a play request plays now
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.autoPlayId)) {
                        service.autoPlay = false;
                        service.playlist = loaded;
                        service.retryCount = 0;
                        // A remembered index that is not in the loaded playlist starts the first
                        // track.
                        service.start(loaded.isValidIndex(service.autoPlayIndex) ? service.autoPlayIndex : 0);
                    }
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist goes through the same auto-play check as a loaded one.
        onPlaylistLoaded(expanded);
    }

    public void seekTo(int position) {
        // Seeking needs a prepared player; otherwise nothing is broadcast.
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra("com.example.app.extra.SEEK_POSITION", position));
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swapping the playlist does not stop or restart the current track.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        // -1 while no prepared player exists; getDuration follows the same rule.
        return isPrepared() && player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() && player != null ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
