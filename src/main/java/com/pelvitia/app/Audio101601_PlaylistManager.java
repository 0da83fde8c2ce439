package com.pelvitia.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlist files. Handles intents for loading, expanding and saving
 * playlists.
 * 
 * <p>
 * This class is implemented as an {@link IntentService} to take advantage of the
 * asynchronous nature of services. However, some class members are accessed
 * from several methods of this service without synchronization, which offers
 * the potential to cause race conditions.
 */
public class Audio101601_PlaylistManager extends IntentService {
    
    /** The currently-loaded playlist. */
    private static Playlist currentPlaylist;
    
    // We'll reuse this playlist file object for saving, as well.
    /**
     * The metadata and view for a background process that creates a Playlist
     * object from a playlist file.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander for the current in-progress Playlist object.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    // The following is not used for synchronization.
    /** The status of the playlist (e.g. loading, loaded, expanding, etc.). */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The local broadcast manager used to communicate the result of an
     * operation back to the app.
     */
    private LocalBroadcastManager broadcastManager;
    /** Whether or not we cancelled execution of a playlist load. */
    private volatile boolean cancelled;

    /**
     * Creates an instance of the {@link IntentService} class with a default tag.
     */
    public Audio101601_PlaylistManager() {
        super("Audio101601_PlaylistManager");
    }

