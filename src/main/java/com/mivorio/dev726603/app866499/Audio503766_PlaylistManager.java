/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, picking the job
 * from the intent action and reporting each outcome as a local broadcast. A loaded or expanded
 * playlist is kept in a static field, so a later EXPAND or SAVE intent works on whatever an
 * earlier job left there. Each step writes a status both to a volatile field and to private shared
 * preferences, so other components can poll progress through the static status helpers. A CANCEL
 * intent is handled in onStartCommand on the main thread, where it flags the running loader or
 * builder before the worker checks them.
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
 * IntentService runs onHandleIntent for one intent at a time on its own worker thread, while
 * onStartCommand and onDestroy run on the main thread, which is why the fields shared by both are
 * volatile.
 */
public class Audio503766_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate and used by every broadcast, so no broadcast can be sent before onCreate has
	 * run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance and an EXPAND or SAVE arriving after the
	 * service stopped still finds the playlist while the process lives.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * broadcastError and the not-loaded broadcast send this value, so setStatus must run before
	 * them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so a cancel only reaches the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Replaced by each expand; LOAD also checks this builder when deciding whether it was
	 * cancelled.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	public Audio503766_PlaylistManager() {
        super("Audio503766_PlaylistManager");
	}

    static void setLastPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }
    
    static Playlist getLastPlaylist() {
    	return lastPlaylist;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not flagged as
		// cancelled; a pending or running expansion is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled on arrival rather than in onHandleIntent, because queued intents wait
		// behind the running job and would only be seen after it finished.
		if (intent != null && "com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent reaches its
		// empty branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.action.LOAD".equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent
			// always passes 0, which turns the age check off.
			final long maxAge = intent.getLongExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			// A null filename is reported with no filename extra, because broadcastError skips
			// null values.
			if (playlistFilename == null || "".equals(playlistFilename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(playlistFilename, null);
				return;
			}
			final Playlist playlist = this.loadPlaylist(playlistFilename, maxAge);
			// Checked after loading because a cancel can arrive from the main thread while the
			// load runs; the builder tested here may be left over from an earlier EXPAND in this
			// instance.
			if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(playlistFilename, null);
				return;
			}
			// The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
			// ERROR_LOADING, so receivers can tell why nothing was loaded.
			if (playlist == null) {
				// Broadcast that the playlist was not loaded
				Intent broadcast = new Intent();
		 		broadcast.setAction("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		 		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		 		broadcast.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", this.status.name());
		 		broadcast.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", playlistFilename);
		 		this.broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
		 		Intent broadcast = new Intent();
		 		broadcast.setAction("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.PLAYLIST_LOADED");
		 		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		 		// keep the playlist for later retrieval
		 		Audio503766_PlaylistManager.setLastPlaylist(playlist);
		 		broadcast.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", playlistFilename);
				// Only the id travels in the broadcast; receivers get the object through
				// getLastPlaylist, so the static field is set before sending.
				broadcast.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		 		this.broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if ("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Start from the last playlist and expand the given resources in it
			final Playlist playlist = Audio503766_PlaylistManager.getLastPlaylist();
			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			// Kept so error broadcasts can name the source playlist.
			final String srcPlaylistId = playlist.id;
			// An absent extra gives 0, which is not a valid resource id, so getStringArray in
			// expandPlaylist would throw Resources.NotFoundException.
			final int filesResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String playlistFilenameSaveTo = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
			// Saving is requested only when the flag is true and the filename is not empty; a
			// missing filename is rejected later by savePlaylist with ERROR_SAVING.
			final boolean saveAfterExpand = !"".equals(playlistFilenameSaveTo) && intent.getBooleanExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			final Playlist expandedPlaylist;
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlist.id);
				return;
			} else {
				expandedPlaylist = this.expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
			}
			// cancelled?
			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, srcPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				// The order is status, hand-off to AudioService, storing the playlist,
				// broadcasting, then the optional save, so listeners hear of the expansion before
				// any save status.
				this.setStatus(PlaylistStatus.EXPANDED);
				// Pass the expanded playlist to the service
				AudioService.onPlaylistExpanded(expandedPlaylist);
		 		// Inform listeners that the playlist has been expanded
				if (expandedPlaylist != null) {
			 		Intent broadcast = new Intent();
			 		broadcast.setAction("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			 		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			 		// keep the playlist for later retrieval
			 		Audio503766_PlaylistManager.setLastPlaylist(expandedPlaylist);
			 		broadcast.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			 		this.broadcastManager.sendBroadcast(broadcast);
				}
				
				if (saveAfterExpand) {
					this.savePlaylist(expandedPlaylist, playlistFilenameSaveTo);
				}
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, srcPlaylistId);
			}
		}
		else if ("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever the last load or expand stored; if nothing was stored, savePlaylist
			// reports ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			final String playlistFilenameSaveTo = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME");
			final Playlist playlist = Audio503766_PlaylistManager.getLastPlaylist();
			this.savePlaylist(playlist, playlistFilenameSaveTo);
		}
		else if ("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
        return;
    }
	
	/**
	 * Load a playlist file and return the Playlist that it contains.
	 * If the loaded file is older than maxAge milliseconds, null is returned.
	 * @param maxAge maximum age of the file in milliseconds
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
		// Stored in the field before load starts so a CANCEL arriving mid-load can flag this
		// loader.
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.playlistLoader != null) {
			// Open the file
			try {
				// Remember the time now to later compare against the file's modification time
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, playlistFilename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					// Check the last modified time of the file
					final long age = now - this.playlistLoader.lastModified;
					// With maxAge 86,400,000 and a file modified 25 hours ago, age is 90,000,000,
					// above the limit, so the status becomes STALE and null is returned; a
					// negative age means a modification time in the future and is also stale, and
					// a maxAge of 0 or less skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// The playlist file is outdated
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						// There is a fresh playlist file
						// convert it to a Playlist
						playlist = this.playlistLoader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// Called before the caller checks for cancellation, so AudioService may
						// receive a playlist that the LOAD job then reports as CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!this.playlistLoader.isCancelled()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
	        catch (FileNotFoundException e) {
	        	this.setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
	        	this.setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}
	
	private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId) {
		final Resources res = this.getResources();
		if (playlist == null || res == null) {
			return null;
		}
		// Expand the playlist
		this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
		if (this.playlistExpander == null) {
			return null;
		}
		final String[] files = res.getStringArray(filesResId);
		final String[] titles = res.getStringArray(titlesResId);
		final String[] descriptions = res.getStringArray(descriptionsResId);
		final String[] trackTypes = res.getStringArray(trackTypesResId);
		// Copy parameters from the source playlist
		this.playlistExpander.description = playlist.description;
		this.playlistExpander.imageUrl = playlist.imageUrl;
		this.playlistExpander.author = playlist.author;
		this.playlistExpander.link = playlist.link;
		// All four resource arrays go to the builder together; how their entries are paired is
		// decided by addTracks.
		final Playlist playlistWithAllFiles = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		return playlistWithAllFiles;
	}
	
	/**
	 * Writes the given playlist to the named file
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		// A missing playlist or filename is reported without touching the file system.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so a later onDestroy during SAVING leaves this loader running.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null) {
			return;
		}
		try {
			this.playlistLoader.save(this, playlistFilename);
			this.setStatus(PlaylistStatus.SAVED);
			// inform others about the save
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", playlistFilename);
			this.broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw an IOException; success returns early after its broadcast.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(playlistFilename, null);
	}
	
    /**
     * This is the prefix of the action and broadcast names only. Extras use
     * "com.mivorio.dev726603.app866499.PlaylistManager.extra.".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.";
    }
    
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", status.name());
		// commit writes synchronously on the worker thread, so a getStatus call made after this
		// returns sees the new value.
		editor.commit();
	}

	/**
	 * Preferences persist across process restarts, so the value read here can be left from an
	 * earlier run; a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status was ever written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) {
			return status;
		}
		if (!prefs.contains("STATUS")) {
			return status;
		}
		status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.action.LOAD", null, context, Audio503766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
	}
    
	/**
	 * Broadcast an error message to listeners
	 */
	private void broadcastError(String filename, String playlistId) {
		// The broadcast carries the current status, and adds filename and playlist id only when
		// they are not null.
		Intent broadcast = new Intent();
 		broadcast.setAction("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.ERROR");
 		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
 		broadcast.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS", this.status.name());
 		if (filename != null) {
 			broadcast.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", filename);
 		}
 		if (playlistId != null) {
 			broadcast.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.PLAYLIST_ID", playlistId);
 		}
 		this.broadcastManager.sendBroadcast(broadcast);
	}
}
