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
 * An {@link IntentService} subclass to load, expand and save an audio {@link Playlist}
 * using files of the format written by {@link Playlist.PlaylistLoader#writeToFile(Context, String)}.
 */
public class Audio503768_PlaylistManager extends IntentService {


/**
 * Volatile because onDestroy reads it on the main thread while saveStatus writes it on the worker
 * thread. It holds the last status passed to saveStatus and is sent in every error broadcast.
 */
private volatile PlaylistStatus       status             = PlaylistStatus.UNKNOWN;

private LocalBroadcastManager broadcastManager;

	
	/**
	 * Creates an Audio503768 {@link android.app.IntentService}.  Invoked by the
	 * Android OS when the {@link android.app.Service} is created.
	 */
	public Audio503768_PlaylistManager()
	{
		super("Audio503768_PlaylistManager");

	}


	/**
	 * Static, so it outlives this service instance and is shared with callers of the static getter
	 * and setter. Only a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist   = null;
	private volatile Playlist.PlaylistLoader   playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set from onStartCommand on the main thread and never cleared, so after one cancel every
	 * later expand in this instance reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * A loader whose status is SAVING is left alone, so a write in progress is not cut short; only
	 * pending or running loads and expands are cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// The service is no longer used and is being destroyed

		if ((status != PlaylistStatus.SAVING) &&
				(playlistLoader != null) &&
				(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null) &&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Handles a cancel request at once, before it is queued for the worker thread.
	 * @see android.app.Service#onStartCommand
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here, on the main thread, because onHandleIntent runs one request at a
		// time; a queued cancel would only be seen after the running load or expand had finished.
		if ((intent != null) &&
				(getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();

		}

		// The cancel intent is still passed on and queued, and onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			saveStatus(PlaylistStatus.LOADING);

			final String filename       = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, which is 24 hours. loadIntent passes 0,
			// which accepts a file of any age.
			final long   maxAgeMillis   = intent.getLongExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filename == null) || "".equals(filename))
			{
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
				// instead of PLAYLIST_NOT_LOADED. Otherwise a null playlist is reported with the
				// status loadPlaylist left behind.
				if (cancelled || 
					((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// Load was unsuccessful
					// Do an Intent broadcast to report to the UI thread

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					if (playlist != null)
					{
						// Load was successful
						// Do an Intent broadcast to report to the UI thread

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is set before the broadcast so that receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			saveStatus(PlaylistStatus.EXPANDING);

			// A local copy keeps the whole expand on one playlist even if setCurrentPlaylist runs
			// meanwhile.
			final Playlist  originalPlaylist = currentPlaylist;
			if (originalPlaylist == null)
			{
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String    instanceId = originalPlaylist.id;
			// All four ids must name string-array resources, since each is passed to
			// getStringArray.
			final int       filesResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", 0),
					titlesResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", 0),
					descriptionsResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
					trackTypesResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String    filename   = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, but savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean   save       = !"".equals(filename) &&
					intent.getBooleanExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			else
			{
				final Resources res = this.getResources();
				if (res != null)
				{
					playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

					if (playlistExpander != null)
					{
						final String[] config = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.folder       = originalPlaylist.folder;
						playlistExpander.author       = originalPlaylist.author;
						playlistExpander.imageUrl       = originalPlaylist.imageUrl;
						playlistExpander.link        = originalPlaylist.link;

						expandedPlaylist = playlistExpander.addTracks(config, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel takes precedence over any result the expander returned.
			if ((playlistExpander != null) && playlistExpander.isCancelled())
			{
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, instanceId);
			}
			else if (expandedPlaylist != null)
			{
				saveStatus(PlaylistStatus.EXPANDED);

				// AudioService is given the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				// Expand was successful
				// Do an Intent broadcast to report to the UI thread

				if (expandedPlaylist != null)
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

				if (save)
				{
					// Saving comes after the expanded broadcast, so the status moves on from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, instanceId);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action))
		{
			saveStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");

			// If there is no current playlist, or the filename is null or empty, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}


	/**
	 * Load a playlist from a file.
	 *
	 * @param filename     Name of the file that should be loaded
	 * @param maxAgeMillis Maximum age of the saved playlist; 0 or less accepts any age
	 * @return             the loaded playlist, or null if it was not loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the read, so the time spent reading does not count
				// toward the age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = currentTime - playlistLoader.lastModified;

					// A negative age, from a saved time later than now, counts as stale. For
					// example, with maxAge 86400000 a file saved 25 hours ago has an age of
					// 90000000, which is over the limit, so the result is STALE and null.
					if ((maxAgeMillis > 0) &&
							((age < 0) || (age > maxAgeMillis)))
					{
						saveStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only this path returns a playlist. A cancelled or failed read returns
						// null, and a cancel leaves the status unchanged.
						playlist = playlistLoader.toPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (IOException e)
			{
				// A missing file is reported separately as NOT_FOUND, and any other I/O error
				// becomes ERROR_LOADING.
				if (e instanceof FileNotFoundException)
				{
					saveStatus(PlaylistStatus.NOT_FOUND);
				}
				else
				{
					e.printStackTrace();
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}

		return playlist;
	}



	/**
	 * Every path except a successful write falls through to ERROR_SAVING: a null playlist, a null
	 * or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			saveStatus(PlaylistStatus.SAVING);

			// Stored in the field so that onDestroy can see it; the SAVING status keeps onDestroy
			// from cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);

				saveStatus(PlaylistStatus.SAVED);

				// Save was successful
				// Do an Intent broadcast to report to the UI thread

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/*
	 * Save the status in shared preferences, so that it can be read with readStatus
	 */
	private void saveStatus(PlaylistStatus status)
	{
		this.status = status;

		// readStatus must use the same preferences name and key. commit() writes synchronously, so
		// the status is stored once this method returns.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev726603.app866499.Audio503768.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/*
	 * Read the status from shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has been saved yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev726603.app866499.Audio503768.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
		{
			// The status is stored by enum name, so renaming a PlaylistStatus constant breaks
			// reading a value saved under the old name.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	/**
	 * Check if an expand is in progress
	 *
	 * @return
	 * 	<b>true</b>  if an expand is in progress
	 * <br /><b>false</b> otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Check if a load or an expand is in progress
	 *
	 * @return
	 *     <b>true</b> if a load or an expand is in progress
	 * <br /><b>false</b> otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}


	/**
	 * Check if a save or an expand is in progress
	 *
	 * @return
	 *     <b>true</b> if a save or an expand is in progress
	 * <br /><b>false</b> otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}


	/**
	 * Create an Intent for the service that loads the given file, whatever its age
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio503768_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}



	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status sent is the current field value; the filename and playlist id are added only
		// when non-null.
		broadcastIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}


    /**
     * Both the action strings and the broadcast actions are built from this prefix, so senders and
     * receivers must use it too.
     */
    static public String getActionPrefix()
    {
        return "com.mivorio.dev726603.app866499.Audio503768.PlaylistManager.";
    }

}
