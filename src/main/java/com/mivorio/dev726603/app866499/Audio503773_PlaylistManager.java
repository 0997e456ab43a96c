/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD reads a file
 * through Playlist.PlaylistLoader and checks its age, EXPAND builds a larger playlist on top of
 * the shared one from string-array resources, and SAVE writes the shared playlist to a file. The
 * static sharedPlaylist carries the latest loaded or expanded playlist between requests, so EXPAND
 * and SAVE rely on an earlier LOAD or EXPAND. Every step records a PlaylistStatus in a field and
 * in SharedPreferences, which the static getStatus helpers read.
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

public class Audio503773_PlaylistManager extends IntentService {
	/**
	 * Intent actions
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.";
	}
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Intent broadcasts
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";	
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * Intent extras
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Constants
	 */	
	private static final long DEFAULT_PLAYLIST_MAX_AGE =
		86400000;	// 1 day
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Once set it stays true for this service instance, so later LOAD and EXPAND requests in the
	 * same instance report cancellation.
	 */
	private volatile boolean								cancelled;
	/**
	 * savePlaylist also stores its saving loader here, which is why onDestroy leaves it alone
	 * while the status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader				loadTask;
	private volatile Playlist.PlaylistBuilder 				expandTask;
	/**
	 *  The most recently loaded or expanded playlist.
	 */
	private static Playlist									sharedPlaylist = null;
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it to
	 * fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus							status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager							broadcastManager;
	
	public Audio503773_PlaylistManager() {
		super("Audio503773_PlaylistManager");
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, so every broadcast helper can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress keeps its loader untouched; only a pending or running load or expand
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL can flag the current
		// task at once instead of waiting behind it. super still queues the intent, and
		// onHandleIntent then ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_PLAYLIST_MAX_AGE);
				// A null or empty filename skips loading and reports ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel flags outranks a result, so a loaded playlist is
					// dropped and CANCELLED_LOADING is broadcast instead.
					if (cancelled ||
						(loadTask != null && loadTask.isCancelled()) ||
						(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						onPlaylistLoaded(playlist, filename);
					}
					else {
						// The status sent here is whatever loadPlaylist() left behind: STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = sharedPlaylist;
				Playlist playlist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean save = false;
				// Without a shared playlist there is nothing to expand: ERROR_EXPANDING is
				// broadcast with neither filename nor id.
				if (basePlaylist != null) {
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					save = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes id and title from the base playlist, then copies
							// link, author, description and source. The tracks come from four
							// parallel resource arrays.
							expandTask = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (expandTask != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.link = basePlaylist.link;
								expandTask.author = basePlaylist.author;
								expandTask.description = basePlaylist.description;
								expandTask.source = basePlaylist.source;
								playlist = expandTask.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Checked after build so that a cancel arriving during the build still wins
					// over the result.
					if ((expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before onPlaylistExpanded()
						// replaces sharedPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						onPlaylistExpanded(playlist);
						// savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED
						// or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeds, is not cancelled and is fresh; otherwise it
	 * returns null and the status says why. A cancelled load sets no status here, leaving LOADING;
	 * the caller detects cancellation through isCancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			// Load the playlist
			try {
				// now is taken before the load. Example: with maxAge 86,400,000 and a file
				// modified two days earlier, age is 172,800,000 and the result is STALE. A
				// negative age (lastModified after now) is also STALE. maxAge 0 skips the check.
				final long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					// Load cancelled or failed. Return null
					if (loadTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Load finished and not cancelled
					long age = now - loadTask.lastModified;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// The file exists but is stale
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Get the loaded playlist
						playlist = loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onPlaylistLoaded stores it as
						// sharedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Cleared only after both the save and its broadcast succeed, so bad arguments and
		// IOExceptions both end in ERROR_SAVING with an error broadcast.
		boolean hasError = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader that writes it out, replacing any earlier load task
			// in the shared field.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				this.onPlaylistSaved(filename);
				hasError = false;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (hasError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * sharedPlaylist is replaced before the broadcast, so receivers that call getSharedPlaylist
	 * see the new playlist.
	 */
	private void onPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void onPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}		
	}

	private void onPlaylistSaved(String filename) {
		// SAVED is recorded before the broadcast, so a receiver that queries getStatus sees the
		// final state.
		setStatus(PlaylistStatus.SAVED);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Every caller runs on the worker thread, where the blocking commit() is acceptable; it stores
	 * the value before the caller continues.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored value rather than the field, so it works from any component and keeps
	 * answering after the service has stopped. A missing key gives UNKNOWN; an unknown name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// TODO better error handling if STATUS is not valid enum
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These predicates compare only the last stored status, so they report the state the service
	 * last recorded, not whether it is still running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any readable file loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio503773_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * EXTRA_STATUS is always attached from the current status; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
