/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, driven
 * by intents built from the action and extra strings declared here. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than the allowed age, and publishes the
 * result. An expand rebuilds the shared current playlist from string-array resources and can then
 * save it. Each stage writes its PlaylistStatus to a field and to private shared preferences,
 * which the static status helpers read. Results go out as local broadcasts, and a cancel intent is
 * acted on in onStartCommand, ahead of the job queue.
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

public class Audio503490_PlaylistManager extends IntentService {
	private final static String	PLAYLIST_MANAGER_ACTION_PREFIX		= "com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.";
	/**
	 * Receivers can match every action and broadcast name by this prefix, because all of them are
	 * built from it.
	 */
	public static String getActionPrefix() { return PLAYLIST_MANAGER_ACTION_PREFIX; }
	private final static String	PLAYLIST_MANAGER_LOAD_ACTION		= PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	private final static String	PLAYLIST_MANAGER_EXPAND_ACTION		= PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	private final static String	PLAYLIST_MANAGER_SAVE_ACTION		= PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	private final static String	PLAYLIST_MANAGER_CANCEL_ACTION		= PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers in the same process get
	 * them.
	 */
	private final static String	PLAYLIST_MANAGER_LOADED_ACTION		= PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String	PLAYLIST_MANAGER_NOT_LOADED_ACTION	= PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String	PLAYLIST_MANAGER_EXPANDED_ACTION	= PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String	PLAYLIST_MANAGER_SAVED_ACTION		= PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String	PLAYLIST_MANAGER_ERROR_ACTION		= PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * exact constants.
	 */
	private final static String	PLAYLIST_MANAGER_FILENAME_EXTRA					= "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME";
	private final static String	PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA		= "com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String	PLAYLIST_MANAGER_FILES_RES_ID_EXTRA				= "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID";
	private final static String	PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA			= "com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID";
	private final static String	PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA		= "com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String	PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA		= "com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String	PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA		= "com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String	PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA				= "com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The status is persisted here so that getStatus can read it through any ContextWrapper
	 * without a reference to the service.
	 */
	private final static String	PLAYLIST_MANAGER_SHARED_PREFS_FILE	= "com.mivorio.dev726603.app866499.Audio503490.PlaylistManager";
	private final static String	STATUS_SHARED_PREFS_KEY				= "STATUS";
	private final static String	STATUS_EXTRA = "com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS";

	/**
	 * Shared across service instances: a successful load or expand replaces it, SAVE reads it, and
	 * EXPAND fails when it is null.
	 */
	private static Playlist				currentPlaylist;

