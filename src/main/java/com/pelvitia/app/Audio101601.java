/*
 * Shows one audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with download and cache marks kept by a bound AudioCacheService. onStart binds both services and
 * registers local broadcast receivers, and onStop saves an expandable playlist, cancels cache
 * sync, unbinds and unregisters. The playlist is either built at once from resource arrays in
 * onCreate or requested from Audio101601_PlaylistManager with LOAD or EXPAND intents whose results
 * come back as broadcasts. Service broadcasts drive the seek bar, time labels, title and
 * play/pause buttons. CacheSyncTask reconciles cache marks in the background, and shuffle and
 * repeat choices persist in SharedPreferences.
 */
package com.pelvitia.app;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control bar and as the adapter's track-selected and
 * track-menu listener, so taps and long-press menus on list rows come back into this class. The
 * adapter is built with this activity passed three times, once for each role.
 */
public class Audio101601 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Stays -1 until onCreate finds this class in R.array.activity_000_classes, and stays -1 if it
     * is not listed. The share actions pass it to ActivityTitles.get to build fallback text when
     * no track text is available.
     */
    int activityIndex = -1;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the title view was missing. It is
     * saved in the bundle and compared with R.string.no_track in several places to decide whether
     * a new title may overwrite it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect.
     * setupPlaylistView starts a cache sync only while it is true, and the connection callback
     * starts one itself, so a sync runs after whichever of the playlist and the cache service
     * arrives second.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is live: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved across recreation and set back after the
     * dialog lays out. It is reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the text of the track-info dialog (id 2). onPrepareDialog reads them, and
     * onSaveInstanceState stores them so a recreated activity can refill the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the progress dialog (id 3) is fetching info for this item. The metadata
     * callbacks, showTrackInfo, the progress dialog's cancel and onDestroy clear it; it is also
     * parcelled into the bundle so a fetch can start again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, kept so a cancel of the progress dialog or onDestroy can call
     * cancel(true) on it.
     */
    MetadataTask infoTask;
    /**
     * Saved and restored under the bundle key as it stands. isNewStatsUri compares a live-stream
     * URI with it to decide whether a new Shoutcast fetch is started.
     */
    volatile String lastStatsUri;
    private boolean playlistExpandable;
    /**
     * Read by onServiceConnected and setupPlaylistView, which play track 0 when it is set and then
     * clear it; autoPlayTrack takes precedence.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh action view should be expanded once the options menu exists.
     * showRefreshButton sets it when refreshMenuItem is still null and onCreateOptionsMenu
     * consumes it; it is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be on screen; both the OK button and cancel
     * clear it. After recreation it also makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track position carried across the
     * permission dialog, the system permission request and the write-settings screen. -1 in either
     * means nothing is pending, and every exit path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so repeated shuffle and repeat taps replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and labels; applyThemeColors replaces it once a theme or swatch
     * color is known.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart checks both so it never binds a second time while a
     * connection is still pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView titleView;
    /**
     * Blink phase, flipped on each blinker tick.
     */
    private boolean timeVisible = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Blinker timeBlinker;
    /**
     * Created when the activity is constructed, so its callbacks run on the main thread; the
     * metadata callbacks post through it so dialog calls happen there.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every second while playback runs; created in the constructor because it
     * refers to itself.
     */
    private Runnable progressUpdater;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra. It is played once both the
     * service and the playlist exist, then reset to -1 so a reconnection does not play it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service; onStart and playTrack bind with it and onStop unbinds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService; another binder type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // No broadcast reports the state the service is already in at bind time, so the
            // controls are refreshed here directly.
            updatePlayerUi();
            // A service paused on this playlist makes the current-time label start blinking right
            // away.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist that matches this one, the
            // service's instance is adopted so the current index and shuffle order agree with what
            // is playing. A non-empty service playlist that does not match is left alone, so
            // playback started from elsewhere is not replaced; an empty or missing one is replaced
            // by this screen's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handoff to the service in this class resets retryCount and calls
                        // setAutoPlay(false), the same pair used before play, pause and stop
                        // requests.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over the plain autoplay request;
                // both are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; onStart binds it on every start and onStop always unbinds
     * it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Same binder cast as the player connection, here to AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if ("audio_cache.dat".length() > 0) {
                // If the service already holds a cache map under another filename, that map is
                // registered and saved under its own name before switching to "audio_cache.dat"
                // with false. With no current filename the switch passes true, and with no map at
                // all it passes false.
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCacheMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
            }
            // The per-activity file is handed to AudioCacheLoader only when wasNotFound has not
            // already reported it missing and it is not the file now in use, so a missing file is
            // not requested on every connection.
            if ("Audio101601_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, "Audio101601_cache.dat")
                    && !"Audio101601_cache.dat".equals(audioCacheService.currentFilename)) {
                // Merge this activity's own cache file into the shared cache
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", "Audio101601_cache.dat");
                intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // CacheSyncTask needs audioCacheService, so a sync is started as soon as the service
            // is available.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheManager = null;
        }
    };

    /**
     * Builds the blinker and progress runnables before any view exists; both look their views up
     * lazily and do nothing while the views are missing.
     */
    public Audio101601() {
        // Blinks the current time while playback is paused
        timeBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // This toggles visibility on each tick, so the current-time label flashes
                    // while the blinker runs. INVISIBLE keeps the layout from jumping.
                    if (timeVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeVisible = !timeVisible;
                }
            }
        });
        // Reads the service's position each run: a real position moves the bar and the label,
        // while -1 is passed to the bar and shows "0:00". It re-posts itself on the seek bar after
        // 1000 ms only while isPlaying is true, so pausing or stopping ends the loop on its next
        // tick.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the control bar, finds this class's index in the activity list, restores dialog and
     * refresh state, then either starts an asynchronous playlist load or builds the playlist at
     * once from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio101601_activity_title);
        // With NO_ID the inflated view keeps the id from its own layout instead of taking a new
        // one. If inflation returns null the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached; updatePlayPauseButtons repeats the same
        // lookup so either path can fill the fields first.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is expected in the layout; later code calls getAdapter on it without a null
        // check. Fixed size lets the list skip relayout when only item contents change.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Linear search that compares the full class name with the package name, a dot and each
        // entry. For example, with package name com.pelvitia.app an entry "Audio101601" matches at
        // its index. When no entry matches the loop ends with index -1, so activityIndex stays -1.
        if (this.activityIndex == -1) {
            String[] stringArray = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int length = stringArray.length;
            int index = 0;
            while (true) {
                if (index < length) {
                    if (!name.equals(prefix + stringArray[index])) {
                        index++;
                        continue;
                    }
                } else {
                    index = -1;
                }
                this.activityIndex = index;
                break;
            }
        }
        boolean showingInfo;
        // A restored trackInfoItem means a metadata fetch was in progress, so the info state is
        // treated as showing; this only changes the max age used for the playlist load.
        if (bundle != null) {
            showingInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastStatsUri = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved status text goes back into the title view at once, before the service
            // reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the playlist manager is already loading or expanding, no new request is sent; its
        // result still arrives through PlaylistManagerReceiver. On a fresh start the expandable
        // and refresh flags are computed again, while after recreation they come from the bundle.
        if (!Audio101601_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                // Expandable playlists get the refresh menu item.
                this.needRefresh = true;
                // The max age is one day. When a dialog was open, 0 is passed instead, so the list
                // is loaded from the saved file without a second reload while the dialog is
                // restored.
                loadPlaylist((this.showingTrackInfo || showingInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable playlists are built synchronously from four arrays passed
                // together: files, titles, descriptions and types.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio101601/playlist_0";
                playlistExpander.state = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
                Resources resources = getResources();
                playlistExpander.addTracks(resources.getStringArray(R.array.Audio101601_track_files), resources.getStringArray(R.array.Audio101601_track_titles), resources.getStringArray(R.array.Audio101601_track_descriptions), resources.getStringArray(R.array.Audio101601_track_types));
                playlistExpander.type = Playlist.Type.AUTOMATIC;
                // Saved shuffle and repeat modes override the builder's defaults.
                playlistExpander.shuffleMode = getEffectiveShuffle();
                playlistExpander.repeatMode = getEffectiveRepeat();
                playlistExpander.activityClassName = getClass().getName();
                // Built playlists are attached to the list at once; loaded ones are attached later
                // by the receiver.
                this.playlist = playlistExpander.build();
                setupPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefresh = this.playlistExpandable;
            }
            // A running expansion shows the refresh progress, or defers it until the menu exists.
            if (Audio101601_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // The hardware volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to read the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch color of -1 leaves the control bar's background unchanged. The text color is
     * forwarded as is, so a -1 there again falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio101601_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds share text for one item. With title "Song", artist "A", album "B" and year "Y" the
     * text is "Song (A, B, Y)"; with album and year only it is "Song (B, Y)"; with year only "Song
     * (Y)"; with none of the three just "Song". The result is wrapped in R.string.listening_to.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Items with a web link get their uri appended after a space.
                text = audioItem.hasWebLink() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // With no title the uri alone is used; when both are empty the formatted string
                // gets an empty argument.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony. Each
     * failure shows its own long toast; otherwise SetRingtoneService gets the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int index, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.app.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.app.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.example.app.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException, so callers map
     * menu group 3 to type 4 before calling setAsSound.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Attaches the playlist to the list: creates the adapter on the first call and swaps its
     * playlist afterwards, restores the saved scroll position, starts a cache sync when the cache
     * service is bound, then handles a pending autoplay.
     */
    private void setupPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.cacheServiceBound) {
            startCacheSync();
        }
        if (this.playlist != null && this.audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so playback already running is never interrupted. The request is cleared whether or
            // not it played.
            if (this.autoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.pendingAutoPlay) {
                // No autoplay request is pending, so there is nothing to clear.
                return;
            } else {
                boolean sameAsService = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Brings the cache marks in step with the files and the player, once both the cache service
     * and the playlist are there.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the old task; its loop also checks isCancelled. The activity
        // reference is set before execute because doInBackground reads it.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * With -1 the text color of the toolbar theme is used; if that theme attribute is missing, the
     * previous primaryColor is kept. secondaryColor starts equal to primaryColor and is derived
     * from the theme when one exists. Primary tints the play, pause, previous and next icons and
     * the labels; secondary tints the shuffle and repeat icons, which the indicator methods
     * re-tint primary when a mode is active.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * The pause button shows only when the service plays this screen's playlist, so playback
     * started from elsewhere still shows play here. Exactly one of the two buttons is visible
     * after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
     * onCreate can show it later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Uses a fixed preferences file name, not one derived from this class, so every screen opening
     * the same name shares the saved modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.app.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value wins. A missing key already yields OFF in getSavedRepeatMode, so the
     * playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeat() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffle() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a constant name of
        // the enum.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
     * stores the mode name under PLAYLIST_MODE with a synchronous commit, then shows the toast
     * text if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (this.playlist != null) {
                    // The service copy reuses this playlist's order when the sizes agree or the
                    // service list is empty, so both play in the same shuffled order. For example,
                    // an order of 10 entries is copied to a 10-item service list, while a 12-item
                    // service list shuffles on its own.
                    if (this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only re-tints the current drawable with primaryColor; every other mode resets the
     * drawable and tints it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to this playlist, the icon and the preferences
     * under REPEAT_MODE; with no service the change still applies locally and is saved.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK has its own drawable, while ALL_TRACKS and OFF share one and differ only in tint:
     * primary for ALL_TRACKS, secondary for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Called after the service connects and after a playlist arrives, since the effective modes
     * can change once either exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffle());
        updateRepeatIndicator(getEffectiveRepeat());
    }

    /**
     * Empty or null text is ignored; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings; from API 23 on,
     * Settings.System.canWrite reports it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * False when the cache service is missing or the path is empty; otherwise the cache path is
     * mapped through getLocalPath and checked on disk. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * A null uri counts as not new, so showTrackInfo's call and the live-stream branch both need a
     * non-null uri to go further.
     */
    private boolean isNewStatsUri(String uri) {
        return uri != null && !uri.equals(this.lastStatsUri);
    }

    /**
     * Stores the pending action first so the dialog and result callbacks can finish it. Without
     * the storage permission it shows a rationale dialog when Android asks for one, or requests
     * the permission directly with the menu group as request code; with the permission it performs
     * the action at once and clears the pending state.
     */
    private void requestStoragePermission(int type, int index) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Only the positive button goes on to the system request. Every other
                            // outcome clears the pending action.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio101601.this.pendingRequestType = -1;
                                Audio101601.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending group doubles as the request code, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio101601.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio101601.this.pendingRequestType);
                                return;
                            default:
                                Audio101601.this.pendingRequestType = -1;
                                Audio101601.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio101601.this.pendingRequestType = -1;
                        Audio101601.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Menu groups 1, 2 and 3 map to sound types 1, 2 and 4; for example an alarm choice (group
        // 3) becomes setAsSound(index, 4).
        switch (type) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks before sending the user to the system write-settings screen for this package; the
     * return arrives in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio101601.this.pendingRequestType = -1;
                        Audio101601.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        Audio101601.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio101601.this.pendingRequestType = -1;
                        Audio101601.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio101601.this.pendingRequestType = -1;
                Audio101601.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or outside-tap cancels go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and an action
     * is pending, the storage permission step follows, so a sound choice passes through write
     * settings, storage permission and setAsSound. Otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu groups passed as the type in requestStoragePermission.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after any result, granted or not, and also for request
        // codes handled by the superclass.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Used to hide the ringtone menu item and to refuse ringtones in setAsSound on devices whose
     * phone type is PHONE_TYPE_NONE.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // When the service is unavailable, the phone is assumed present.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Central guard for the controls: false while the service is unbound or no playlist exists,
     * and false when the service holds another playlist according to matches.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves what onCreate and onPrepareDialog need to rebuild the track-info dialog. The scroll
     * offset is read from the live view only while the dialog is showing; otherwise the last
     * stored offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastStatsUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the list position while the view still exists; configChanging is reset here.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * getPreferences uses this activity's own preferences file, separate from the shared mode file
     * in getPrefs.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION means no item is fully visible, for example an empty list. It is stored
            // as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    // Player state and current track are written next to the list index;
                    // restoreListPosition reads back only listIndex.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first visible row, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Returning to a stopped screen rechecks the manager's status: EXPANDED starts a new expansion
     * from resources, and SAVED loads the saved file with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio101601_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback service with the START action and PLAYER_TYPE 0, binds the cache service,
     * and registers the three local receivers. The receiver fields are null after each onStop, so
     * they are registered again on each start; updatePlayerUi then shows a stopped state until the
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.example.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.app.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.example.app.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.app.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.example.app.Audio101601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.example.app.Audio101601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.example.app.Audio101601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.example.app.Audio101601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.example.app.Audio101601.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving or expanding
        // it.
        if (this.playlistExpandable && !Audio101601_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still pending, or one whose service went away, is released too.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // onStart binds the cache service each time, so each stop releases it.
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title and seek bar are dropped so the next lookup finds them again; with
        // titleView null, updatePlayerUi rewrites the title from the service.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshButton();
    }

    /**
     * Cancels a running metadata fetch, drops the service reference and stops the blinker so no
     * tick runs after destruction.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        this.timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The playlist is set through setCurrentPlaylist before the SAVE intent starts; the intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.app.Audio101601.PlaylistManager.action.SAVE", null, this, Audio101601_PlaylistManager.class);
        intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", "Audio101601_playlist.json");
        Audio101601_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The age limit travels as MAX_AGE_MILLISECS; onCreate passes 0 while a dialog is being
     * restored and otherwise one day (86,400,000 ms). The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.app.Audio101601.PlaylistManager.action.LOAD", null, this, Audio101601_PlaylistManager.class);
        intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", "Audio101601_playlist.json");
        intent.putExtra("com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The running flag keeps repeated calls from posting the tick twice; the first toggle comes
     * after delayMillis.
     */
    private void startBlinking() {
        if (this.timeBlinker != null) {
            if (!this.timeBlinker.running) {
                this.timeBlinker.handler.postDelayed(this.timeBlinker.tick, this.timeBlinker.delayMillis);
                this.timeBlinker.running = true;
            }
        }
    }

    /**
     * The label is forced visible after stopping, because the blinker may stop on an invisible
     * phase.
     */
    private void stopBlinking() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and the label back to zero; used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only while needRefresh is set, and a deferred progress request is applied once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator.
     */
    private void showRefreshButton() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        // The menu is not created yet; show the progress once it is
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the progress and clears any deferred request, so a menu created later does not
     * start it.
     */
    private void hideRefreshButton() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Builds a playlist with path, type, modes and class but no tracks, sets it as the manager's
     * current playlist, and sends EXPAND with the resource ids of the four track arrays, the file
     * name and SAVE_AFTER_EXPANDING. The application context keeps the intent independent of this
     * activity. The progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.app.Audio101601.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio101601_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio101601/playlist_0";
        playlistExpander.type = Playlist.Type.AUTOMATIC;
        playlistExpander.shuffleMode = getEffectiveShuffle();
        playlistExpander.repeatMode = getEffectiveRepeat();
        playlistExpander.activityClassName = getClass().getName();
        Audio101601_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.example.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio101601_track_files);
        intent.putExtra("com.example.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio101601_track_titles);
        intent.putExtra("com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio101601_track_descriptions);
        intent.putExtra("com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio101601_track_types);
        intent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", "Audio101601_playlist.json");
        intent.putExtra("com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Checks the submenu items that match the effective modes; any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getEffectiveShuffle() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getEffectiveRepeat()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info from an inflated view kept in trackInfoView, which onPrepareDialog
     * and onSaveInstanceState read. Dialog 3 is the indeterminate progress shown while info loads;
     * cancelling it cancels the fetch and removes the dialog, so the next showDialog(3) builds a
     * new one and onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio101601.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio101601.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio101601.this.infoTask != null) {
                            Audio101601.this.infoTask.cancel(true);
                            Audio101601.this.infoTask = null;
                            Audio101601.this.trackInfoItem = null;
                            Audio101601.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, Shoutcast, description) shows its heading, line and
        // text only when the value is non-empty, so missing fields leave no empty rows; the title
        // falls back to R.string.track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved offset is applied after layout through post, since
                            // scrollTo before layout has no content to scroll; this happens only
                            // when a description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio101601.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch for trackInfoItem, so the fetch reruns whenever
            // the dialog is prepared.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams fetch Shoutcast statistics only for a uri that isNewStatsUri
                // accepts; otherwise the info is shown at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewStatsUri(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                Audio101601.this.showTrackInfo(audioItem, metadata);
                            }
                        });
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
                        Audio101601.this.infoTask = null;
                        Audio101601.this.trackInfoItem = null;
                        if (Audio101601.this.handler != null) {
                            Audio101601.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio101601.this.removeDialog(3);
                                    Audio101601.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Audio101601.this.trackInfoArtist = artist;
                                    Audio101601.this.trackInfoAlbum = album;
                                    Audio101601.this.trackInfoYear = year;
                                    Audio101601.this.trackInfoShoutcast = "";
                                    Audio101601.this.trackInfoDescription = audioItem.description;
                                    Audio101601.this.trackInfoScrollY = 0;
                                    Audio101601.this.showingTrackInfo = true;
                                    Audio101601.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    this.infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3", while a
                        // null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio101601.this.removeDialog(3);
                                    Audio101601.this.showTrackInfo(audioItem, ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items read their metadata from the uri.
                UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                this.infoTask = urlTask;
                urlTask.execute(audioItem.uri);
                return;
            }
            // With no item to fetch, the progress dialog is just removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio101601.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * handled starts true, and any branch that sets it false passes the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the playing track only when the service plays this playlist and its
                // current index is valid; otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // setupPlaylistView restores it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when it is prepared and the
                // text is not R.string.no_track, plus the current item's uri if it has a web link.
                // Otherwise it comes from this playlist's current item, and when still empty from
                // the activity title.
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Context items carry the track position as item id and the action as group id, as set in
     * onTrackMenuCreate. Groups: 6 info, 1 to 3 sounds, 4 share, 11 download and play, 12
     * download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 restart, 19 delete
     * download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    this.trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // On API 23 and later without write-settings access, the settings screen comes
                    // first and the storage permission step follows in onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String text = formatNowPlaying(track);
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two separate request codes keep the play and playlist-load
                        // PendingIntents distinct; PendingIntent reuses an existing one when the
                        // request code and intent match.
                        int requestCode = RequestCodes.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.example.app.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.app.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.example.app.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.example.app.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.example.app.extra.PLAYLIST_MANAGER_PREFIX", Audio101601_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.app.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio101601_PlaylistManager.createLoadIntent(this, "Audio101601_playlist.json");
                        // The play intent carries a PendingIntent for loading the saved playlist
                        // file, created with createLoadIntent and the same file name this screen
                        // saves to.
                        playIntent.putExtra("com.example.app.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // Download first, then start playback when the download completes
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(track.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.app.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.app.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadItem(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // A cancel is sent only for QUEUED or DOWNLOADING items; it goes to FileDownloader
                // with the uri, the current time and the cache file in use.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        String uri = track.uri;
                        if (this.audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status state = this.audioCacheService.cacheMap.getStatus(uri);
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.example.app.FileDownloader.action.CANCEL", null, this.audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.app.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", this.audioCacheService.currentFilename);
                                this.audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the current track of the playlist the service plays;
                // other rows do nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // On the current track the player seeks to 0 and the saved resume position is
                    // cleared; on other tracks only the resume position is cleared, which needs
                    // the cache service. The list redraws when anything changed.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setResumePosition(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setResumePosition(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        // With the cache service bound the item is deleted directly; otherwise a
                        // DELETE intent starts the service with the uri.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.example.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.app.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as item id and its
     * action as group id, matching the switch in onContextItemSelected.
     */
    @Override
    public final void onTrackMenuCreate(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhoneAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // current is true only when the service plays this playlist and the row is its current
            // track; isPlayingThisPlaylist also guarantees audioService is non-null for the checks
            // below.
            boolean current = isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position);
            CacheItem cacheItem = this.audioCacheService != null && item != null ? this.audioCacheService.getItem(item.uri) : null;
            if (item != null && item.isDownloadable()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Cancel is offered only while the cache reports the item queued or downloading.
            if (cacheItem != null && (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING)) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            if (current && this.audioService.isPaused()) {
                contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
            }
            if (current && this.audioService.isPlaying()) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !this.audioService.isStopped()) {
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart appears for the prepared current track or for any item with a saved resume
            // position above 0.
            if ((current && this.audioService.isPrepared()) || (cacheItem != null && cacheItem.resumePosition > 0)) {
                contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (cacheItem != null && cacheItem.persistent) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and asks it to play the
     * current index, or 0 without a playlist. Previous and next go through the service when it
     * plays this playlist; otherwise they only move this playlist's cursor and redraw the list
     * without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.example.app.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.example.app.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                case R.id.indicator_shuffle:
                    if (getEffectiveShuffle() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // the new mode.
                case R.id.indicator_repeat:
                    switch (getEffectiveRepeat()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index even when playback cannot start. Play is sent only when the adapter
     * has an item at that index and the service exists. The title view is dropped so
     * updatePlayerUi rewrites the title; if the service is not bound yet, it is bound with the
     * same intent and the UI refresh comes from onServiceConnected instead.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.app.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Moves a newly loaded playlist into the service while keeping the playing track. If the
     * service's playlist equals this one field by field, the new playlist is handed over directly.
     * Otherwise it is handed over only if the service's playlist matches it, after the playing
     * track's index in the new list has been found; the player state is copied across as well.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // instanceof is false for a null current playlist, which counts as different.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.activityClass, current.activityClass) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.type, current.type)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.version, current.version)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is the same track as what is
                    // playing. Otherwise the playing item is searched in the new list, first with
                    // equals and then by uri ignoring case; for example "a.mp3" at index 3 of the
                    // old list found at index 5 of a reordered list gives 5. If neither search
                    // finds it, the index stays -1 and the current index is not changed.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // Locate the service's current track in the new playlist, first by item, then by URI
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (currentItem.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // This handoff also runs when the service has no playlist yet.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.app.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
     * apply the effective shuffle and repeat modes, sync the service, redraw the list and
     * indicators, and attach the playlist to the service when it was attached to this screen.
     * NOT_LOADED falls back to expanding from resources, and an ERROR carrying ERROR_EXPANDING
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.example.app.Audio101601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean attachToService = true;
            if (loaded) {
                // Checked against the old playlist before it is replaced: attaching is skipped
                // when there is no service or the service holds a different non-null playlist. A
                // true result therefore implies audioService is non-null below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode effectiveRepeat = getEffectiveRepeat();
                Playlist.ShuffleMode effectiveShuffle = getEffectiveShuffle();
                Playlist currentPlaylist = Audio101601_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = effectiveRepeat;
                    playlist.shuffleMode = effectiveShuffle;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved again so the modes just applied are written with
                    // it.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.example.app.Audio101601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.example.app.Audio101601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode effectiveRepeat = getEffectiveRepeat();
                Playlist.ShuffleMode effectiveShuffle = getEffectiveShuffle();
                Playlist currentPlaylist = Audio101601_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = effectiveRepeat;
                    playlist.shuffleMode = effectiveShuffle;
                    // No save here, because the expand request already asked for
                    // SAVE_AFTER_EXPANDING.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshButton();
                return;
            }
            if (!"com.example.app.Audio101601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.app.Audio101601.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.app.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Clears the fetch references and posts the dialog switch to the handler, replacing the
     * progress dialog with the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;
                    Audio101601.this.removeDialog(3);
                    // ShoutcastMetadata.empty() is compared by identity, so only that shared
                    // instance takes the plain branch. With metadata, a non-empty song title is
                    // appended after a blank line, and the Shoutcast text lists online or offline
                    // (serverStatus non-zero means online), current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String property = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio101601.this.trackInfoTitle = audioItem.title + property + property + metadata.getSongTitle();
                        } else {
                            Audio101601.this.trackInfoTitle = audioItem.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        builder.append(Audio101601.this.getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(property);
                        builder.append(Audio101601.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        builder.append(property);
                        builder.append(Audio101601.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        builder.append(property);
                        builder.append(Audio101601.this.getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        builder.append(property);
                        builder.append(Audio101601.this.getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcastText = builder.toString();
                    } else {
                        Audio101601.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Audio101601.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so their sections hide; the description
                    // still comes from the item.
                    Audio101601.this.trackInfoArtist = "";
                    Audio101601.this.trackInfoAlbum = "";
                    Audio101601.this.trackInfoYear = "";
                    Audio101601.this.trackInfoDescription = audioItem.description;
                    Audio101601.this.trackInfoScrollY = 0;
                    Audio101601.this.showingTrackInfo = true;
                    Audio101601.this.showDialog(2);
                    Audio101601.this.isNewStatsUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * Looks up the seek bar on every call. When the service does not play this playlist, the bar
     * is disabled, times read "0:00", the title shows R.string.no_track, blinking stops and the
     * list redraws. Otherwise the bar is enabled and, once prepared, sized to the duration with
     * position and total set, where -1 shows as "0:00".
     */
    private void updatePlayerUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the view is uncached, nothing was shown or it
                // reads no_track, so text set by broadcasts is kept.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // The progress loop starts only while playing; progressUpdater keeps itself
                    // going from there.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is set on every refresh. User drags seek the service only when it plays
            // this playlist, but the time label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Audio101601.this.audioService != null) {
                        if (Audio101601.this.isPlayingThisPlaylist()) {
                            Audio101601.this.audioService.seekTo(progress);
                        }
                        Audio101601.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist. STATE_CHANGED
     * updates the title, buttons, bar and blinking for the new state and redraws the list;
     * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.example.app.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.app.extra.STATE");
                intent.getIntExtra("com.example.app.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.example.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.example.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.app.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track, so a stopped player does not show a stale
                // title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.example.app.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.app.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background reconciliation of cache marks for every track of the playlist. Persistent items
     * whose file is not readable lose the persistent flag; non-persistent DOWNLOADED items become
     * persistent when the file exists and are reset to NONE otherwise. With the service bound it
     * also starts QUEUED downloads when online, marks other PLAYING or STREAMING items STOPPED,
     * and marks the playing track PLAYING, STREAMING or PAUSED. The result says whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio101601 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as readable, because the task only checks whether
                // files exist.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean online = ConnectivityUtil.isAvailable();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThis) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, AudioItem.empty() stands in for
                        // the current item so the comparison below has an item to test.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent;
                            // Both uris are normalized and compared ignoring case; a missing uri
                            // on either side means not current.
                            if (currentItem != null && track.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.persistent) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.localPath))) {
                                        activity.audioCacheService.setItemPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status cacheState = cacheItem.status;
                                if (online && cacheState == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.Status.STREAMING;
                                    } else {
                                        newState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its cache status.
                                        continue;
                                    }
                                    newState = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; the playback marks are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.persistent) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.localPath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPersistent(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.localPath)) {
                                        activity.audioCacheService.setItemPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a missing playlist or cache service
            // gives false.
            Boolean changed = (Boolean) result;
            // A cancelled task, for example after onStop, does not touch the list; otherwise the
            // list redraws only when a mark changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
