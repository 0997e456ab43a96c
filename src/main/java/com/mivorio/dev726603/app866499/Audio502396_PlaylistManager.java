/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll progress through the static status
 * helpers. A loaded or expanded playlist becomes the static current playlist, which later expand
 * and save requests read. Cancel requests are caught in onStartCommand on the main thread, where
 * they flag the service and cancel the active loader or builder that the worker is using.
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

public class Audio502396_PlaylistManager extends IntentService {

	/**
	 * Only set to true, in onStartCommand; LOAD and EXPAND handling check it after their work to
	 * report a cancelled result.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last persisted by setStatus and supplies the EXTRA_STATUS value of
	 * outgoing broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save so the main thread can mark it cancelled;
	 * volatile because the worker thread writes it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared with callers of the accessors below; replaced after each successful
     * load or expand.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
    	Audio502396_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return Audio502396_PlaylistManager.currentPlaylist;
    }

    public Audio502396_PlaylistManager() {
		super("Audio502396_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
        	if (this.loader.isPending() || this.loader.isRunning()) {
            	this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        }
        if ((this.builder != null) && (this.builder.isPending() || this.builder.isRunning())) {
        	this.builder.cancel();
        }
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the running job; the intent is still queued,
        // and onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	this.cancelled = true;
            if (this.loader != null) {
            	this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.builder != null) {
            	this.builder.cancel();
            }
            stopSelf();
        }
        
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age falls back to one day; createLoadIntent passes 0, which turns
                // the staleness check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelled || ((this.loader != null) && (this.loader.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist == null) {
				        Intent outBroadcast = new Intent();
				        outBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
				        // or ERROR_LOADING.
				        outBroadcast.putExtra(EXTRA_STATUS, this.status.name());
				        outBroadcast.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(outBroadcast);
					} else if (playlist != null) {
						Audio502396_PlaylistManager.currentPlaylist = playlist;
				        Intent outBroadcast = new Intent();
				        outBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        outBroadcast.putExtra(EXTRA_FILENAME, filename);
				        outBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(outBroadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist original = Audio502396_PlaylistManager.currentPlaylist;
				if (original != null) {
					String playlistId = original.id;
		            int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A missing filename passes this check, so with the flag set the later save
		            // fails with ERROR_SAVING; an empty filename skips saving.
		            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		            Playlist playlist = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, original.id);
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand or onDestroy can cancel the build
							// while addTracks is running.
							this.builder = new Playlist.PlaylistBuilder(original.id, original.title);
							if (this.builder != null) {
					            String[] files = res.getStringArray(resIdFiles);
					            String[] titles = res.getStringArray(resIdTitles);
					            String[] descriptions = res.getStringArray(resIdDescriptions);
					            String[] types = res.getStringArray(resIdTypes);
					            this.builder.author = original.author;
					            this.builder.imageUrl = original.imageUrl;
					            this.builder.description = original.description;
					            this.builder.link = original.link;
					            playlist = this.builder.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel seen before building was already reported with CANCELLED_EXPANDING,
					// so it is not reported a second time.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported above
					} else if ((this.builder != null) && (this.builder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the current playlist is replaced and
							// the expanded broadcast is sent.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
						        Intent outBroadcast = new Intent();
						        outBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio502396_PlaylistManager.currentPlaylist = playlist;
						        outBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        broadcastManager.sendBroadcast(outBroadcast);
							}
							// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
							// so EXPANDED is not the final status in this case.
							if (saveAfterExpanding) {
								this.savePlaylist(playlist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// With no current playlist, or no filename, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(Audio502396_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do as onStartCommand will have handled things
			}
		}
	}
	
	/**
	 * Returns the playlist only when the load succeeds and is fresh enough; otherwise it returns
	 * null and leaves the reason in the status (STALE, NOT_FOUND or ERROR_LOADING), while a
	 * cancelled load leaves LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// Cancelled or failed: no playlist
					if (this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - this.loader.lastModified;
					// A max age of 0 or less disables the check; a negative age, meaning a
					// modified time in the future, also counts as stale. Example: max age
					// 86,400,000 and age 90,000,000 give STALE and a null result.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
	 * through a loader that wraps the playlist and broadcasts either saved or error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field here is why onDestroy skips cancelling the loader while
			// the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
			        Intent outBroadcast = new Intent();
			        outBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        outBroadcast.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(outBroadcast);
				} catch (IOException ex) {
					ex.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes the preference synchronously, so getStatus in another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PRIVATE_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
	 * back to its constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper w) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = w.getSharedPreferences(PRIVATE_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
	        if (prefs.contains(PREF_STATUS)) {
	        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	        }
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper w) {
		return getStatus(w) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = getStatus(w);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = getStatus(w);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Max age 0 means a load started from this intent never reports STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio502396_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Carries the current status so receivers can tell which step failed or was cancelled;
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
	        broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
	}

	private static final String PRIVATE_PREFS_FILE = "com.mivorio.dev726603.app866499.Audio502396.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() {
    	return "com.mivorio.dev726603.app866499.Audio502396.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev726603.app866499.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 1 day

}