	static void setCurrentPlaylist(Playlist pl) {currentPlaylist = pl; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Volatile because onStartCommand writes cancel state on the main thread while onHandleIntent
	 * reads it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistBuilder	expander;
	/**
	 * Once set, it stays true for this service instance, so an expand queued later on the same
	 * instance returns as cancelled.
	 */
	private volatile boolean					cancelled;
	private LocalBroadcastManager			broadcastManager;
	/**
	 * Also copied into NOT_LOADED and error broadcasts as the reason.
	 */
	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;

	public Audio503490_PlaylistManager() {
		super("Audio503490_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any queued intent is handled, because every broadcast in this class
		// goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is doing a save, so it is not marked cancelled.
		// Only pending or running loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)			{
			// Handled here because onHandleIntent runs intents in order, so a queued cancel would
			// only run after a long load finished. The intent still goes to super and reaches
			// onHandleIntent, which ignores it.
			if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (PLAYLIST_MANAGER_LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
			// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent
			// passes 0, which turns the age check off.
			final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000); // default is 24hrs
			// An empty filename is still placed in the error broadcast, because broadcastError
			// only skips null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null); 
				return;
			}
			final Playlist pl = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading returns. A cancelled expander left over from
			// an earlier expansion also makes this load count as cancelled.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null); 
			} else if (pl != null) {
				if (pl != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before sending so that receivers calling getCurrentPlaylist get the
					// new playlist. The status is left as FRESH from loadPlaylist.
					currentPlaylist = pl;
					broadcastIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
					broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, pl.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_MANAGER_NOT_LOADED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(STATUS_EXTRA, status.name());
				broadcastIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} 
		} else if (PLAYLIST_MANAGER_EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Taken once, so a later replacement of currentPlaylist does not change the playlist
			// being expanded.
			final Playlist originalPlaylist = currentPlaylist;
			Playlist pl = null;
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null); 
			} else {
				String originalPlaylistId = originalPlaylist.id;
				// The caller must supply all four array ids. A missing extra gives 0, which names
				// no resource array.
				int res_id = intent.getIntExtra(PLAYLIST_MANAGER_FILES_RES_ID_EXTRA, 0);
				int title_id = intent.getIntExtra(PLAYLIST_MANAGER_TITLES_RES_ID_EXTRA, 0);
				int desc_id = intent.getIntExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_EXTRA, 0);
				int track_types_id = intent.getIntExtra(PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA);
				// A null filename passes this test. For example, null with the flag true gives
				// shouldSave true, and savePlaylist then reports ERROR_SAVING.
				boolean shouldSave = (!"".equals(filename)) && intent.getBooleanExtra(PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING_EXTRA, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id); 
					return;
				} else if (originalPlaylist != null) {
					Resources res = getResources();
					// If res is null, skip to the bottom
					if (res != null) {
						// The builder gets the original id, and the title, author, description and
						// image URL are copied over. The tracks come from the four resource
						// arrays.
						expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(res_id);
							String[] titles = res.getStringArray(title_id);
							String[] descriptions = res.getStringArray(desc_id);
							String[] trackTypes = res.getStringArray(track_types_id);
							expander.title = originalPlaylist.title;
							expander.author = originalPlaylist.author;
							expander.description = originalPlaylist.description;
							expander.imageUrl = originalPlaylist.imageUrl;
							pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel can arrive while tracks are added or the playlist is built, so this is
				// checked before anything is published.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId); 
				} else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the expanded playlist.
					AudioService.onPlaylistExpanded(pl);
					if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_EXPANDED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, pl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast. The status then moves on to
					// SAVING, then SAVED or ERROR_SAVING.
					if (shouldSave) {
						savePlaylist(pl, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId); 
				}
			}
		} else if (PLAYLIST_MANAGER_SAVE_ACTION.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If no playlist is current, or the filename is null or empty, savePlaylist broadcasts
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_FILENAME_EXTRA));
		} else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
			// Do nothing (cancelled by onStartCommand())
		}
	}

	/**
	 * Returns null for every outcome except a fresh load. The status set here gives the reason:
	 * STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null)	{
			try {
				// Read before loading, so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel leaves the status at LOADING. The caller detects it through
				// loader.isCancelled.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: no playlist to return
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - loader.lastModified;
					// If playlist is too old, return
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						final Playlist pl = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
						return pl;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && (filename != null) && !"".equals(filename))	{
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field. onDestroy looks at the SAVING status so that it
			// does not cancel it.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null)	{
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_SAVED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); 
	}

	/**
	 * commit writes synchronously, so the stored status is updated before the broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_SHARED_PREFS_KEY, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILE, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_SHARED_PREFS_KEY)) { 
			// valueOf throws if the stored text is not an enum name. Only setStatus writes this
			// key.
			result = PlaylistStatus.valueOf(settings.getString(STATUS_SHARED_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Reads the persisted status, not the field, so it shows the last stage written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent refresh = new Intent(PLAYLIST_MANAGER_LOAD_ACTION, null, context, Audio503490_PlaylistManager.class);
		refresh.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
		// A max age of 0 forces a reload whatever the file's age.
		refresh.putExtra(PLAYLIST_MANAGER_MAX_AGE_MILLISECS_EXTRA, 0L);
		return refresh;
	}

	/**
	 * The status name is always sent; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
