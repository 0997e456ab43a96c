/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread and
 * reports each result through local broadcasts. Every step writes a PlaylistStatus both to a field
 * and to private SharedPreferences, so the static helpers can read the state from any Context
 * without a service instance. The playlist from the latest successful load or expand is kept in a
 * static field; EXPAND and SAVE work on that playlist, so a LOAD must succeed first. CANCEL is
 * caught in onStartCommand, because the serial queue would otherwise hold it until the current job
 * finished.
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

public class Audio503807_PlaylistManager
    extends IntentService
{
  public static String getActionPrefix()
  {
    return "com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.";
  }

  /**
   * Reads the last status written by setStatus, which stores the enum's name(), so valueOf gets
   * the name back; if no status has been stored yet, the result is UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      boolean hasStatus = prefs.contains("STATUS");
      if (hasStatus)
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    // The class is set as the intent's component, so the intent is delivered only to this service.
    Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.LOAD", null, context, Audio503807_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the age check in loadPlaylist, because that check needs maxAge > 0;
    // a stored playlist of any age is accepted.
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }

  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  public Audio503807_PlaylistManager()
  {
    super("Audio503807_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is not marked cancelled, so a save still in progress when the service is
    // destroyed is not cut short.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while onHandleIntent may be busy, so cancelling here
    // reaches the loader or expander that is working now. The cancelled flag stays set for the
    // rest of this service instance.
    if ((intent != null) && ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued; when onHandleIntent reaches it, no branch matches and
    // nothing happens.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
        // If the extra is missing, the default of 86400000 ms (24 hours) is used; createLoadIntent
        // always sends 0.
        long maxAge = intent.getLongExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation takes priority even if loadPlaylist already set FRESH. In that case the
          // status becomes CANCELLED_LOADING and lastPlaylist keeps its old value.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                lastPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              // The status set by loadPlaylist is STALE, NOT_FOUND or ERROR_LOADING here, so
              // receivers can tell why the load failed.
              notLoadedIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
              this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
          }
        }
      }
      else if ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist oldPlaylist = lastPlaylist;
        if (oldPlaylist != null)
        {
          final String oldId = oldPlaylist.id;
          // All four resource ids must be given. An id of 0 is not a valid resource, so
          // getStringArray would throw Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null filename passes this test, so a save request can still go through; savePlaylist
          // then reports ERROR_SAVING.
          if (!"".equals(filename))
          {
            boolean saveRequested = intent.getBooleanExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            saveAfterExpanding = false;
            if (saveRequested)
              saveAfterExpanding = true;
          }
          Playlist newPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          }
          else if (oldPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder is stored in a field so that onStartCommand and onDestroy can cancel
              // it while addTracks runs.
              this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The new playlist keeps the old id and metadata, and the tracks from the four
                // parallel arrays are added to it.
                this.expander.description = oldPlaylist.description;
                this.expander.imageUrl = oldPlaylist.imageUrl;
                this.expander.author = oldPlaylist.author;
                this.expander.link = oldPlaylist.link;
                newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The builder's own cancel flag is checked after build, so a cancel that arrives during
          // addTracks ends as CANCELLED_EXPANDING, not EXPANDED.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldId);
          }
          else if (newPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the new playlist before the broadcast goes out to
            // receivers.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              lastPlaylist = newPlaylist;
              expandedIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs after the EXPANDED broadcast, so the final stored status is SAVED or
            // ERROR_SAVING, not EXPANDED.
            if (saveAfterExpanding)
              savePlaylist(newPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves the playlist held in lastPlaylist. If no load or expand has succeeded yet, the
        // playlist is null and the result is ERROR_SAVING.
        savePlaylist(lastPlaylist, intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        "com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  /**
   * Returns a playlist only when it ends as FRESH. Otherwise it returns null, and the status shows
   * the reason or stays unchanged if the loader was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // The loader is kept in a field so that a cancel from the main thread can set its state while
    // load runs.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      try
      {
        // The time is read before loading, so the time load takes does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.lastModified;
          // a stored playlist older than the allowed age is not used
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent checks for a
            // late cancel.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.loader.hasFailed())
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
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // Every failure here sets ERROR_SAVING and sends an ERROR broadcast, so a failed save is
    // always reported.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // A new loader is built around the playlist; it replaces any loader from an earlier job in the
    // loader field.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field supplies the status extra for broadcasts, and the preferences entry serves
   * readStatus. commit writes synchronously, so other components read the new value right after
   * this returns; all callers run on the worker thread.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Every failure sends the same ERROR action; the STATUS extra holds the cause, and the filename
   * and id are added only when they are known.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * These fields are volatile because the worker thread writes them, while onStartCommand and
   * onDestroy read or change them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * This field is static, so the playlist is kept across service instances for as long as the
   * process lives; it is shared with getLastPlaylist and setLastPlaylist.
   */
  private static Playlist lastPlaylist;
}
