/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. A LOAD intent reads a saved playlist file and
 * drops it when its age is outside a maximum. An EXPAND intent rebuilds the current playlist with
 * tracks from four resource string arrays and may save the result. A SAVE intent writes the
 * current playlist to a file. The latest status is kept both in a field and in private shared
 * preferences, so the static helpers can read it from any ContextWrapper, and the loaded or
 * expanded playlist is held in a static field reached through its accessors.
 */
package com.mivorio.dev726603.app866499;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev726603.app866499.Playlist.PlaylistBuilder;
import com.mivorio.dev726603.app866499.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio503770_PlaylistManager extends IntentService {
	/**
	 * Action names share this prefix, which ends with a dot; prefsName below is the same string
	 * without that final dot.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use their own prefix rather than ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev726603.app866499.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Drops the last character, the trailing dot, so a prefix ending in "PlaylistManager." gives a
	 * preferences file named with "PlaylistManager".
	 */
	private static final String prefsName = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives any one service instance; LOAD and EXPAND write it, while
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Each load, save or expand replaces these, and the main thread reads them in onStartCommand
	 * and onDestroy to cancel the running job.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Set on the main thread by a CANCEL intent and checked by LOAD and EXPAND once their work
	 * returns.
	 */
	private volatile boolean cancelled;

	public Audio503770_PlaylistManager() {
		super("Audio503770_PlaylistManager");
	}
	
	private LocalBroadcastManager broadcastManager;

	// This method is called on the main thread.
	@Override public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs,
		// which onCreate ensures.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// This method is called on the main thread.
	@Override public void onDestroy() {
		// The load is not cancelled while the status is SAVING, since playlistLoader then holds
		// the instance built by savePlaylist.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// This method is called on the main thread.
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because IntentService runs intents one by one, so a cancel
		// queued behind a running load would only be handled after that load finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}

		// The cancel intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// This method is called on a worker thread (i.e., not on the main thread).
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; createLoadIntent
				// passes 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancelled loader makes loadPlaylist return null while leaving the status
					// at LOADING, so the cancel must be checked before the null case, or it would
					// be reported as PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast goes out, so receivers
							// can fetch the playlist with getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why there is no playlist: STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than ""; a null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandingPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder takes the id and title here, the remaining metadata
								// is copied below, and the tracks come from four parallel string
								// arrays.
								playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
								if (playlistExpander != null) {
									final String[] entryFiles = resources.getStringArray(filesResourceId);
									final String[] entryTitles = resources.getStringArray(titlesResourceId);
									final String[] entryDescriptions = resources.getStringArray(descriptionsResourceId);
									final String[] entryTrackTypes = resources.getStringArray(trackTypesResourceId);

									playlistExpander.description = playlist.description;
									playlistExpander.link = playlist.link;
									playlistExpander.folder = playlist.folder;
									playlistExpander.author = playlist.author;
									expandingPlaylist = playlistExpander.addTracks(entryFiles, entryTitles, entryDescriptions, entryTrackTypes).build();
								}
							}
						}
					}

					// A cancel issued from the main thread while the builder ran is caught here,
					// before the built playlist is used.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandingPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which also becomes
						// currentPlaylist.
						AudioService.onPlaylistExpanded(expandingPlaylist);
						if (expandingPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandingPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving replaces the EXPANDED status with SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(expandingPlaylist, savePlaylistFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; with no playlist, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(currentPlaylist, savePlaylistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Already done in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error. The
	 * status records which one, except a cancel, which leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so that onStartCommand and onDestroy can cancel it from the main
		// thread while load runs.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// began.
				final long timeBeforeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					playlist = null;
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, with maxAgeMillis 86,400,000 and a file last modified
					// 90,000,000 ms before the load, the age exceeds the limit and the result is
					// STALE; a negative age, meaning a modification time after the load began, is
					// also STALE; a maxAgeMillis of 0 or less skips both checks.
					final long ageMillis = timeBeforeMillis - playlistLoader.lastModified;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) { // Playlist exists but is stale
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else { // Playlist exists and is fresh
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists; stale, missing or
						// failed loads do not reach it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the playlistLoader field, so a CANCEL during a save sets this
			// loader's state to CANCELLED.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// commit writes the preferences before returning, so other components calling getStatus
		// see the new value once setStatus returns.
		final SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) { 
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS, status.name());
				edit.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper p) {
		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // Assume unknown if we can't get application preferences
		
		final SharedPreferences prefs = p.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper p) { return getStatus(p) == PlaylistStatus.EXPANDING; }

	/**
	 * These helpers read the preferences rather than the field, so callers need only a
	 * ContextWrapper, not the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper p) {
		final PlaylistStatus status = getStatus(p);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper p) {
		final PlaylistStatus status = getStatus(p);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context c, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, c, Audio503770_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check, so any readable file loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which tells receivers which failure or
		// cancel occurred.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The returned prefix includes its trailing dot.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
