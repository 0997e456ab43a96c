/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and records a PlaylistStatus in shared
 * preferences that other components can read through the static query methods. The process-wide
 * currentPlaylist links the actions: a successful load sets it, expand reads it and replaces it
 * with the built result, and save writes whatever it holds. EXPAND and SAVE therefore depend on an
 * earlier LOAD or setCurrentPlaylist. Cancel requests arrive on the main thread in onStartCommand
 * and reach running work through the volatile loader, expander and cancelled fields.
 */
package com.mivorio.dev726603.app866499;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Intent service to load, expand and save playlists
public class Audio503803_PlaylistManager extends IntentService {
	public Audio503803_PlaylistManager() {
		super("Audio503803_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result path sends through broadcastManager, and onCreate runs before any intent is
		// handled, so it must be set here.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the save in progress, so it is not marked cancelled. A
		// pending or running load or expand is stopped so the worker thread can finish early.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running on the worker thread instead of waiting behind it. Once set, cancelled
		// stays true for this service instance, so later loads and expansions in it report a
		// cancelled status.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio503803_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on and queued; onHandleIntent simply
		// returns for CANCEL.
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
			// Without the extra the age limit is AUTO_EXPIRE (86,400,000 ms); createLoadIntent
			// passes 0, which turns the age check off.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AUTO_EXPIRE);

			// If we can't figure out what we need to load skip out
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}

			// Cancellation is checked after the load returns. A cancelled load therefore reports
			// CANCELLED_LOADING and an error broadcast even if a playlist was produced.
			final Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, so a failed or cancelled load
					// leaves the previous playlist in place.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}

			// The status extra tells receivers why nothing loaded, for example STALE or NOT_FOUND
			// as set by loadPlaylistFile.
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on a snapshot of currentPlaylist. The four resource-id extras default to 0, so
			// callers must supply all of them.
			final Playlist playlist = currentPlaylist;
			// Nothing to expand without a current playlist
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			String playlistId = playlist.id;
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expansion needs the flag to be set. An empty filename turns it off,
			// while a missing filename reaches savePlaylist, which reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			// Skip out if our task has been unexpectedly cancelled
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The builder keeps the current playlist's id, title and metadata, but its
					// tracks come only from the four parallel string-array resources; the current
					// playlist's own tracks are not copied in. It is stored in the field so
					// onStartCommand and onDestroy can cancel it mid-build.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResourceId);
						final String[] titles = resources.getStringArray(titlesResourceId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.link = playlist.link;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel during the build is detected through the builder, and the error broadcast
			// carries the id captured before building.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is notified before the broadcast goes out and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				if (saveAfterExpanding) {
					// Reuses savePlaylist, which moves the status from EXPANDED to SAVING and then
					// to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
			return;
		}

		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
			return;
		}
	}

	/**
	 * Loads with a new loader kept in the field so it can be cancelled, then judges freshness by
	 * the file's last-modified time. Example: with a limit of 86,400,000 and a file modified two
	 * days ago, the age is 172,800,000, which exceeds the limit, so the status is STALE and null
	 * is returned. A modification time in the future gives a negative age and is also STALE, and a
	 * limit of 0 or less skips the check.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is captured before loading, so the duration of the load does not count
				// toward the file's age.
				final long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistFileAge = currentTimeMilliSecs - loader.lastModified;
					if (maxAgeMilliSecs > 0L && (playlistFileAge < 0L || playlistFileAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a loader that wraps it, reassigning the loader field so
	 * onDestroy leaves it alone while SAVING. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast; only success sends
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Updates the in-memory status and persists its enum name. commit writes synchronously, so
	 * getStatus called from another component after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;

		SharedPreferences prefs = getSharedPreferences(STATUS_KEY_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever written. The stored string must be a PlaylistStatus
	 * name, which setStatus ensures, since valueOf throws on any other value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(STATUS_KEY_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			theStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return theStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The max age of 0 makes the load accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio503803_PlaylistManager.class);
		intent.putExtra(Audio503803_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio503803_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reports the current status field, so each caller sets the error status first. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy on the main thread write or
	 * read them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and is shared between separate LOAD,
	 * EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist;

	// Time settings
	private static final long AUTO_EXPIRE = 60L * 60L * 24L * 1000L; // one day in milliseconds

	// Static accessors for the current playlist
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	// Public action broadcast strings
	public static String getActionPrefix() { return "com.mivorio.dev726603.app866499.Audio503803.PlaylistManager."; }
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Used as the shared preferences file name; STATUS is the single key stored inside it.
	 */
	private static final String STATUS_KEY_PREFIX = "com.mivorio.dev726603.app866499.Audio503803.PlaylistManager";
	private static final String STATUS = "STATUS";

	// public extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
