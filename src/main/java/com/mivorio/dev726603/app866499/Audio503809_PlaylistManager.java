/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. onStartCommand handles ACTION_CANCEL at once on the main
 * thread: it sets a flag and cancels the current loader and builder. onHandleIntent processes the
 * queued requests one at a time. A load reads a file through Playlist.PlaylistLoader and accepts
 * it only if it is young enough. An expand rebuilds the last playlist with tracks from
 * string-array resources and may then save it, and a save writes the last playlist to a file. The
 * static lastPlaylist carries each result to later requests, and every status change is stored in
 * shared preferences so other components can poll it through getStatus.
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

public class Audio503809_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String PREFS_NAME = "com.mivorio.dev726603.app866499.Audio503809.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev726603.app866499.PlaylistManager.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * The worker thread writes this, and the main thread reads or cancels it in onStartCommand and
	 * onDestroy, hence volatile. loadPlaylist and savePlaylist each replace it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader pl;
    private volatile Playlist.PlaylistBuilder pb;
    /**
     * Static, so it outlives a single service instance. A LOAD or EXPAND stores its result here
     * for later EXPAND and SAVE requests and for package callers.
     */
    private static Playlist lastPlaylist;
    /**
     * Holds the value setStatus last stored. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * ACTION_CANCEL sets this on the main thread, and the worker checks it after a load and before
     * an expand. Nothing in this class clears it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static void setLastPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }
    
    static Playlist getLastPlaylist() {
    	return lastPlaylist;
    }
    
	public Audio503809_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio503809_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so that onHandleIntent, which runs only after onCreate, can send
		// broadcasts. LocalBroadcastManager delivers them only inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, pl is the saver, so it is left running to let the write finish. Otherwise
		// a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (pl != null) {
				if (pl.isPending() || pl.isRunning()) {
					pl.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (pb != null) {
			if (pb.isPending() || pb.isRunning()) {
				pb.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is passed to super unchanged.
		if (intent !=null) {
		    final String action = intent.getAction();
		    // This runs on the main thread as soon as the intent arrives, so it can stop work that
		    // onHandleIntent is busy with. super still queues the intent, and onHandleIntent
		    // ignores it.
		    if (ACTION_CANCEL.equals(action)) {
		        cancelled = true;
		        if (pl != null) {
		        	pl.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		        }
		        if (pb != null) {
		        	pb.cancel();
		        }
		        // stopSelf asks the system to stop the service, which leads to onDestroy.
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
		    	// Default maximum age is one day.
		    	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		    	// With an empty or missing file name, no load is attempted and the error broadcast
		    	// carries ERROR_LOADING.
		    	if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    	else {
			        final Playlist p = loadPlaylist(filename, maxAge);
			        // Cancellation is checked before the result, so a cancel that arrives during
			        // loading yields CANCELLED_LOADING even if a playlist came back.
			        if (cancelled || (pl != null && pl.isCancelled()) || (pb != null && pb.isCancelled())) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
			        }
			        else if (p != null) {
				        if (p != null) {
				        	Intent intentResult = new Intent();
				        	intentResult.setAction(ACTION_PLAYLIST_LOADED);
				        	intentResult.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Stored before the broadcast, so receivers that call getLastPlaylist
				        	// on PLAYLIST_LOADED see it.
				        	setLastPlaylist(p);
					        intentResult.putExtra(EXTRA_FILENAME, filename);
					        intentResult.putExtra(EXTRA_PLAYLIST_ID, p.id);
					        broadcastManager.sendBroadcast(intentResult);
				        }
			        }
			        else {
			        	Intent intentResult = new Intent();
			        	intentResult.setAction(ACTION_PLAYLIST_NOT_LOADED);
			        	intentResult.addCategory(Intent.CATEGORY_DEFAULT);
			        	// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			        	intentResult.putExtra(EXTRA_STATUS, status.name());
			            intentResult.putExtra(EXTRA_FILENAME, filename);
			        	broadcastManager.sendBroadcast(intentResult);
			        }
		    	}
		    }
		    else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	final Playlist oldPlaylist = getLastPlaylist();
		    	String oldId = null;
		    	Playlist newPlaylist = null;
		    	// Expanding needs a playlist from an earlier load or expand. Without one the
		    	// result is ERROR_EXPANDING with no id.
		    	if (oldPlaylist != null) {
		    		oldId = oldPlaylist.id;
		    		// A missing resource extra defaults to 0, which getStringArray cannot resolve,
		    		// so it throws Resources.NotFoundException.
		    		final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// Saving needs the extra set to true. A null file name passes the empty-string
		    		// test here, and savePlaylist then reports ERROR_SAVING.
		    		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, oldPlaylist.id);
			        	return;
		    		}
			        else if (oldPlaylist != null) {
			        	final Resources resources = this.getResources();
			        	if (resources != null) {
				        	// The new playlist keeps the old id and name, and the lines below copy
				        	// its details and its shuffle and repeat modes.
				        	this.pb = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
				        	if (pb != null) {
					        	final String[] files = resources.getStringArray(filesRes);
					        	final String[] titles = resources.getStringArray(titlesRes);
					        	final String[] descriptions = resources.getStringArray(descriptionsRes);
					        	final String[] trackTypes = resources.getStringArray(trackTypesRes);
					        	pb.description = oldPlaylist.description;
					        	pb.shuffleMode = oldPlaylist.shuffleMode;
					        	pb.author = oldPlaylist.author;
					        	pb.repeatMode = oldPlaylist.repeatMode;
			        			newPlaylist = pb.addTracks(files, titles, descriptions, trackTypes).build();
				        	}
			        	}
			        }
		    		// The builder's own cancelled state decides, since a cancel can arrive while
		    		// addTracks or build is running.
		    		if (pb != null && pb.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, oldId);
		    		}
			        else if (newPlaylist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
				        // The service is told about the new playlist before lastPlaylist is
				        // switched and the new one is announced.
				        AudioService.onPlaylistExpanded(newPlaylist);
				        if (newPlaylist != null) {
				        	Intent intentResult = new Intent();
				        	intentResult.setAction(ACTION_PLAYLIST_EXPANDED);
				        	intentResult.addCategory(Intent.CATEGORY_DEFAULT);
				        	setLastPlaylist(newPlaylist);
					        intentResult.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					        broadcastManager.sendBroadcast(intentResult);
				        }
				        // Runs on the same worker thread after the expanded broadcast, moving
				        // status through SAVING to SAVED or ERROR_SAVING.
				        if (saveAfterExpanding) {
				        	savePlaylist(newPlaylist, filename);
				        }
			        }
			        else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, oldId);
			        }
		    	}
		    	else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);	
		    	}
		    }
		    else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	// Saves whatever the last load or expand left. If there is none, savePlaylist
		    	// reports ERROR_SAVING.
		    	final Playlist playlist = getLastPlaylist();
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(playlist, filename);
		    }
		    else if (ACTION_CANCEL.equals(action)) {
		    	// Cancelling is handled in onStartCommand.
		    }
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		pl = new Playlist.PlaylistLoader();
    	if (pl != null) {
    		try {
    			// The time is taken before load, so a slow load does not count toward the age.
    			long now = System.currentTimeMillis();
    			pl.load(this, filename);
    			if (!pl.isCancelled() && !pl.hasFailed()) {
					long age = now - pl.lastModified;
					// A maxAge of zero or less turns off the age check. Example: lastModified two
					// days ago with the default one-day maxAge gives age 172800000 > 86400000, so
					// the result is STALE and null is returned. A negative age, from a timestamp
					// ahead of the clock, is also STALE unless the check is off.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						p = pl.toPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
				        // AudioService learns of the playlist here, before onHandleIntent checks
				        // for cancellation and broadcasts.
				        AudioService.onPlaylistLoaded(p);
					}
					else {
		    			setStatus(PlaylistStatus.STALE);
					}
    			}    			
    			else if (pl.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so it must be caught first
    			// to yield NOT_FOUND.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	} 
    	return p;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
	    	// The loader wraps the playlist for writing and replaces pl, so onDestroy and
	    	// ACTION_CANCEL act on this saver.
	    	pl = new Playlist.PlaylistLoader(playlist);
	    	if (pl != null) {
	    		try {
					pl.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		        	Intent intentResult = new Intent();
		        	intentResult.setAction(ACTION_PLAYLIST_SAVED);
		        	intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		            intentResult.putExtra(EXTRA_FILENAME, filename);
		        	broadcastManager.sendBroadcast(intentResult);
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
		// commit writes synchronously, so getStatus called from another component sees the new
		// value once this returns.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// Without a stored value the result is UNKNOWN. setStatus stores status.name(), which
			// valueOf maps back to the constant.
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is loaded however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Audio503809_PlaylistManager.ACTION_LOAD, 
    			null, context, Audio503809_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reads the status field, so callers set the error status first. The file name and id are
    	// added only when they are non-null.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);	
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
    	}
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Every action and broadcast name above shares this prefix; the extras do not, since they use
	 * EXTRA_PREFIX.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
