/*
 * Runs playlist loading, expanding and saving one intent at a time on a background worker thread,
 * and reports each outcome through local broadcasts whose actions share the prefix from
 * getActionPrefix. A LOAD reads a playlist file, and the playlist is accepted only if it is fresh
 * enough. An EXPAND builds a full track list for the static current playlist from string-array
 * resources, and can then save it. A successful load or expand replaces the static current
 * playlist, which later EXPAND and SAVE requests read. Each status change is also written to
 * SharedPreferences, so other components can query it through getStatus. A CANCEL is handled on
 * the main thread and sets the volatile fields that the worker checks.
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

/**
 * This service is for background operations with Playlist objects
 */
public class Audio503704_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it; savePlaylist reuses this field for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by CANCEL and never cleared for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Static, so it is shared across service instances and outlives any one of them.
	 */
	private static Playlist currentPlaylist;

	public Audio503704_PlaylistManager() {
		super("Audio503704_PlaylistManager");
		// This only sets the in-memory value; the stored preference keeps its last value until
		// setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and every broadcast helper use this, and onCreate runs before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only cancel the loader if we are not saving
		if (status != PlaylistStatus.SAVING) {
			// A loader running while SAVING is doing the save, so it is left alone here; the
			// expander is cancelled in every status.
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					// Try to cancel as quickly as possible
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				// Try to cancel as quickly as possible
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect at once instead of waiting behind queued work; it is still passed to super and
		// reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ((Audio503704_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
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
	        if ((Audio503704_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// See if we can load from the cache
				final String filename = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which turns
				// off the staleness check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename ends the request with ERROR_LOADING; a null filename
				// is left out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the cached playlist
					final Playlist cachedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Do not continue if cancelled
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Checked after loadPlaylist returns, so a load cancelled midway is
						// reported as CANCELLED_LOADING rather than as not loaded.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} 
						
					// Non-null only when loadPlaylist found the file FRESH.
					if (cachedPlaylist != null) {
						// We have a cached playlist. Notify that we are done
						broadcastPlaylistLoaded(cachedPlaylist, filename);
					} else {
						// Notify that the playlist could not be loaded
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Audio503704_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						notLoadedIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ((Audio503704_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND reads the shared current playlist, and a null one ends in ERROR_EXPANDING
				// with no playlist id.
				Playlist expandingPlaylist = currentPlaylist;
				String contentId = null;
				Playlist expandedPlaylist = null;
				if (expandingPlaylist != null) {
					contentId = expandingPlaylist.id;
					final int resIdTrackUrls = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resIdTitles = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resIdDescriptions = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resIdTrackTypes = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else {
						// expand the playlist
						if (expandingPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the volatile field so that a CANCEL or onDestroy can
								// cancel it while addTracks is running.
								playlistExpander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);
								if (playlistExpander != null) {
									// Get the string array resources								
									final String[] audioUrls = res.getStringArray(resIdTrackUrls);
									final String[] audioTitles = res.getStringArray(resIdTitles);
									final String[] audioDescriptions = res.getStringArray(resIdDescriptions);
									final String[] audioTypes = res.getStringArray(resIdTrackTypes);
									Playlist.PlaylistBuilder builder = playlistExpander;
									builder.description = expandingPlaylist.description;
									builder.imageUrl = expandingPlaylist.imageUrl;
									builder.author = expandingPlaylist.author;
									builder.link = expandingPlaylist.link;
									expandedPlaylist = builder.addTracks(audioUrls, audioTitles, audioDescriptions, audioTypes).build();
								}
							}
						}
					}

					// Do not continue if cancelled
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, contentId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; the broadcast below also replaces the
						// current playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// Save the playlist now?
						if (saveAfterExpanding) {
							// Saving notification sent in the method below
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, contentId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, contentId);
				}	
			} else if ((Audio503704_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME"));
			} else if ((Audio503704_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Loads the playlist from the given file.
	 */
	private Playlist loadPlaylist(final String filename, long maxToleranceMillis) {
		// Returns a playlist only when the load is neither cancelled nor failed and the file is
		// fresh; in every other case it returns null and leaves the reason in status.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Was the cancel operation called?
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Just do nothing on a cancel
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - playlistLoader.lastModified;
					// Example: with a tolerance of 86400000 and lastModified 90000000 ms before
					// now, age exceeds it and the playlist is STALE; a negative age, meaning a
					// timestamp in the future, is stale as well; a tolerance of 0 or less accepts
					// any age.
					if (maxToleranceMillis > 0 && (age < 0 || age > maxToleranceMillis)) {
						// The playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist here; the LOADED broadcast is sent
					// later by onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				// The file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Unrecoverable error loading the playlist
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses the shared loader field, which onDestroy leaves running while status is
				// SAVING.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio503704_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);	
					// Returning skips the error path below, which is reached for a null playlist,
					// a null or empty filename, or an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// If we are here, an error happened
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Update manager status and save it for reference.
	 */
	private void setStatus(PlaylistStatus status) {
		// broadcastError reads this field for its STATUS extra, so setStatus must be called before
		// it.
		this.status = status;
		
		// The preferences file is named after the action prefix with its trailing dot removed;
		// commit writes synchronously, so getStatus callers see the new value at once.
		SharedPreferences prefs = getSharedPreferences(Audio503704_PlaylistManager.getActionPrefix().substring(0, Audio503704_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio503704_PlaylistManager.getActionPrefix().substring(0, Audio503704_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored value persists after the service stops, so it reflects the last recorded
			// state and not necessarily running work; valueOf throws if the stored string is not a
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static Intent createLoadIntent(Context context, final String filename) {
		Intent loadIntent = new Intent(Audio503704_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio503704_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check, so any successfully read file is accepted.
		loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns a prefix for broadcast and intent actions. Can be used for creating
	 * new filters and intents.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.";
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio503704_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", status.name());
		// Filename and playlist id are each added only when non-null; callers pass one or the
		// other.
		if (filename != null) {
			intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);	
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio503704_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before the broadcast is sent, so receivers calling
			// getCurrentPlaylist see the new one.
			setCurrentPlaylist(playlist);
			intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio503704_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			// Unlike the loaded broadcast, this one carries no filename.
			intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
