package com.mivorio.dev726603.app866499;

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

public class Audio503838_PlaylistManager extends IntentService {
    /**
     * The current playlist (either loaded or expanded)
     */
    private static Playlist currentPlaylist = null;

    /**
     * An object used to load the playlist asynchronously in a background thread
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * An object used to expand the playlist asynchronously in a background thread
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Status of loading or expanding (e.g. so it can be cancelled)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Cancelled state.
     */
    private volatile boolean cancelled;

    /**
     * Broadcaster for notifying caller of changes in status.
     */
    private LocalBroadcastManager broadcaster;

    // ====================================================================================
    // Public constants for this IntentService
    // ====================================================================================

    // Actions that the IntentService can be requested to perform.
    public static final String ACTION_LOAD = "com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.action.CANCEL";

    // Extra keys for information to be supplied to the IntentService with the action.
    public static final String EXTRA_FILENAME                   = "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS          = "com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Actions and extra keys for broadcasts from the IntentService.
    public static final String BROADCAST_PLAYLIST_LOADED        = "com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String EXTRA_PLAYLIST_ID                = "com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = "com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_STATUS                     = "com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS";


    // Actions and extra keys for broadcasts from the IntentService.
    public static final String BROADCAST_PLAYLIST_SAVED         = "com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED      = "com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR                  = "com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.ERROR";

    // Extra keys for information to be supplied to the IntentService with the action to expand the current playlist.
    public static final String EXTRA_FILES_RES_ID               = "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Create the PlaylistManager with the name of its worker thread.
     */
    public Audio503838_PlaylistManager() {
        super("Audio503838_PlaylistManager");
    }

    /**
     * Create the IntentService for loading and expanding playlists.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get the broadcaster that allows other things to "listen in" to interesting events in the IntentService.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel loading or expanding in case they're running.
     */
    @Override
    public void onDestroy()
    {
        // Don't cancel it if we are in the middle of saving!
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }


