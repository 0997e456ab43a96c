/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through a
 * Playlist.PlaylistLoader, rejects it as stale past a maximum age, and publishes the result as the
 * static current playlist. An expand builds a new playlist from the current one plus four
 * string-array resources, and can then save it. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so other components can poll it through getStatus and the is…
 * helpers. Cancel requests are acted on in onStartCommand on the main thread, ahead of the queue,
 * by flagging the loader and expander that the worker checks.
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

public class Audio503732_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared prefix of every action and broadcast name, exposed through getActionPrefix, so a
	 * receiver can match all of them by prefix.
	 */
	private static final String ACTION_PREFIX="com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.";

	public static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";

	public static final String  BROADCAST_PLAYLIST_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String  BROADCAST_PLAYLIST_NOT_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String  BROADCAST_PLAYLIST_EXPANDED=ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String  BROADCAST_PLAYLIST_SAVED=ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String  BROADCAST_ERROR=ACTION_PREFIX+"broadcast.ERROR";

	/**
	 * Extra keys are built from the package name when the class loads. Requests and result
	 * broadcasts share the same keys, for example EXTRA_FILENAME in both LOAD and PLAYLIST_LOADED.
	 */
	public static final String EXTRA_FILENAME=Audio503732_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID=Audio503732_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID=Audio503732_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID=Audio503732_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID=Audio503732_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING=Audio503732_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS=Audio503732_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS=Audio503732_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID=Audio503732_PlaylistManager.class.getPackage().getName()+".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Static and shared by every instance of the service. It is replaced only after a load or
	 * expand that was not cancelled.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio503732_PlaylistManager() {
		super("Audio503732_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, playlistLoader holds the saver built in savePlaylist, so it is left alone.
		// The expander is cancelled in every state.
		if (status!=PlaylistStatus.SAVING) {
			if (playlistLoader!=null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the cancel action: sets the cancelled flag, cancels a running
	 * loader or expander and stops the service.
	 * @see android.content.Context#startService(Intent)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancelled flag is only ever set here, so it stays set for this service instance and
		// any later LOAD or EXPAND it handles reports cancelled.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled=true;
			if (playlistLoader!=null) {
				playlistLoader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander!=null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The super call still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			Playlist playlist=null;
			String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename!=null && !"".equals(filename)) {
					playlist=loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation from any of the three sources wins over a result. The playlist
					// is then not made current, although loadPlaylist may already have passed it
					// to AudioService.
					if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist!=null) {
							if (playlist!=null) {
								Intent loadedIntent=new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// A null playlist covers the STALE, NOT_FOUND and ERROR_LOADING cases,
							// and EXTRA_STATUS carries which one applied.
							Intent loadedIntent =new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				} else {
					// A missing or empty filename fails before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist=Audio503732_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist!=null) {
					String currentPlaylistId=currentPlaylist.id;
					// Each of the four extras defaults to 0 and is later passed to getStringArray,
					// which throws Resources.NotFoundException for an id that is not an array
					// resource. A caller must therefore supply all four.
					int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null and passes the empty-string test. For example,
					// with SAVE_AFTER_EXPANDING true and no filename, the save is attempted and
					// savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist!=null) {
							Resources resources=getResources();
							if (resources!=null) {
								// The builder takes the id and title from the current playlist,
								// and the lines below copy the remaining metadata before the
								// resource tracks are added.
								playlistExpander=new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
								if (playlistExpander!=null) {
									String[] files=resources.getStringArray(filesResId);
									String[] titles=resources.getStringArray(titlesResId);
									String[] descriptions=resources.getStringArray(descriptionsResId);
									String[] trackTypes=resources.getStringArray(trackTypesResId);
									playlistExpander.description=currentPlaylist.description;
									playlistExpander.imageUrl=currentPlaylist.imageUrl;
									playlistExpander.folder=currentPlaylist.folder;
									playlistExpander.author=currentPlaylist.author;
									playlist=playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives during addTracks or build wins, even if a playlist was
					// produced.
					if (playlistExpander!=null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before the broadcast goes
						// out and before it becomes current.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist!=null) {
							Intent expandedIntent=new Intent();
							expandedIntent.setAction(Audio503732_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs on the same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If there is none, or the filename is missing
				// or empty, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio503732_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				;	// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null unless the file loads, is not cancelled and is fresh, and sets the status that
	 * the caller reads. The age is now minus lastModified. With a maximum of 86400000 and a file
	 * modified 90000000 ms ago, the age exceeds the maximum, so the status becomes STALE. A
	 * negative age, meaning a modification time in the future, is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist=null;
		playlistLoader=new Playlist.PlaylistLoader();
		if (playlistLoader!=null) {
			try {
				long now=System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load leaves the status at LOADING. onHandleIntent detects the cancel
				// itself and sets CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age=now-playlistLoader.lastModified;
					if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist=playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader with a loader that wraps the playlist, which makes the save
			// the target of the cancel paths in onStartCommand.
			playlistLoader=new Playlist.PlaylistLoader(currentPlaylist);
			if (playlistLoader!=null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent=new Intent();
					savedIntent.setAction(Audio503732_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component after this returns
	 * sees the new value. The stored value outlives the service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		SharedPreferences sharedPreferences=getSharedPreferences("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences!=null) {
			SharedPreferences.Editor editor=sharedPreferences.edit();
			if (editor!=null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences=context.getSharedPreferences("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences!=null && sharedPreferences.contains("STATUS")) {
			status=PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)== PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		return (status== PlaylistStatus.LOADING ||
				status== PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		return (status== PlaylistStatus.SAVING ||
				status== PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes this load skip the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent=new Intent(ACTION_LOAD, null, context, Audio503732_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Every error broadcast carries the current status name, so receivers can tell which step
	 * failed. The filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent=new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
