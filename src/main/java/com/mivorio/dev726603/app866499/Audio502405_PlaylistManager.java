/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load reads a named file through a
 * PlaylistLoader and keeps it only if it is fresh enough. Expand builds a full playlist from the
 * static current shell playlist plus four string-array resources, and it can save the result.
 * Every status change is also written to shared preferences, so other components can query
 * progress through getStatus and its helpers. Cancel is caught on the main thread in
 * onStartCommand and sets flags that the worker checks before and after its work.
 */
package com.mivorio.dev726603.app866499;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio502405_PlaylistManager extends IntentService
{
    /**
     * Loader for the running load or save, replaced on each one; onDestroy and cancel read it from
     * the main thread while the worker writes it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the running expansion, kept so a cancel or onDestroy can stop it while addTracks
     * runs.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent on the main thread; the worker reads it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy reads it so that it does
     * not cancel a loader that is saving.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static Playlist currentPlaylist; // the LOADED or EXPANDED playlist
    private LocalBroadcastManager broadcastManager;

    public Audio502405_PlaylistManager() {
        super("Audio502405_PlaylistManager");
    }

    /**
     * Lets other components supply the shell playlist that an expand request will expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper sends through it from the worker thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader used for saving is left running, so destroying the service does not cut a save
        // short.
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            // If loading, cancel it
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            // If expanding, cancel it
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still being handled.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if(expander != null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which cancels any loader that is not
                // saving and any expander still running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // Get action extras
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is 24 hours; createLoadIntent always passes 0,
                // which loadPlaylist takes as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty name fails at once with ERROR_LOADING; a null name means the
                // error broadcast carries no filename extra.
                if((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Attempt to load playlist file
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Even a good read is reported as cancelled if a cancel arrived meanwhile,
                    // whether through the flag, the loader or the expander.
                    if(!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            // broadcastPlaylistLoaded also makes this playlist the current one.
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else
                        {
                            // Covers stale, missing and failed reads; the status extra in the
                            // broadcast tells which one.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistShell = null;
                if(currentPlaylist != null)
                    playlistShell = currentPlaylist;

                if(playlistShell != null)
                {
                    // Get action extras
                    final String playlistId = playlistShell.id;
                    // Each resource id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this empty-string test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts skips the build altogether.
                    if(cancelled)
                    {
                        // Expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistShell.id);
                        return;
                    }
                    else if(playlistShell != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // Stored in the field so that a cancel or onDestroy can reach the
                            // builder during the build.
                            expander = new Playlist.PlaylistBuilder(playlistShell.id, playlistShell.title);

                            if(expander != null)
                            {
                                // Load resource string arrays from resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Merge files + titles + descriptions + trackTypes to create tracks
                                expander.description = playlistShell.description;
                                expander.imageUrl = playlistShell.imageUrl;
                                expander.author = playlistShell.author;
                                expander.link = playlistShell.link;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build wins even when build() returned a playlist.
                    if((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and receives the expanded
                        // playlist. The broadcast then makes the expanded one
                        // current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The save runs after the expanded broadcast, so listeners hear of the
                        // expansion first; a failed save then overwrites EXPANDED with
                        // ERROR_SAVING.
                        if(saveAfterExpanding)
                        {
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
                    // Nothing to expand, because no playlist was set through setCurrentPlaylist or
                    // an earlier load.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and ends with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Already handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it is read without cancel or error and is fresh enough.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. The status is left
     * unchanged when the loader itself reports a cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if(loader != null)
        {
            try
            {
                // The time is taken before reading, so a slow read does not add to the computed
                // age of the file.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    final long ageMillisecs = now - loader.lastModified;
                    // For example, with a max age of 86,400,000 ms and a file modified 90,000,000
                    // ms ago, the age exceeds the limit and the result is STALE. A negative age,
                    // meaning a modified time in the future, is also stale, and a max age of 0 or
                    // less turns the check off.
                    if((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                    {
                        // The data is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The data is still fresh
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean saved = false;
        // A null playlist, or a null or empty name, goes straight to ERROR_SAVING and the error
        // broadcast.
        if((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader is kept in the field during the save, and the SAVING status set just
            // before keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader == null)
                return;

            try
            {
                loader.save(this, filename);
                // saved turns true only after save returns, so any IOException leaves it false and
                // leads to ERROR_SAVING.
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        if(!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Save the current Audio502405.PlaylistManager status to persistent preferences
        final String MANAGER_STATUS = "STATUS";
        // The preferences name and key must match those in getStatus, or readers will only ever
        // see UNKNOWN.
        final String PREFS_NAME = "com.mivorio.dev726603.app866499.Audio502405.PlaylistManager";
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString(MANAGER_STATUS, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // it returns sees the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String MANAGER_STATUS = "STATUS";
        final String PREFS_NAME = "com.mivorio.dev726603.app866499.Audio502405.PlaylistManager";
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(MANAGER_STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(preferences.getString(MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads the status once; for example, a stored SAVING makes isSavingOrExpanding
     * true and isLoadingOrExpanding false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 tells loadPlaylist to skip the freshness check, so any file that is read
     * without cancel or failure is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(context, Audio502405_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every error carries the current status name so receivers can tell which step failed;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
    {
        if(playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so receivers that
            // call getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Unlike the error and not-loaded broadcasts, this one carries no status extra.
     */
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if(playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Prefix shared by the request and broadcast actions; the extras use EXTRA_PREFIX, a different
     * string.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.";
    }

    /**
     * Request actions, read in onStartCommand and onHandleIntent.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix()  + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()  + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()  + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix()  + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev726603.app866499.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * That is 86,400,000 ms, used only when a load intent has no max age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 24 hours
}
