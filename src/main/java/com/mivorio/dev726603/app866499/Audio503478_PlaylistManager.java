/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. The playlist that was last loaded or expanded is kept in a static field
 * that the package shares. Expand and save read that field, so one of them needs an earlier load
 * or setCurrentPlaylist. Each state change is stored both in a volatile field and in private
 * shared preferences, so any component can poll it through the static status helpers. Cancel
 * requests are caught in onStartCommand on the main thread, where they can flag the loader or
 * builder that the worker thread is running.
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

public class Audio503478_PlaylistManager extends IntentService
{
  /**
   * Static so it outlives this service instance; a successful load or expand replaces it, and
   * expand and save read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader of the latest load, or the one wrapping the playlist of the latest save.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder; 
  /**
   * Mirrors the persisted status; error and not-loaded broadcasts copy its name into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
  private static final String ACTION = "com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.action.";
  private static final String BROADCAST_ACTION = "com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.broadcast.";
  private static final String EXTRA = "com.mivorio.dev726603.app866499.PlaylistManager.extra.";
  
  public static final String ACTION_LOAD = ACTION + "LOAD";
  public static final String ACTION_SAVE = ACTION + "SAVE";
  public static final String ACTION_EXPAND = ACTION + "EXPAND";
  public static final String ACTION_CANCEL = ACTION + "CANCEL";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = BROADCAST_ACTION + "ERROR";
  
  public static final String EXTRA_STATUS = EXTRA + "STATUS";
  public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
  public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
  
  public static final String CATEGORY = "android.intent.category.DEFAULT";  
  
  private static final String PREFS_NAME = "com.mivorio.dev726603.app866499.Audio503478.PlaylistManager";
  
  public Audio503478_PlaylistManager() {
    super("Audio503478_PlaylistManager");
  }
  
  /**
   * Lets other code supply the playlist that a later expand or save works on.
   */
  static void setCurrentPlaylist (Playlist p) {
    currentPlaylist = p;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While status is SAVING the loader is left alone, so a save in progress is not marked
    // cancelled.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
      if (playlistFile.isPending() || playlistFile.isRunning()) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (playlistBuilder != null) {
      if (playlistBuilder.isPending() || playlistBuilder.isRunning()) playlistBuilder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // This check runs before the intent is queued, so a cancel can reach work that onHandleIntent
    // is already running; the intent is still passed to super and reaches onHandleIntent, which
    // ignores it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (playlistBuilder != null) playlistBuilder.cancel();
      // Once the service is destroyed, onDestroy repeats the cancellation for any loader or
      // builder that is still pending or running.
      stopSelf();
    }
    return super.onStartCommand (intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one day.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A missing filename gives an error broadcast without EXTRA_FILENAME, because
        // broadcastError skips null values.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over a successful load: the loaded playlist is dropped and
          // currentPlaylist keeps its old value.
          if (cancelled || 
              ((playlistFile != null) && (playlistFile.isCancelled())) || 
              ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent playlistLoaded = new Intent();
              playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
              playlistLoaded.addCategory(CATEGORY);
              // The static is set before the broadcast, so receivers can read the new playlist
              // through getCurrentPlaylist.
              currentPlaylist = playlist;
              playlistLoaded.putExtra(EXTRA_FILENAME, filename);
              playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(playlistLoaded);
            }
          }
          else {
            Intent playlistNotLoaded = new Intent();
            playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistNotLoaded.addCategory(CATEGORY);
            // This carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
            playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistNotLoaded);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        boolean error = false;
        String playlistId = null;
        // Missing ids default to 0; getStringArray throws Resources.NotFoundException for 0, so
        // callers need to supply all four.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off here; a null filename still passes, and savePlaylist
        // then reports ERROR_SAVING.
        boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist playlist = null;
        // Reads the static once, so every later step uses the same playlist even if another thread
        // replaces it.
        Playlist p = currentPlaylist;
        if (p == null) error = true;
        else {
          playlistId = p.id;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            return;
          }
          else if (p != null) {
            Resources r = getResources();
            if (r != null) {
              // The builder copies id, title and metadata from the current playlist, and its
              // tracks come from the four resource arrays.
              playlistBuilder = new Playlist.PlaylistBuilder(p.id, p.title);
              if (playlistBuilder != null) {
                final String[] files = r.getStringArray(filesResId);
                final String[] titles = r.getStringArray(titlesResId);
                final String[] descriptions = r.getStringArray(descriptionsResId);
                final String[] trackTypes = r.getStringArray(trackTypesResId);
                playlistBuilder.folder = p.folder;
                playlistBuilder.description = p.description;
                playlistBuilder.imageUrl = p.imageUrl;
                playlistBuilder.author = p.author;
                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build(); 
                if (playlist == null) error = true;
              }
              else error = true;
            }
            else error = true;
          }
          // The builder may be cancelled from the main thread during build; this check comes
          // before the error check, so a cancelled build reports CANCELLED_EXPANDING rather than
          // ERROR_EXPANDING.
          if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
        }
        if (error) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        else {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the rebuilt playlist.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent playlistExpanded = new Intent();
            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpanded.addCategory(CATEGORY);
            currentPlaylist = playlist;
            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistExpanded);
          }
          // Saving then moves the status on from EXPANDED to SAVING and then SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding) savePlaylist(playlist, filename);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static holds at this moment; a null playlist or a missing filename
        // ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Stores a fresh loader in the field before loading so a cancel can flag it, and returns null
   * when the result is cancelled, failed, stale or missing. For example, with a limit of 86400000
   * and a file modified 90000000 ms before the read, the age exceeds the limit, the status becomes
   * STALE and null comes back. A limit of 0 or less turns the age check off.
   */
  private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
    playlistFile = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistFile != null) {
      try {
        // The time is taken before the load, so the age does not include the time spent loading.
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        // A cancelled load leaves the status at LOADING; onHandleIntent then sets
        // CANCELLED_LOADING.
        if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) return null;
        long playlistAge = now - playlistFile.lastModified;
        if ((maxAgeMillisecs > 0L) && 
            ((playlistAge < 0L) || (playlistAge > maxAgeMillisecs))) {
          setStatus(PlaylistStatus.STALE);
        }
        else {
          playlist = playlistFile.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      } 
      catch (FileNotFoundException e2) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } 
      catch (IOException e2) {
        e2.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Success returns early; null or empty arguments and IOException all fall through to
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist (Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile == null) return;
      try {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(CATEGORY);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSaved);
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
   * commit writes synchronously, so the new status is stored before any broadcast that follows.
   */
  private void setStatus (PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored. valueOf would throw for a string that is not a
   * constant name, but setStatus only ever stores name().
   */
  static PlaylistStatus getStatus (ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusString);
      }
    }
    return status;
  }
  
  static boolean isExpanding (ContextWrapper context) {
    return (getStatus(context)) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding (ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }
  
  static boolean isSavingOrExpanding (ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * A max age of 0 turns the staleness check off, so any existing file is loaded whatever its age.
   */
  static Intent createLoadIntent (Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio503478_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Reads the status field, so callers have to set the status before calling this.
   */
  private void broadcastError (String filename, String playlistId) {
    final Intent error = new Intent();
    error.setAction(BROADCAST_ERROR);
    error.addCategory(CATEGORY);
    error.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(error);
  }
  
  /**
   * Returns the shared prefix of the action and broadcast names; the extra names begin differently
   * and do not share it.
   */
  static public String getActionPrefix() {
    return "com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.";
  }
}
