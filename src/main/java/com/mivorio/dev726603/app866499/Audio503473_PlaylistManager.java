/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * file, expands the current playlist from four string-array resources, or saves it to a file. Each
 * step records a PlaylistStatus in a volatile field and in a private SharedPreferences file, so
 * other components can poll it through getStatus and the is... helpers. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. The loaded or expanded
 * playlist is kept in a static field that later expand and save jobs read. A CANCEL intent is
 * acted on in onStartCommand on the main thread, so it can reach a job that is already running.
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

public class Audio503473_PlaylistManager extends IntentService {
	/**
	 * Both the request actions and the broadcast names start with this prefix, which
	 * getActionPrefix exposes to receivers.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev726603.app866499.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Holds the latest status under PREF_STATUS; getStatus reads it back by constant name.
	 */
	private static final String PREF_FILE = "com.mivorio.dev726603.app866499.Audio503473.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Sets the static playlist that the expand and save actions read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio503473_PlaylistManager() {
		super("Audio503473_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast is sent from onHandleIntent, which runs after
		// onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save, playlistLoader wraps the playlist being written (savePlaylistFile
		// replaces it), so it is not marked cancelled; the builder is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Checked after a load and before an expansion; nothing in this class resets it.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				// Get parameters from intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is missing;
				// newLoadIntent passes 0, which turns off the age check in loadPlaylistFile.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);

				if (filename != null && !("".equals(filename))) {
					// Load playlist
					playlist = loadPlaylistFile(filename, maxAgeMillis);

					// Cancellation is tested before the result, so a playlist that finished
					// loading just before a cancel is still dropped and CANCELLED_LOADING is
					// broadcast as an error.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
							this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylistFile left, such as NOT_FOUND, STALE
						// or ERROR_LOADING, so receivers can tell why there is no playlist.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String partialPlaylistId = currentPlaylist.id;
					// Get parameters from intent
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this check, because "".equals(null) is false;
					// savePlaylistFile rejects it later with ERROR_SAVING.
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Expand playlist
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in a field so onStartCommand and onDestroy can cancel it
							// while addTracks or build runs.
							this.playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id,
									currentPlaylist.title);
							if (this.playlistBuilder != null) {
								String[] filesArray = res.getStringArray(filesId);
								String[] titlesArray = res.getStringArray(titlesId);
								String[] descriptionsArray = res.getStringArray(descriptionsId);
								String[] trackTypesArray = res.getStringArray(trackTypesId);

								// Metadata is copied from the current playlist; only the tracks
								// come from the four parallel resource arrays.
								playlistBuilder.description = currentPlaylist.description;
								playlistBuilder.link = currentPlaylist.link;
								playlistBuilder.imageUrl = currentPlaylist.imageUrl;
								playlistBuilder.author = currentPlaylist.author;
								expandedPlaylist = this.playlistBuilder
										.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}

					// A cancelled builder wins over a built result, so the status is
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylistId);
					}
					else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist before the static field is
						// replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio503473_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}

						// The save runs in the same job, so the status goes from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylistFile(expandedPlaylist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, partialPlaylistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				// Get parameters from intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Uses the static playlist from an earlier load or expansion; if it is null,
				// savePlaylistFile reports ERROR_SAVING.
				savePlaylistFile(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, finds a stale file, or finds no file, and
	 * sets the matching status; a cancel leaves the status unchanged. The loader is kept in a
	 * field so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist playlist = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Leave playlist as null
				}
				else {
					// Check if playlist is stale
					long fileAge = now - playlistLoader.lastModified;
					// Example: with maxAge 86,400,000 and a file modified 25 hours ago, fileAge is
					// 90,000,000, which is greater than maxAge, so the result is STALE; a
					// modification time in the future (negative age) is also STALE; a maxAge of 0
					// or less skips the check.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						updateStatus(PlaylistStatus.STALE);
						// Leave playlist as null
					}
					else {
						playlist = playlistLoader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
				// Leave playlist as null
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
				// Leave playlist as null
			}
		}

		return playlist;
	}

	/**
	 * Only a successful save returns early after broadcasting PLAYLIST_SAVED; a null playlist, a
	 * null or empty filename, or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		try {
			if (playlist != null && filename != null && !("".equals(filename))) {
				updateStatus(PlaylistStatus.SAVING);

				// Replaces the loader field with one wrapping this playlist; onDestroy leaves it
				// uncancelled while the status is SAVING.
				this.playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					playlistLoader.save(this, filename);

					updateStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
					return;
				}
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void updateStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously on the worker thread, so a getStatus call made after
				// this returns sees the new value.
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; the stored name must match a PlaylistStatus
	 * constant, otherwise valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String namedValue = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(namedValue);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio503473_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 loads the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	// --------------------------------------------------------------------------
	// Notification of results
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells the receiver which step failed or was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	// --------------------------------------------------------------------------
	// Getters
	public static String getActionPrefix() { return ACTION_PREFIX; }

	// --------------------------------------------------------------------------
	// State
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * These are volatile because the worker thread writes them and onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so the playlist survives after the service stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
}
