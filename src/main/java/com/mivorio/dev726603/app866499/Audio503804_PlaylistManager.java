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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the worker thread and reports results by
 * local broadcast. CANCEL takes effect in onStartCommand. The status is also persisted to
 * SharedPreferences so readStatus works when no instance exists.
 */
public class Audio503804_PlaylistManager extends IntentService {

	/**
	 * NOTE: this data member is static so that its value can be
	 * maintained between successive IntentService instances.
	 */
	private static Playlist currentPlaylist;	// the currently loaded
												// or expanded playlist
												// that can be used, eg
												// by other activities.
												// If a playlist is also
												// auto-saved, then this is
												// the new playlist.

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
	 * while onHandleIntent is using it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Only ever set to true here, so every later LOAD or EXPAND handled by this instance is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;

	private
	LocalBroadcastManager broadcastManager;

	public Audio503804_PlaylistManager() {
		super("Audio503804_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager
			= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store is only interrupted when the status is not SAVING, so teardown does not cancel a
		// save already under way.
		if(status != PlaylistStatus.SAVING
			&& playlistStore != null && (playlistStore.isPending()
				|| playlistStore.isRunning()))
		{
			playlistStore.state =
					Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isPending()
				|| expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// CANCEL must act here on the main thread: onHandleIntent runs requests one at a time,
			// so a queued cancel would only run after the job it should stop.
			if((Audio503804_PlaylistManager.getPackagePrefix()
					+ "action.CANCEL").equals(action))
			{
				cancelled = true;
				if(playlistStore != null)
				{
					playlistStore.state =
						Playlist.PlaylistLoader
							.LoadState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even if requests are still
				// queued.
				stopSelf();
			}

			// The intent is still queued, including CANCEL, which onHandleIntent then ignores.
			return super.onStartCommand(intent, flags, startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null)
		{
			final String action = intent.getAction();
			if((Audio503804_PlaylistManager.getPackagePrefix()
					+ "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				// load the previously saved playlist
				String filename = intent.getStringExtra(
						"com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS",
							// one day by default
						1000 * 60 * 60 * 24);
				// A missing or empty filename fails at once and no loader is created.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist p = loadPlaylist(filename,
							maxAgeMillisecs);
					// A finished load is still discarded if a cancel arrived meanwhile. The flag
					// and both objects' own states are checked, since a cancel can reach any of
					// them.
					if(!cancelled
							&& (playlistStore == null
								|| !playlistStore.isCancelled())
							&& (expander == null
								|| !expander.isCancelled())
							)
					{
						// The status sent here is whatever loadPlaylist left, such as STALE or
						// NOT_FOUND.
						if(p == null)
						{
							// Note: the status has been set
							// by the loader

							Intent bIntent =
								new Intent();
							bIntent.setAction(
									Audio503804_PlaylistManager
										.getPackagePrefix()
										+ "broadcast"
											+ ".PLAYLIST_NOT_LOADED");
							bIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							bIntent.putExtra(
									"com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS",
									status.name());
							bIntent.putExtra(
									"com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager
									.sendBroadcast(bIntent);
						}
						else // playlist loaded successfully
						{
							if(p != null)
							{
								Intent bIntent =
									new Intent();
								bIntent.setAction(
										Audio503804_PlaylistManager
											.getPackagePrefix()
											+ "broadcast"
												+ ".PLAYLIST_LOADED");
								bIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling
								// getCurrentPlaylist() get the new playlist.
								setCurrentPlaylist(p);

								bIntent.putExtra(
										"com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME",
									filename);
								bIntent.putExtra(
										"com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID",
									p.id);
								broadcastManager
										.sendBroadcast(bIntent);
							}
						}
					} // end if playlist cancelled
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} // end if filename set (and load able to start)
			}
			else if((Audio503804_PlaylistManager.getPackagePrefix()
					+ "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// expand the current playlist for runtime use
				Playlist pi = currentPlaylist;
				if(pi != null)
				{
					String originalPlaylistId =
						pi.id;
					String filename =
						null;
					int filesId =
							intent.getIntExtra(
							"com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesId =
							intent.getIntExtra(
							"com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsId =
							intent.getIntExtra(
							"com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int typesId =
							intent.getIntExtra(
							"com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					filename = intent.getStringExtra(
								"com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !("".equals(filename));
					saveAfter &=
						intent.getBooleanExtra(
							"com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					Playlist p = null;
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pi
							.id);
						return;
					}
					else if(pi != null)
					{
						Resources r = getResources();
						if(r != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel the build
							// from the main thread.
							expander = new Playlist.PlaylistBuilder(
									pi.id,
									pi.title);
							if(expander != null)
							{
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] types = null;
								files = r.getStringArray(filesId);
								titles = r.getStringArray(titlesId);
								descriptions =
										r.getStringArray(
												descriptionsId);
								types = r.getStringArray(typesId);

								expander.title =
									pi.title;
								expander.author =
									pi.author;
								expander.description =
									pi.description;
								expander.imageUrl =
									pi.imageUrl;

								p = expander
									.addTracks(files,
										titles,
										descriptions,
										types)
									.build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancel during build is
					// reported as CANCELLED_EXPANDING whatever build returned.
					if(expander != null && expander.isCancelled())
					{
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								originalPlaylistId);
					}
					else if(p != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which also becomes current
						// below.
						AudioService.onPlaylistExpanded(p);
						if(p != null)
						{
							Intent bIntent =
								new Intent();
							bIntent.setAction(
									Audio503804_PlaylistManager
										.getPackagePrefix()
										+ "broadcast"
											+ ".PLAYLIST_EXPANDED");
							bIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);

							bIntent.putExtra(
									"com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID",
									p.id);
							broadcastManager
									.sendBroadcast(bIntent);
						}

						// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
						// that first.
						if(saveAfter)
						{
							// This broadcasts PLAYLIST_SAVED if
							// successful or ERROR (with status
							// ERROR_SAVING) if unsuccessful

							savePlaylist(p, filename);
						}
					} // end if playlist expanded successfully
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								originalPlaylistId);
					}
				} // end if playlist instance not null when expanding
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
							null);
				}
			} // end if expanding
			else if((Audio503804_PlaylistManager.getPackagePrefix()
					+ "action.SAVE").equals(action))
			{
				// update the status to SAVING then save the current
				// playlist. The intent's FILENAME extra gives the
				// filename to use.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current at this moment; a null playlist or filename yields
				// ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
							"com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME"));
			}
			else if((Audio503804_PlaylistManager.getPackagePrefix()
					+ "action.CANCEL").equals(action))
			{
				// do nothing because cancelling has already
				// been done by onStartCommand.
			}
		} // end if intent not null
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, failed or cancelled. The loader is
	 * stored in a field so CANCEL can reach it.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillisecs) {
		Playlist p = null;
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null)
		{
			try {
				// Taken before loading so time spent reading the file does not add to the age.
				long nowTime = System.currentTimeMillis();
				playlistStore.load(this, filename); // load playlist from file
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long ageMillisecs =
						nowTime - playlistStore.lastModified;
					// A maxAge of 0 or less turns the check off, as createLoadIntent does. A save
					// time in the future counts as stale. Example: with the one-day default, a
					// file saved 90,000,000 ms ago is stale.
					boolean stale =
						maxAgeMillisecs > 0L &&
							(ageMillisecs < 0
							|| ageMillisecs > maxAgeMillisecs);
					if(stale)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if(playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e2) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist playlist,
			String filename)
	{
		if(playlist != null
			&& (filename != null && !("".equals(filename))))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from a previous load, so a CANCEL now targets this save.
			playlistStore = new Playlist
				.PlaylistLoader(playlist);
			if(playlistStore != null)
			{
				try {
					playlistStore.save(this,
							filename);
					setStatus(PlaylistStatus.SAVED);

					Intent bIntent =
						new Intent();
					bIntent.setAction(
							Audio503804_PlaylistManager.getPackagePrefix()
									+ "broadcast.PLAYLIST_SAVED");
					bIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
					bIntent.putExtra(
							"com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager
							.sendBroadcast(bIntent);
					return; // success
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); // fall through means fail
	}

	/**
	 * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns.
	 * broadcastError reads the field, so call this first.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev726603.app866499.Audio503804.PlaylistManager",
				MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status =
				PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			c.getSharedPreferences(
				"com.mivorio.dev726603.app866499.Audio503804.PlaylistManager",
				MODE_PRIVATE);
		if(prefs != null
				&& prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()
					));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c)
	{
		PlaylistStatus status =
			readStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status =
			readStatus(c);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status =
			readStatus(c);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context playlistActivity,
			String optionalfilename)
	{
		Intent serviceIntent =
			new Intent(
					Audio503804_PlaylistManager.getPackagePrefix()
						+ "action.LOAD",
					null, playlistActivity,
					Audio503804_PlaylistManager.class
			);
		serviceIntent.putExtra(
				"com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", optionalfilename);
		// always load any supplied filename
		serviceIntent.putExtra(
				"com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return serviceIntent;
	}

	private void broadcastError(String filename,
			String playlistId)
	{
		Intent bIntent =
			new Intent();
		bIntent.setAction(
				Audio503804_PlaylistManager.getPackagePrefix()
					+ "broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers set the status before calling this.
		bIntent.putExtra(
				"com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			bIntent.putExtra(
					"com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null)
		{
			// For an operation related to a playlist (such as
			// expanding) the playlist ID is provided so the
			// receiver knows which playlist is affected.
			bIntent.putExtra(
					"com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(bIntent);
	}

	/**
	 * Ends with a dot; action and broadcast names are appended directly, giving
	 * "com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.action.LOAD".
	 */
	public static String getPackagePrefix()
	{
		return "com.mivorio.dev726603.app866499" +
				".Audio503804.PlaylistManager.";
	}
}
