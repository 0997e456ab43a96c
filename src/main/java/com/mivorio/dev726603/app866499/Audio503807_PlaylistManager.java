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

/**
 * Background service that loads, expands and saves playlists one intent at a time on the worker
 * thread. It records progress in shared preferences and reports every outcome as a local
 * broadcast.
 */
public class Audio503807_PlaylistManager
    extends IntentService
{
  public static String getActionPrefix()
  {
    return "com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.";
  }

  /**
   * Lets other components check progress without binding to the service, and returns UNKNOWN until
   * a status has been stored. The value is always written with name(), so renaming an enum
   * constant would make an older stored value throw in valueOf.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      boolean bool = localSharedPreferences.contains("STATUS");
      if (bool)
        localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }

  /**
   * EXPANDING counts as busy both here and in isSavingOrExpanding, because an expand can end with
   * a save.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra the age limit
   * defaults to one day.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.LOAD", null, paramContext, Audio503807_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * The playlist is held in a static field, so it outlives a service instance and is the input for
   * both EXPAND and SAVE.
   */
  static void setLastPlaylist(Playlist paramPlaylist)
  {
    lastPlaylist = paramPlaylist;
  }

  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  public Audio503807_PlaylistManager()
  {
    super("Audio503807_PlaylistManager");
  }

  /**
   * Every result goes out through broadcastManager, so it must be set before any intent is
   * handled.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A load still in progress is cancelled, but the loader is left alone while status is SAVING,
    // because the loader is then the one writing the playlist.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * CANCEL is acted on here, on the main thread, because intents queued for onHandleIntent run one
   * after another. A queued cancel would only run after the work it is meant to stop. The intent
   * is still passed on, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        final String str2 = paramIntent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
        long l = paramIntent.getLongExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 == null) || ("".equals(str2)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
        }
        else
        {
          Playlist localPlaylist2 = loadPlaylist(str2, l);
          // Cancellation from any source wins over a loaded playlist, and it is reported as
          // CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str2, null);
          }
          else
          {
            if (localPlaylist2 != null)
            {
              if (localPlaylist2 != null)
              {
                Intent localIntent3 = new Intent();
                localIntent3.setAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent3.addCategory("android.intent.category.DEFAULT");
                // lastPlaylist is set before the broadcast, so receivers that call getLastPlaylist
                // get the new playlist.
                lastPlaylist = localPlaylist2;
                localIntent3.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", str2);
                localIntent3.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                this.broadcastManager.sendBroadcast(localIntent3);
              }
            }
            else
            {
              // The status extra tells receivers why nothing loaded, for example STALE, NOT_FOUND
              // or ERROR_LOADING.
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              localIntent2.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", this.status.name());
              localIntent2.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", str2);
              this.broadcastManager.sendBroadcast(localIntent2);
            }
          }
        }
      }
      else if ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.EXPAND".equals(str1))
      {
        // The new playlist keeps the header of lastPlaylist and gets its tracks from four
        // string-array resources named in the intent.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = lastPlaylist;
        if (localPlaylist1 != null)
        {
          final String str3 = localPlaylist1.id;
          int i = paramIntent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
          boolean bool = false;
          // A null filename still passes this check; savePlaylist then rejects it with
          // ERROR_SAVING.
          if (!"".equals(str4))
          {
            boolean bool2 = paramIntent.getBooleanExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            bool = false;
            if (bool2)
              bool = true;
          }
          Playlist localPlaylist3 = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.title);
              if (this.expander != null)
              {
                // All four resource id extras are required. A missing one reads as 0, and
                // getStringArray then throws Resources.NotFoundException.
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                this.expander.description = localPlaylist1.description;
                this.expander.imageUrl = localPlaylist1.imageUrl;
                this.expander.author = localPlaylist1.author;
                this.expander.link = localPlaylist1.link;
                localPlaylist3 = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str3);
          }
          else if (localPlaylist3 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist3);
            if (localPlaylist3 != null)
            {
              Intent localIntent1 = new Intent();
              localIntent1.setAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent1.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces lastPlaylist before the broadcast and before the
              // optional save.
              lastPlaylist = localPlaylist3;
              localIntent1.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
              this.broadcastManager.sendBroadcast(localIntent1);
            }
            // Saving comes after the EXPANDED broadcast, so receivers see the expansion first and
            // then SAVED or ERROR_SAVING.
            if (bool)
              savePlaylist(localPlaylist3, str4);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str3);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever lastPlaylist currently holds; a null playlist or an empty filename gives
        // ERROR_SAVING.
        savePlaylist(lastPlaylist, paramIntent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        "com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.CANCEL".equals(str1);
      }
    }
  }

  /**
   * Returns a playlist only when it ends as FRESH. Otherwise it returns null, and the status shows
   * the reason or stays unchanged if the loader was cancelled.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: saved at 1000 and now 90000000 with a limit of 86400000 gives an age of
          // 89999000, which is STALE. A negative age, meaning a timestamp in the future, is stale
          // as well.
          long l2 = l1 - this.loader.lastModified;
          // a stored playlist older than the allowed age is not used
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
          }
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // This catch must come before the IOException one, since FileNotFoundException is a
        // subclass and NOT_FOUND would never be reported otherwise.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader is replaced by one that wraps the playlist being saved, and with status SAVING
    // onDestroy leaves it running.
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      Intent localIntent = new Intent();
      localIntent.setAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", paramString);
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }

  /**
   * commit writes synchronously, so readStatus in another component sees the new value as soon as
   * this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The filename and playlist id are added only when known, so receivers must handle either one
   * being absent.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * These fields are written by CANCEL on the main thread and read on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private static Playlist lastPlaylist;
}
