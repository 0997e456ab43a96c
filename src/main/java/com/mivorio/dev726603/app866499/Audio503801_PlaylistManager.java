/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can query progress through the static getStatus
 * helpers without binding. LOAD fills the static currentPlaylist and EXPAND rebuilds it, so an
 * EXPAND only succeeds after a playlist has been loaded or set. CANCEL is acted on in
 * onStartCommand on the main thread, which lets it flag the loader, builder and cancelled flag
 * while the worker is still busy with an earlier intent.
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

public class Audio503801_PlaylistManager extends IntentService
{
	public static String getActionPrefix() 
	{
		return "com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.";
	}

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcasts copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by every load and save, and read from the main thread by onStartCommand and
	 * onDestroy to flag cancellation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Once set, nothing in this class clears it, so later LOAD and EXPAND intents handled by the
	 * same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	public Audio503801_PlaylistManager() 
	{
		super("Audio503801_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader field holds the playlist being written, so it is left
		// untouched; a pending or running builder is cancelled in every state.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs before the intent is queued, so a CANCEL reaches the running operation at once; the
		// intent is still queued by super, and onHandleIntent then ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
				// When the extra is absent, a saved playlist older than one day, 86400000 ms, is
				// rejected; createLoadIntent passes 0, which accepts any age.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Checked after the load returns, because a cancel can arrive from onStartCommand
				// at any time while loadPlaylist runs.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist has already set the status, such as STALE, NOT_FOUND or
				// ERROR_LOADING, and that name goes out with the broadcast.
				if (playlist == null)
				{
					broadcastPlaylistNotLoaded(filename);
					return;
				}
				if (playlist != null)
				{
					Intent intent2 = new Intent();
					intent2.setAction("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sending, so receivers calling getCurrentPlaylist see the
					// newly loaded playlist.
					currentPlaylist = playlist;
					intent2.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
					intent2.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(intent2);
				}
				return;
			}
			else if ("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist newPlaylist = null;
				// Each id must name a string array resource; the four arrays are passed together
				// to addTracks.
				final int filesResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename keeps the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
					return;
				}
				else
				{
					if (existingPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new playlist keeps the existing id, title and metadata, and
							// gains the tracks read from the resource arrays.
							builder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
							if (builder != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.author = existingPlaylist.author;
								builder.description = existingPlaylist.description;
								builder.link = existingPlaylist.link;
								builder.imageUrl = existingPlaylist.imageUrl;
								newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// A cancel arriving during build leaves newPlaylist unpublished and reports
				// CANCELLED_EXPANDING.
				if (builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
					return;
				}

				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told about the expanded playlist before currentPlaylist
					// is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null)
					{
						Intent intent2 = new Intent();
						intent2.setAction("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						intent2.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(intent2);
					}
					// Saving happens only after the expanded playlist has been published and
					// broadcast, so a save failure does not undo the expansion.
					if (save)
					{
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylist.id);
				}
				return;
			}
			else if ("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
				// Writes whatever playlist is current; if none is set, savePlaylist records
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			else if ("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A non-positive maximum age accepts a saved playlist of any age.
					long age = now - loader.lastModified;
					// With maxAge 86400000 and a file modified 90000000 ms earlier, age exceeds
					// the limit, status becomes STALE and null is returned; a negative age, a
					// modification time after now, is treated as stale too.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent assigns
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					// A cancelled loader that has not failed sets no new status here, leaving
					// LOADING until onHandleIntent sees the cancel.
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

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Reuses the loader field for writing, which is why onDestroy leaves it alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}

		try
		{
			// SAVED status and the PLAYLIST_SAVED broadcast follow only when save returns without
			// an IOException.
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent2 = new Intent();
			intent2.setAction("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent2.addCategory(Intent.CATEGORY_DEFAULT);
			intent2.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent2);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		return;
	}

	private void broadcastPlaylistNotLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a stale playlist from a missing file or a load
		// error.
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so a getStatus call from another component right after sees
		// this value.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value, so it works from any context and still returns the last recorded
	 * status after the service has stopped; UNKNOWN is returned when nothing was ever recorded.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while either operation that produces a new currentPlaylist is in progress.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while either operation that may write a playlist file is in progress.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A maximum age of 0 makes the loader accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.action.LOAD", null, context, Audio503801_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
