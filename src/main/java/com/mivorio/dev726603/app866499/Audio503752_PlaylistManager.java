/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist with tracks taken from string-array resources, and
 * SAVE writes the current playlist to a file. Callers build intents such as createLoadIntent and
 * learn the outcome from local broadcasts whose actions start with getActionPrefix. Each step
 * records a PlaylistStatus both in the status field and in private SharedPreferences, which the
 * static query methods read. The static currentPlaylist is the shared result: LOAD and EXPAND
 * replace it on success, and EXPAND and SAVE read it. CANCEL is acted on in onStartCommand by
 * flagging the loader and builder that the worker thread checks.
 */
package com.mivorio.dev726603.app866499;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev726603.app866499.Playlist.PlaylistBuilder;
import com.mivorio.dev726603.app866499.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio503752_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist shared by every service instance and caller; it outlives the service
     * and stays null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields from the worker thread; status mirrors the value setStatus stores in
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so CANCEL and onDestroy can mark a running load
     * as CANCELLED.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set by a CANCEL request; once true it stays true for this service instance, so any later
     * LOAD or EXPAND it handles reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public Audio503752_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio503752_PlaylistManager");
    }

    // static methods to get and set the current playlist

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    // instantiate the local broadcast manager; cancel running work on destroy

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onHandleIntent only runs after onCreate,
        // so the field is set by then.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is reused for saves, so while status is SAVING a save in progress is
        // not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @return The string to prepend to local broadcast action names.
     */
    public static String getActionPrefix() {
        // Intent actions (action.LOAD, action.EXPAND, action.SAVE, action.CANCEL) and result
        // broadcasts (broadcast.PLAYLIST_LOADED and the rest) all append their suffix to this
        // string.
        return "com.mivorio.dev726603.app866499.Audio503752.PlaylistManager.";
    }

    /**
     * Create Intent to load the specified playlist file.
     *
     * @param context  Caller's Context.
     * @param filename Filename of playlist to load.
     * @return A new Intent to load the specified playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent naming this class, so starting it reaches this service.
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio503752_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
        // a max age of zero disables the staleness check
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // the worker thread is still busy with an earlier request.
        if(intent != null) {
            final String action = intent.getAction();
            if((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // super still receives the CANCEL intent below; onHandleIntent has no branch for
                // that action.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so status queries see the
                // request as soon as work starts.
                setStatus(PlaylistStatus.LOADING);
                final String scheduleFilename = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
                // Without the extra the limit falls back to 86,400,000 ms (24 hours);
                // createLoadIntent always passes 0 instead.
                final long maxAge = intent.getLongExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast that carries no playlist id.
                if (scheduleFilename == null || "".equals(scheduleFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(scheduleFilename, null);
                } else {
                    final Playlist playlist = loadPlaylist(scheduleFilename, maxAge);
                    // Cancellation takes priority over a result: a CANCEL that arrives during the
                    // load discards the playlist even if it was read in full.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(scheduleFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers can fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", scheduleFilename);
                            resultIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        resultIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", scheduleFilename);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // The current playlist is read once into theOnlyPlaylist, so a concurrent
                // setCurrentPlaylist does not change which playlist gets expanded.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                boolean save = false;
                String scheduleFilename = null;
                final Playlist theOnlyPlaylist = currentPlaylist;
                if (theOnlyPlaylist != null) {
                    playlistId = theOnlyPlaylist.id;
                    // Each extra names a string-array resource; the four arrays go to addTracks in
                    // the order files, titles, descriptions, track types.
                    final int fileListResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titleListResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionListResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeListResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    scheduleFilename  = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not
                    // empty; a missing filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    save = !"".equals(scheduleFilename) && intent.getBooleanExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL seen before building ends the request here, with the playlist id in
                    // the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, theOnlyPlaylist.id);
                        return;
                    } else if (theOnlyPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the source id and title and copies author,
                            // description, image URL and link, so the expanded playlist keeps the
                            // source's identity.
                            expander = new PlaylistBuilder(theOnlyPlaylist.id, theOnlyPlaylist.title);
                            if (expander != null) {
                                final String[] fileList = res.getStringArray(fileListResId);
                                final String[] titleList = res.getStringArray(titleListResId);
                                final String[] descriptionList = res.getStringArray(descriptionListResId);
                                final String[] trackTypeList = res.getStringArray(trackTypeListResId);
                                expander.author = theOnlyPlaylist.author;
                                expander.description = theOnlyPlaylist.description;
                                expander.imageUrl = theOnlyPlaylist.imageUrl;
                                expander.link = theOnlyPlaylist.link;
                                playlist = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                            }
                        }
                    }

                    // The builder can be cancelled from the main thread while addTracks runs; a
                    // cancelled build is reported as CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which becomes current below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            resultIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                        // Saving comes after the broadcast, so listeners get PLAYLIST_EXPANDED
                        // first and then PLAYLIST_SAVED or an error; status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, scheduleFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String saveFilename = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever currentPlaylist holds at this moment; a null playlist ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, saveFilename);
            }
        }
    }

    /**
     * Reads the file through a new PlaylistLoader kept in the loader field so CANCEL can reach it,
     * and returns a playlist only for a finished, fresh load; otherwise it returns null with
     * status left as STALE, ERROR_LOADING or NOT_FOUND, or still LOADING when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        long loadTime;
        Playlist result = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from the moment the load started.
                loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = loadTime - loader.lastModified;
                    // With maxAge 86,400,000, a file modified 10 hours earlier has age 36,000,000
                    // and loads as FRESH, while one modified 30 hours earlier has age 108,000,000
                    // and is STALE. A negative age, from a modification time ahead of the clock,
                    // also counts as stale.
                    if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the caller's broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes target through a PlaylistLoader wrapping it and broadcasts PLAYLIST_SAVED on success;
     * a null target, a null or empty filename or an IOException all end in ERROR_SAVING and an
     * error broadcast naming the filename.
     */
    private void savePlaylist(final Playlist target, final String saveFilename) {
        if (target != null && saveFilename != null && !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the save loader, which is why onDestroy leaves it alone
            // while status is SAVING.
            loader = new PlaylistLoader(target);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                final Intent resultIntent = new Intent();
                resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", saveFilename);
                localBroadcastManager.sendBroadcast(resultIntent);
                // Returning here means the failure steps below run only for invalid input or an
                // IOException.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // Keeps the field and the stored preference in step; commit writes synchronously on the
        // worker thread, so a getStatus call from another component sees the new value once this
        // returns.
        status = newStatus;
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev726603.app866499.Audio503752.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    // various static methods to query the service's status

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads what setStatus stored, so it works from any Context in the app without a service
        // instance, and gives UNKNOWN when nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev726603.app866499.Audio503752.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(final String filename, final String playlistID) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the status set just before the call, such as ERROR_LOADING or
        // CANCELLED_EXPANDING, so receivers can tell the kind of failure; filename and id are
        // added only when known.
        resultIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            resultIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        localBroadcastManager.sendBroadcast(resultIntent);
    }
}
