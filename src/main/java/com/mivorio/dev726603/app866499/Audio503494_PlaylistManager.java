/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from the intent action. Each job records its progress in a PlaylistStatus that
 * setStatus keeps both in a field and in shared preferences, so other components can poll it
 * through the static readStatus helpers. Results go out as local broadcasts carrying the file
 * name, playlist ID or status name. A successful load or expand replaces the static
 * currentPlaylist, and an expand starts from that playlist, so a load must come first. Cancel
 * requests are handled on the main thread and mark the active loader or builder cancelled.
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

/**
 * Extras use EXTRA_PREFIX, which lacks the Audio503494 segment that ACTION_PREFIX has, so the two
 * prefixes are not interchangeable.
 */
@SuppressWarnings("javadoc")
public class Audio503494_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev726603.app866499.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String SHARED_PREF_NAME = "com.mivorio.dev726603.app866499.Audio503494.PlaylistManager";
	
	private static final String STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader of the most recent load or save, so onStartCommand and onDestroy can cancel
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with package code
	 * through the accessors below.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio503494_PlaylistManager() {
		super("Audio503494_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio503494_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save reuses fileLoader, so it is left alone while SAVING to let the write finish.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			// Cancel in-progress loading
			if (fileLoader.isPending() || fileLoader.isRunning()) {
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			// Cancel in-progress expanding
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and runs them in order, so a cancel handled in
		// onHandleIntent would wait until the running job ended; checking it here on the main
		// thread lets it reach the loader or builder at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			// Cancel in-progress loading or expanding
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop this service
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, files older than 86,400,000 ms (one day) count as stale; zero or
				// less turns the check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				
				// Cancellation is checked after loading, because a cancel can arrive on the main
				// thread while loadPlaylist runs.
				if (cancelRequested
						|| (fileLoader != null && fileLoader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
					
				} else if (playlist == null) {
					// Report the status that explains why no playlist was loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set inside loadPlaylist tells receivers why: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set only on success, so a failed or stale load keeps the previous playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist
				final Playlist parentPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (parentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so cancel and error broadcasts can still name the playlist after expander
				// is replaced.
				final String playlistId = parentPlaylist.id;	// Save for broadcasting if fails for some reason
				
				// Extract parameters
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off here; a null name passes this test and
				// savePlaylist then reports ERROR_SAVING.
				boolean doSaveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Start expanding (can be cancelled by calling the expander's cancel method)
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentPlaylist.id);
					return;
					
				} else if (parentPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// Extract file names, titles, descriptions and track types from the resources
						expander = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.title);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Carry the parent playlist's state over to the expanded playlist
							expander.description = parentPlaylist.description;
							expander.imageUrl = parentPlaylist.imageUrl;
							expander.author = parentPlaylist.author;
							expander.link = parentPlaylist.link;
							// Append all new items, then build the expanded playlist
							expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation wins over a built result, so a playlist built after cancel is
				// dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
					
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
					
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service gets the new playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist!= null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// Also save the playlist if requested
					if (doSaveAfterExpanding) {
						// Runs on this same worker thread, so the SAVED or ERROR_SAVING broadcast
						// follows the EXPANDED one.
						savePlaylist(expandedPlaylist, fileName);
					}
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. The status
	 * records which, except that a cancelled read leaves LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Read the playlist file
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				long currTimeMs = System.currentTimeMillis();
				fileLoader.load(this, fileName);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// If we get a playlist, make sure it isn't stale
					long playlistAgeMs = currTimeMs - fileLoader.lastModified;
					if (maxAgeMillis <= 0 || (playlistAgeMs >= 0 && playlistAgeMs <= maxAgeMillis)) {
						// Create the playlist and pass it to the audio service
						playlist = fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The file is too old to use
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// The playlist file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				// Some unexpected problem occurred reading existing file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Broadcasts SAVED on success; every other path, including an IOException from the write, ends
	 * in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			// Nothing to save, or nowhere to save it
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
			
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces fileLoader, so onDestroy sees this saver and skips cancelling it while the
			// status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
				
			} else {
				try {
					fileLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
					
				} catch (IOException e) {
					// The playlist was not saved
					e.printStackTrace();
				}
			}
		}
		// Reached only when the write threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString(STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns the saved status, or UNKNOWN if not in preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Look for the value in shared preferences
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * True only while an expand job is in its EXPANDING phase; any end state clears it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Neither status counts once a job has reached FRESH, STALE, EXPANDED or an error.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets the maximum age to 0, which skips the staleness check, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio503494_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Sends the current status name so receivers can tell which failure or cancel occurred; the
	 * file name and playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String oldFileName, String oldPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (oldFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, oldFileName);
		}
		if (oldPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Every action and broadcast name starts with this prefix.
	 */
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
}