    /**
     * Used by clients to create an intent that will enqueue the intent service to
     * call playlistManager's onHandleIntent(). In the intent, selects the
     * load action and sets the file name.
     * 
     * @param context
     *            The app context to use to create the intent.
     * @param filename
     *            The playlist filename.
     * @return The intent to be used to start our service in another component.
     */
    static Intent createLoadIntent(Context context, String filename) {
        
        Intent i = new Intent("com.example.app.Audio101601.PlaylistManager.action.LOAD", null, context,
                Audio101601_PlaylistManager.class);
        i.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, so loads started through this intent never
        // report STALE. The one-day default in onHandleIntent applies only when this extra is
        // missing.
        i.putExtra("com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
        
    }
    
    /**
     * Retrieve the persisted status of the
     * {@link Audio101601_PlaylistManager}.
     * 
     * @param contextWrapper
     *            The context used to read the shared preferences.
     * @return The current status of the {@link Audio101601_PlaylistManager}.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        
        // If the preferences hold no status yet, the result is UNKNOWN. A stored name that is not
        // a constant of PlaylistStatus makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // The file name and key must match the ones used by persistStatus. Otherwise the static
        // status checks read a different store than the one the service writes to.
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.example.app.Audio101601.PlaylistManager",
                    Context.MODE_PRIVATE);
        
        if (sp != null && sp.contains("STATUS")) {
            
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
            
        }
        return status;
        
    }

    /**
     * Create a new Playlist object and load it by reading a playlist resource
     * file.
     * 
     * @param filename
     *            The playlist file name.
     * @param maxAge
     *            The maximum age of the playlist metadata in milliseconds.
     * @return The newly-created Playlist object loaded from the playlist file.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        // The new file object goes into the field before loading starts. onStartCommand and
        // onDestroy read that field from other threads, and a cancel must be able to reach the
        // current load.
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        // The loader is kept in a field so that a cancel request can reach it.
        if (playlistFile != null) {
            
            try {
                
                // The time is taken before the file is read, so the time spent reading does not
                // count toward the playlist's age.
                long timeNow = System.currentTimeMillis();
                
                playlistFile.load(this, filename);
                
                // If the load is cancelled, the method returns null and sets no status; the caller
                // then reports CANCELLED_LOADING. A failed load is reported as ERROR_LOADING.
                if (!playlistFile.isCancelled() &&
                        playlistFile.state != Playlist.PlaylistFile.LoadState.FAILED) {
                    
                    // Example: if the file was saved 90,000,000 ms ago and maxAge is 86,400,000
                    // (one day), the playlist is stale. It is then not built, and the method
                    // returns null.
                    long age = timeNow - playlistFile.savedTimeMillis;
                    
                    // Max age of 0 means "don't check max age."
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                        
                    }
                    else {
                        
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller checks for
                        // cancellation. So a load that is cancelled at this point still reaches
                        // AudioService, even though the app then receives a cancel error.
                        AudioService.onPlaylistLoaded(playlist);
                        
                    }
                    
                }
                else if (playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) {
                    
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                }
                
            } catch (FileNotFoundException e) {
                
                setStatus(PlaylistStatus.NOT_FOUND);
                
            } catch (IOException e) {
                
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                
            }
            
        }
        
        return playlist;
        
    }

    /**
     * Save a playlist to a file using the playlist parser.
     * 
     * @param playlist
     *            The Playlist object to write.
     * @param filename
     *            The file name of the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        // An empty or missing file name, or no playlist, is reported as ERROR_SAVING, and nothing
        // is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            
        }
        else {
            
            // During an expand-and-save, this replaces EXPANDED with SAVING. So after the save,
            // the persisted status is SAVED or ERROR_SAVING, not EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // The field that was used for loading is reused here. From now on, a cancel only
            // changes this save object's state, and onDestroy leaves it alone while the status is
            // SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) return;
            
            try {
                
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast the result to any receivers.
                broadcastSaved(filename);
                
            } catch (IOException e) {
                
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                
            }
            
        }
        
    }

    /**
     * Store the current status and persist it in shared preferences.
     * 
     * @param status
     *            The status.
     */
    private void setStatus(PlaylistStatus status) {
        
        this.status = status;
        // The status is persisted on every change so that other components can ask for it through
        // the static is... methods without binding to the service.
        persistStatus("STATUS", this.status);
        
    }
    
    /**
     * Broadcast that the file was saved.
     * 
     * @param filename
     *            The playlist file name.
     */
    private void broadcastSaved(String filename) {
        
        Intent saveIntent = new Intent();
        saveIntent.setAction("com.example.app.Audio101601.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
        // Inform any activities so that they can continue.
        broadcastManager.sendBroadcast(saveIntent);
        
    }

    /**
     * Saves the current status of this playlist in shared preferences.
     * 
     * @param preferenceKey
     *            The preference key for the status value
     * @param status
     *            The current playlist status to be saved.
     */
    private void persistStatus(String preferenceKey, PlaylistStatus status) {
        
        SharedPreferences sp = getSharedPreferences("com.example.app.Audio101601.PlaylistManager",
                Context.MODE_PRIVATE);
        
        if (sp != null) {
            
            SharedPreferences.Editor editor = sp.edit();
            
            if (editor != null) {
                
                editor.putString(preferenceKey, status.name());
                // commit writes synchronously on the worker thread. So the status is on disk
                // before the broadcast that follows it in the callers.
                editor.commit();
                
            }
            
        }
        
    }
    
    /**
     * Broadcast that an operation resulted in an error.
     * 
     * @param fileName
     *            The playlist file name.
     * @param playlistId
     *            The playlist id.
     */
    private void broadcastError(String fileName, String playlistId) {
        
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.app.Audio101601.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the field's value at the time of the call. Callers set it with
        // setStatus first, so receivers see the reason for the error.
        errorIntent.putExtra("com.example.app.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            errorIntent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            errorIntent.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
        
    }
    
    /**
     * Retrieve the current playlist.
     * 
     * @return Retrieve the current Playlist object
     */
    static Playlist getCurrentPlaylist() {
        
        return currentPlaylist;
        
    }

    /**
     * Set the current playlist.
     * 
     * @param playlist
     *            The new current Playlist object
     */
    static void setCurrentPlaylist(Playlist playlist) {
        
        currentPlaylist = playlist;
        
    }
    
    /**
     * @return whether the persisted status is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING ?
                true : false;
        
    }
    
    /**
     * @return whether the persisted status is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING ? true : false;
        
    }

    /**
     * @return whether the persisted status is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING ? true : false;
        
    }

    /**
     * Called when the service is created; sets up the local broadcast manager.
     */
    @Override
    public void onCreate() {
        
        super.onCreate();
        // Get a local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }
    
    /**
     * Cancel any load or expansion that is still in progress.
     */
    @Override
    public void onDestroy() {
        
        // A save is left to run to the end so the file is not left half written. Only loads and
        // expansions get cancelled.
        if (status != PlaylistStatus.SAVING) {
            
            if (playlistFile != null) {
                
                if (playlistFile.state == Playlist.PlaylistFile.LoadState.PENDING ||
                        playlistFile.state == Playlist.PlaylistFile.LoadState.RUNNING) {
                    
                    // This only changes the state field. The load stops only if playlistFile.load
                    // checks that state while it runs.
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                    
                }
                
            }
            
        }
        
        if (playlistExpander != null) {
            
            if (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                    playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                
                playlistExpander.cancel();
                
            }
            
        }
        
        super.onDestroy();
        
    }
    
    /*
     * Get the action of the intent passed to us, dispatch the specific
     * function to handle the intent and broadcast the corresponding result.
     * This will enable us to inform the app on progress of expanding,
     * loading, etc.
     * 
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if ("com.example.app.Audio101601.PlaylistManager.action.LOAD".equals(action)) {
                
                // LOADING is persisted before the extras are read. So isLoadingOrExpanding is true
                // for the whole load, including a load that is rejected because it has no file
                // name.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME");
                final long maxAgeMilliseconds = intent
                        .getLongExtra("com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                
                if (filename != null && !"".equals(filename)) {
                    
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after the load has returned. A cancel that arrives
                    // after the playlist was built still wins, and the playlist is dropped.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    }
                    else {
                        
                        if (playlist != null) {
                            
                            // Set up an intent for the app so it knows what
                            // has been loaded. No need to save the file.
                            if (playlist != null) {
                                
                                Intent loadIntent = new Intent();
                                loadIntent.setAction("com.example.app.Audio101601.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only on a successful,
                                // non-cancelled load.
                                currentPlaylist = playlist;
                                loadIntent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
                                loadIntent.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                // Inform any activities so that they can continue.
                                broadcastManager.sendBroadcast(loadIntent);
                                
                            }
                            
                        }
                        else {
                            
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.app.Audio101601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.app.PlaylistManager.extra.STATUS", status.name());
                            errorIntent.putExtra("com.example.app.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(errorIntent);
                            
                        }
                        
                    }
                    
                }
                else {
                    
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                }
                
            }
            else if ("com.example.app.Audio101601.PlaylistManager.action.EXPAND".equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion works on whatever playlist is current when this intent is handled.
                // With no current playlist, it fails with ERROR_EXPANDING and sends no id.
                Playlist preset = currentPlaylist;
                String playlistId = null;
                if (preset != null) {
                    
                    playlistId = preset.id;
                    
                    // Every resource id defaults to 0. If an extra is missing, getStringArray(0)
                    // throws Resources.NotFoundException, and this method does not catch it.
                    int filesResourceId = intent.getIntExtra("com.example.app.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResourceId = intent.getIntExtra(
                            "com.example.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra(
                            "com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra(
                            "com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.example.app.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both the flag and a non-empty file name. A null
                    // file name still lets the save be tried, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean mustSavePlaylistPreset = "".equals(fileName) ? false :
                        intent.getBooleanExtra("com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    // A local copy of the flag is taken, so a cancel that arrives after this point
                    // is seen only through playlistExpander.isCancelled().
                    boolean cancelled = this.cancelled;
                    Playlist expandedList = null;
                    
                    if (cancelled) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preset.id);
                        
                    }
                    else if (preset != null) {
                        
                        Resources resources = getResources();
                        
                        if (resources != null) {
                            
                            playlistExpander = new Playlist.PlaylistExpander(preset.id,
                                    preset.name);
                            
                            if (playlistExpander != null) {
                                
                                String[] filesStringArray = resources
                                        .getStringArray(filesResourceId);
                                String[] titlesStringArray = resources
                                        .getStringArray(titlesResourceId);
                                String[] descStringArray = resources
                                        .getStringArray(descriptionsResourceId);
                                String[] trackTypesStringArray = resources
                                        .getStringArray(trackTypesResourceId);
                                playlistExpander.description = preset.description;
                                playlistExpander.category = preset.category;
                                playlistExpander.author = preset.author;
                                playlistExpander.artwork =
                                        preset.artwork;
                                expandedList = playlistExpander
                                        .expand(filesStringArray,
                                        titlesStringArray,
                                        descStringArray,
                                        trackTypesStringArray)
                                        .build();
                                
                            }
                            
                        }
                        
                    }
                    
                    // Check whether the playlist expander was cancelled
                    // mid-way through. A cancel before it started is reported above.
                    if (cancelled) {
                        
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        
                    }
                    else {
                        
                        if (expandedList != null) {
                            
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded list, the one currentPlaylist is
                            // set to just below.
                            AudioService.onPlaylistExpanded(expandedList);
                            if (expandedList != null) {
                                
                                Intent expIntent = new Intent();
                                expIntent.setAction("com.example.app.Audio101601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedList;
                                expIntent.putExtra("com.example.app.PlaylistManager.extra.PLAYLIST_ID", expandedList.id);
                                // Inform any activities so that they can
                                // continue.
                                broadcastManager.sendBroadcast(expIntent);
                                
                            }
                            // The save runs only after the EXPANDED broadcast has gone out, so
                            // receivers learn about the expansion before the file is written.
                            if (mustSavePlaylistPreset) {
                                
                                savePlaylist(expandedList, fileName);
                                
                            }
                            
                        }
                        else {
                            
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            
                        }
                        
                    }
                    
                }
                else {
                    
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    
                }
                
            }
            else if ("com.example.app.Audio101601.PlaylistManager.action.SAVE".equals(action)) {
                
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(
                        "com.example.app.PlaylistManager.extra.FILENAME");
                
                // A save intent writes the playlist that is current when the intent is handled,
                // not when the intent was sent.
                savePlaylist(currentPlaylist, fileName);
                
            }
            else if ("com.example.app.Audio101601.PlaylistManager.action.CANCEL".equals(action)) {
                
            }
            
        }
        
    }
    
    /**
     * Handle a command being sent to start processing. A cancel request is
     * acted on immediately and stops the service.
     * 
     * @param intent
     *            The current intent.
     * @param flags
     *            Passed on to the superclass.
     * @param startId
     *            Passed on to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            
            // Cancel is handled here instead of in onHandleIntent, because IntentService handles
            // intents one at a time on a worker thread. A cancel queued behind a running load or
            // expansion would only be reached after that work had already finished.
            final String action = intent.getAction();
            if ("com.example.app.Audio101601.PlaylistManager.action.CANCEL".equals(action)) {
                
                // Set before the loader and expander are touched. An expansion that reads this
                // flag after this point stops before it builds anything, even if its expander has
                // not been created yet.
                cancelled = true;
                if (playlistFile != null) {
                    
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                    
                }
                
                if (playlistExpander != null) {
                    
                    playlistExpander.cancel();
                    
                }
                
                // Stopping the service leads to onDestroy, which marks a pending or running load
                // as cancelled once more. That pass is skipped while a save is running.
                stopSelf();
                
            }
            
        }
        
        // Every intent, including a cancel, still goes to the superclass and is queued for
        // onHandleIntent. The cancel branch there does nothing, so the queued cancel only costs
        // one empty pass.
        return super.onStartCommand(intent, flags, startId);
        
    }

    public static String getPrefix() {
        
        // This is the common start of the action and broadcast names built with the Audio101601
        // part. The extra keys do not share this prefix.
        return "com.example.app.Audio101601.PlaylistManager.";
        
    }
    
}
