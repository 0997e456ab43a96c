/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The static currentPlaylist is the shared
 * hand-off: a load sets it, an expand reads it as a template and replaces it, and a save writes it
 * out, so an expand needs a prior load or setCurrentPlaylist. Each status change is also committed
 * to SharedPreferences, so the static getStatus helpers can answer from any component. Cancel
 * requests act in onStartCommand on the main thread, setting flags and cancelling the loader or
 * expander that the worker checks after its step.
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

public class Audio503835_PlaylistManager extends IntentService {

    /**
     * Both bases begin with the getActionPrefix string, and each action or broadcast name is one
     * of these bases plus a suffix.
     */
    private static final String ACTION_BASE = "com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.action.";
    private static final String BROADCAST_ACTION_BASE = "com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.broadcast.";

    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";

    /**
     * EXTRA_FILENAME appears in both requests and reply broadcasts; EXTRA_STATUS and
     * EXTRA_PLAYLIST_ID are only put on broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This preferences file holds a single key, the latest status name, rewritten on every
     * setStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev726603.app866499.Audio503835.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives one service instance and is shared with callers through the accessors
     * below.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel request and never cleared within this instance, so load and expand
     * requests already queued behind the cancel report cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Kept in step with the persisted value by setStatus; broadcastError reads it to fill
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio503835_PlaylistManager() {
        super("Audio503835_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader, so while status is SAVING it is
        // not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before IntentService queues the intent, so a cancel reaches work already running
        // instead of waiting behind it.
        Audio503835_PlaylistManager service = this;
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {

            service.cancelled = true;
            if (service.loader != null) {
                service.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (service.expander != null) {
                service.expander.cancel();
            }

            // Once the service stops, onDestroy cancels the loader and expander again if they are
            // still unfinished.
            service.stopSelf();
        }

        // The cancel intent is still passed on and queued, and it reaches the empty ACTION_CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the age limit is 86,400,000 ms; createLoadIntent passes 0,
            // which turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Default 1 day
            // A missing or empty name fails before any loader is created, with status
            // ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the result, so a playlist loaded just before a cancel
            // is dropped. A cancelled expander left from an earlier expand in this instance also
            // counts.
            if (cancelled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
            }
            else if (p != null) {
                if (p != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers can read
                    // it through getCurrentPlaylist.
                    Audio503835_PlaylistManager.currentPlaylist = p;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion depends on currentPlaylist having been set by an earlier load or by
            // setCurrentPlaylist.
            Playlist template = Audio503835_PlaylistManager.currentPlaylist;
            if (template == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = template.id;
            // All four array ids are read with getStringArray, so each extra has to name a
            // string-array resource.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With the flag set and no filename extra, !"".equals(null) is true, so savePlaylist
            // gets null and reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist p = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            }
            else if (template != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder is stored in the field before the build, so a cancel on the main
                    // thread can reach it mid-build. Id and title come from the constructor, and
                    // the other metadata is copied below.
                    expander = new Playlist.PlaylistBuilder(template.id, template.title);
                    if (expander != null) {
                        String files[] = res.getStringArray(filesResId);
                        String titles[] = res.getStringArray(titlesResId);
                        String descriptions[] = res.getStringArray(descriptionsResId);
                        String trackTypes[] = res.getStringArray(trackTypesResId);
                        expander.description = template.description;
                        expander.imageUrl = template.imageUrl;
                        expander.author = template.author;
                        expander.link = template.link;
                        p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancelled build reports CANCELLED_EXPANDING with the template id, even if build
            // returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (p != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then currentPlaylist is replaced, then listeners are
                // told by broadcast.
                AudioService.onPlaylistExpanded(p);
                if (p != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio503835_PlaylistManager.currentPlaylist = p;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // The save runs on the same worker thread, so status goes EXPANDED, then SAVING,
                // then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(p, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Whatever currentPlaylist holds is saved; null ends in ERROR_SAVING and an error
            // broadcast.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Audio503835_PlaylistManager.currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an IO error. The status
     * records which, except for cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading does not add to the
                // age. Example: with a one-day limit, a file last modified 25 hours ago has age
                // 90,000,000 > 86,400,000 and is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns without a new status, leaving LOADING until
                // onHandleIntent sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - loader.lastModified;
                // A limit of zero or below accepts any age. Otherwise a negative age, from a
                // modification time ahead of now, counts as stale.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    result = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears only about fresh loads; stale, missing and failed loads
                    // are not passed on.
                    AudioService.onPlaylistLoaded(result);
                }
                else {
                    setStatus(PlaylistStatus.STALE); 
                    result = null;
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            }
            catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Every path ends either in SAVED with a saved broadcast or in ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, and onDestroy checks for SAVING so it does not mark
            // this loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller goes on to
     * broadcast and receivers calling getStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, which can be left from an earlier run, and gives UNKNOWN if no
     * status was ever written. valueOf throws IllegalArgumentException for a stored name that is
     * not a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio503835_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // Force the load (0 just means no maximum age)
        
        return intent;
    }

    /**
     * The status sent is the current field, so every caller sets the failing status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Both ACTION_BASE and BROADCAST_ACTION_BASE start with this string, but the extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev726603.app866499" + '.' + "Audio503835" + '.' + "PlaylistManager" + '.';
    }

}