    /**
     * Ask thread to cancel (e.g. if cancel button is pressed).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because IntentService queues intents for
            // onHandleIntent one at a time, so a queued cancel would only run after the current
            // load or expansion finished. The loader and expander fields are volatile so this
            // thread sees the ones the worker thread assigns.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any asynchronous load or expansion that is in progress.
                cancelled = true;
                // These only set flags; the running work on the worker thread stops only where the
                // loader or expander checks its cancelled state.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the IntentService discards intents still queued behind the current one.
                // The cancelled flag is never reset, so it stays set for the rest of this
                // instance's life.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle actions to load, expand or save a playlist in the background.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // The file name contains the playlist to be loaded.
                // The default max age is 1 day.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing the limit is one day (86,400,000 ms). createLoadIntent
                // always passes 0, which turns the freshness check off.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename))
                {
                    // Do the actual work of load the playlist from a resource or file.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Check that loading or expanding was not cancelled.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Broadcast that the playlist was loaded.
                        if (null != playlist)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio503838_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers that call
                            // getCurrentPlaylist() get the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Audio503838_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio503838_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Status is STALE, NOT_FOUND or ERROR_LOADING, and that value goes out in
                        // EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio503838_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio503838_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio503838_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Reached for a null or empty filename. broadcastError leaves out the filename
                    // extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The current playlist is the one to be expanded.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    // The file name is where the playlist is saved if SAVE_AFTER_EXPANDING is set.
                    final String playlistId = currentPlaylist.id;
                    // The four resource ids default to 0. Resources.getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one does not. savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Do the actual work of expanding the playlist.
                    // If successful this gives the expanded playlist.
                    final Playlist expandedPlaylist;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        // Get the resources.
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // Create a PlaylistBuilder to actually expand the current playlist.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null)
                            {
                                // Retrieve all the expansion-related information
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);

                                // Set all the expansion-related fields
                                expander.link = currentPlaylist.link;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.description = currentPlaylist.description;

                                // Expand the playlist.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                            else
                                expandedPlaylist = null;
                        }
                        else
                            expandedPlaylist = null;
                    }
                    else
                        expandedPlaylist = null;

                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the playlist to the AudioService.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio503838_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Same ordering as after a load: the current playlist is replaced
                            // before the broadcast goes out.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(Audio503838_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // The expanded playlist is broadcast before the save is attempted, so
                            // a save failure comes as a separate ERROR broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // The current playlist is the one to be saved.
                final Playlist currentPlaylist = getCurrentPlaylist();

                // The file name to save the playlist to.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Do the actual work of save the playlist to a file.
                savePlaylist(currentPlaylist, filename);
            }
            else
            {
                if (ACTION_CANCEL.equals(action)) {
                    // Do nothing for this case... as the action is handled in onStartCommand.
                }
            }
        }
    }

	/**
	 * Load a playlist in the background.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
	    Playlist playlist = null;

	    // Create a new PlaylistLoader and call it synchronously.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
            try
            {
            	// The time is read before loading, so the time spent loading does not count toward
            	// the playlist's age.
            	long currentTimeMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                	// The loading was not cancelled and had no error, so now check freshness.
                    long ageMilliSecs = currentTimeMilliSecs - loader.lastModified;
                    // A timestamp in the future (negative age) also counts as stale. Example: the
                    // limit is 86,400,000 and the timestamp was 25 hours ago, so the age is
                    // 90,000,000 and the playlist is STALE. With maxAgeMilliSecs of 0 or less, any
                    // timestamp is accepted.
                    if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs)))
                    {
                    	// Too stale or dated.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Create the playlist from what was loaded.
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Pass the playlist to the AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                // Output the exception.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}

		return playlist;
	}

	/**
	 * Save a playlist in the background.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING.
        if ((null != playlist) && (null != filename) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Create a new PlaylistLoader and call it synchronously.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);

                // Tell that the playlist has been saved successfully.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio503838_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio503838_PlaylistManager.EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);

                // Returning here is what keeps a successful save from also reaching the error
                // broadcast below.
                return;
            }
            catch (IOException e)
            {
                // Output the exception.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * Set the status of loading, saving or expanding
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
        // Callers call this before broadcastError, because broadcastError sends this field as
        // EXTRA_STATUS.
        status = newStatus;

        // Store the state of loading or expanding
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so getStatus() from any component sees the new
                // value before the next step runs. The stored value remains after this service
                // stops.
                editor.commit();
            }
        }
	}

	/**
	 * Get the status of loading or expanding
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Retrieve the state of loading or expanding
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name is not a current
        // PlaylistStatus constant.
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

	    return status;
	}

	/**
	 * Check if state is expanding or not
	 */
	static boolean isExpanding(ContextWrapper context)
	{
	    // This reads the persisted status, not a live instance, so it reflects the last status
	    // written.
	    return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if state is loading or expanding or not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = getStatus(context);
	    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Check if state is saving or expanding or not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = getStatus(context);
	    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

    /**
     * Creation method for Intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit component targets this service directly. The null data URI leaves only the
        // action to match on.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio503838_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so the saved file is used
        // at any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Send the broadcast message that an error occurred with loading, saving or expanding a playlist.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio503838_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is always present. The filename and playlist id extras are only added when
        // they are non-null.
        broadcastIntent.putExtra(Audio503838_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != filename)
            broadcastIntent.putExtra(Audio503838_PlaylistManager.EXTRA_FILENAME, filename);
        if (null != playlistId)
            broadcastIntent.putExtra(Audio503838_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }  

    /**
     * Get the prefix for all actions for this IntentService.
     */
    public static String getActionPrefix()
    {
        // This matches the start of the four ACTION_ constants and the BROADCAST_ constants. The
        // EXTRA_ keys use a prefix without "Audio503838.", so they do not start with it.
        return "com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.";
    }
}
