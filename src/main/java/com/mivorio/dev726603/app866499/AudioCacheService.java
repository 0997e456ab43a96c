/*
 * Keeps a map from remote audio URIs to local cached files, and drives separate downloader, saver,
 * loader and updater services by intent, updating the map from their local broadcasts. Requests
 * arrive as start intents in onStartCommand or as direct calls through the binder. The active map
 * is cacheMap, owned by currentFileName; a static table keyed by file name hands maps to the
 * saver, receives loaded ones and parks dormant ones. Each queued download raises activeDownloads
 * and enters the foreground; receivers lower the count and, at zero, save the map if it changed
 * and leave the foreground.
 */
package com.mivorio.dev726603.app866499;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the local audio cache
 * 
 * Runs in the foreground while downloads are active
 * 
 */

public class AudioCacheService extends Service implements CacheBinding
{
	/**
	 * Name of the saved file the active cacheMap belongs to. Empty means no file is chosen yet,
	 * and switchFile then merges rather than parks. It is also sent with each download and cancel
	 * so receivers can tell whether a broadcast belongs to the current map.
	 */
	private String currentFileName = "";
	/**
	 * File to load once the saver finishes. Each saver outcome starts a load for it when it is
	 * non-empty, then clears it. startLoader and the loader receiver clear it when that same file
	 * is loaded.
	 */
	private String nextFileName = "";
	/**
	 * Name of the file the saver is writing. startSaver skips a second request for the same name
	 * while it is set. Only a SAVED, CANCELLED or ERROR broadcast carrying exactly this name
	 * clears it.
	 */
	private String savingFile;
	/**
	 * Name of the file the loader is reading. startLoader skips a repeat request for it. Only the
	 * loader outcomes for this name, or a plain LOADED for the current file, clear it.
	 */
	private String loadingFile;
	/**
	 * Set in onCreate. It both registers the four receivers and sends every status broadcast, so
	 * any broadcast helper called before onCreate has nothing to send through.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second listener. statusListener calls it after its own STATUS_CHANGE broadcast, so
     * it sees the same key and status in the same order.
     */
    private StatusListener externalStatusListener;
	
	/**
	 * isDirty compares these two stamps. Example: a change at 1000 ms and a save at 1200 ms is
	 * clean. A further change at 1300 ms makes the map dirty until the next SAVED.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	
	/**
	 * Static, so it is shared by every instance of this service in the process and outlives
	 * onDestroy. It is created lazily as a ConcurrentHashMap. The saver intent carries only a file
	 * name, so startSaver puts the map here under that name first. Loaded maps are also looked up
	 * here by name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Attached to every map that becomes current. It turns each removal outcome into either a
	 * DELETED broadcast or an ERROR broadcast with a formatted message.
	 */
	private AudioCacheMap.FileRemovalListener deleteListener = new AudioCacheMap.FileRemovalListener() {
		@Override
		public final void onFileRemoved(String fromUri, String toPath, boolean success) {
			// When success is false, the message embeds toPath through the unable_to_delete_file
			// string resource.
			if (success) {
				AudioCacheService.this.broadcastDeleted(fromUri, toPath);
			}
			else {
				AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * The field initializer runs before onCreate, so a map exists when onCreate runs. onDestroy
	 * sets it to null, which is why most public methods check for null first.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Attached to the current map. Every status change goes through here, so this is the single
	 * place that marks the map changed for isDirty.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			// Stamping the change time here is what makes isDirty true. A later save then has
			// something to write.
			lastChangeTime = System.currentTimeMillis();

			android.support.v4.content.LocalBroadcastManager 
				manager = broadcastManager;
			// Broadcast to display status updates in (or out) of the app
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev726603.app866499.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The enum constant name is sent as a String, for example DOWNLOADING, so receivers
			// need not share the enum instance.
			intent.putExtra("com.mivorio.dev726603.app866499.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev726603.app866499.extra.FILE", key);
			manager.sendBroadcast(intent);
			
			// Pass changes to external listener (if there is one)
			if (externalStatusListener != null) {
				externalStatusListener.onStatusChanged(key, status);
			}
		};
	};

	private NotificationManager notificationManager;
	/**
	 * Created lazily and shared by startDownload and the PROGRESS handler. Both therefore update
	 * one notification under one id.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Count of downloads this service queued and has not yet seen finish. The receivers clamp it
	 * at zero and leave the foreground when it reaches zero.
	 */
	private int activeDownloads;
	
	@Override
	public void onCreate()
	{
		// Everything below must run before any command or bind is handled, because the receivers
		// and broadcastManager are used by all of them.
		super.onCreate();
		
		// Cache BroadcastManager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		// Cache NotificationManager and set up channel
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android 8.0. The id audio_cache must match the one
		// passed to the builder in getNotificationBuilder, or the notification has no channel
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			// Low importance shows the notification without sound. The settings below also keep it
			// off the lock screen, off the launcher badge, and free of lights and vibration.
			int importance = NotificationManager.IMPORTANCE_LOW;
			
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// Makes sure a usable map, not the shared EMPTY instance, is current before the status
		// listener is attached to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		// Without this, status changes on the map would neither broadcast nor stamp
		// lastChangeTime, so nothing would ever look dirty.
		cacheMap.statusListener = statusListener;

		// Register downloader broadcast receiver
		String actionDownloaded = "com.mivorio.dev726603.app866499.FileDownloader.broadcast.DOWNLOADED";
		// Each receiver is registered at most once per instance, and onDestroy unregisters and
		// nulls it. Each filter lists exactly the actions its onReceive branches on.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(actionDownloaded);
            filter.addAction("com.mivorio.dev726603.app866499.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev726603.app866499.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev726603.app866499.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev726603.app866499.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev726603.app866499.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev726603.app866499.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the in-progress save marker, so the first startSaver call for any name is
                // not skipped.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev726603.app866499.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev726603.app866499.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears the in-progress load marker, so the first startLoader call for any name
                // goes ahead.
                loadingFile = "";
            }
        }

		// Register updater receiver
		if (updaterReceiver == null) {
			// The updater's SAVED action string differs from the saver's, so the two receivers
			// never handle each other's results.
			IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev726603.app866499.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev726603.app866499.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start intent must carry an action, because it is compared with equals below. The
		// action strings are matched exactly.
		String action = intent.getAction();
		// START and SET_ITEM need no further handling here
		if (!action.equals("com.mivorio.dev726603.app866499.AudioCache.action.START")) {
			if (action.equals("com.mivorio.dev726603.app866499.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FILENAME");
				// A missing or empty FILENAME falls back to the current file. If both are empty,
				// saveFile gets an empty name and startSaver does nothing.
				if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
				boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev726603.app866499.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED set, the save runs only when a status change is newer than
				// the last completed save. Without it, the save always runs.
				if (!onlyIfChanged || isDirty()) {
					saveFile(filename);
				}
			}
			else if (action.equals("com.mivorio.dev726603.app866499.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FILENAME");
				if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
				startLoader(filename);
			}
			else if (!action.equals("com.mivorio.dev726603.app866499.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD")) {
					// Both boolean extras default to false when absent, so a bare DOWNLOAD intent
					// neither overwrites nor autoplays.
					startDownload(intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FROM_URI"),
						intent.getBooleanExtra("com.mivorio.dev726603.app866499.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false),
						(PendingIntent) intent.getParcelableExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT"));
				}
				else if (action.equals("com.mivorio.dev726603.app866499.AudioCache.action.DELETE")) {
					deleteFromCache(intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FROM_URI"));
				}
			}
		}
		// With START_NOT_STICKY, the system does not recreate the service after killing it unless
		// start intents are still waiting to be delivered.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder wrapping this instance is made for each bind. Bound clients then call the
		// public methods directly, on the same thread as the receivers.
		IBinder ret = new ServiceBinder<AudioCacheService>(this);
		return ret;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, instead of onBind, when clients bind
		// again after all have unbound.
		return true;
	}
	
	/**
	 * Called when the download count reaches zero and from onDestroy. It saves only the current
	 * file, and only when it has changed since the last save.
	 */
	private void saveCurrentIfChanged()
	{
		if (isDirty()) {
			System.currentTimeMillis();
	    	startSaver(currentFileName, cacheMap);
		}
	}

    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Needs a non-empty name and a map. A request for the name already being saved is dropped, not
     * queued, until that save reports back. The map is put into the static table before the saver
     * starts, so it is there under that name when the saver begins.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putMap(filename, map);
                intent.putExtra("com.mivorio.dev726603.app866499.extra.FILENAME", filename);

                savingFile = filename;
				// startForegroundService lets the saver start while the app is in the background
				// on Android 8.0 and later. On those versions the platform then requires the
				// started service to call startForeground soon after it starts.
				ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Skips empty names and a repeat of the file already loading. The loader's result returns as a
     * broadcast to AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename)
    {
        // loadingFile is set before startService, so a second call for the same file right after
        // this one is skipped.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev726603.app866499.extra.FILENAME", filename);
            loadingFile = filename;
            
            startService(intent);
            // Reset next file if we've just loaded it
            if (filename.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored. Storing a map under a
     * name that is already present replaces the old one.
     */
    public static void putMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any map has been stored, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap ret = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                ret = cacheMaps.get(filename);
            }
        }
        return ret;
    }

    /**
     * The filename must not be null, because its length is read at once. A file flagged in
     * preferences by markNotFound, or the current file, is skipped. Otherwise the loader runs with
     * MERGE_AND_DELETE, and its LOADED broadcast leads to loadAndMergeFile.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // This key matches the one markNotFound writes. Example: old.map is checked as
                    // notfound_old.map.
                    String prefname = "notfound_" + filename;
                    notFound = prefs.getBoolean(prefname, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev726603.app866499.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev726603.app866499.extra.MERGE_AND_DELETE", true);
                startService(intent);

            }
        }
    }

    /**
     * Merge a loaded file's map into the current map, then delete that file
     * and mark it as not found.
     */
    private boolean loadAndMergeFile(String filename) {
        // Works only when the loader has already put a map under this name in the static table. It
        // returns false, and changes nothing, when no such map exists or the name is the current
        // one.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map != null) {
                map.removalListener = deleteListener;
                map.statusListener = statusListener;
                if (map != cacheMap && cacheMap != null) {
                    // The loaded map is the receiver of merge, with the current map as its
                    // argument. The loaded map object then becomes current.
                    map.merge(cacheMap);
                }
                cacheMap = map;
                // The merged map is re-registered under the current name, so later lookups of the
                // current file find this object, not the one it replaced.
                AudioCacheService.putMap(currentFileName, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion runs as a task, and its outcome is not checked.
                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                        }
                    }).execute(new String[]{absolutePath});
                }
                // Flagging the file stops loadAndMerge from starting another loader for it. The
                // table entry is then dropped, as the map now lives under the current name.
                markNotFound(this, filename);
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map stored under the name, the current map is kept when merge is true and it exists;
     * otherwise a fresh one is made. That map is parked under the name and a load from disk is
     * started. A stored dormant map is reused instead, with the current map merged into it when
     * merge is true.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            // The listener is reattached in both cases, because a fresh map starts without one.
            cacheMap.statusListener = statusListener;
            AudioCacheService.putMap(filename, cacheMap);

            // When the loader later reports LOADED for this same file, the receiver calls
            // switchCache again with merge true, and it then finds whatever map is registered
            // under this name.
            startLoader(filename);
        }
        else {
            // Switch to dormant cache map
            map.removalListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            
            cacheMap = map;
        }
        // Set last, so the lookups and parking above still used the old current name where they
        // needed it.
        currentFileName = filename;
    }

    /**
	 * Switch current file to allow map switch 
	 * 
	 * @param filename Filename for file to switch to
	 */
	public final void switchFile(String filename) {
		// The filename must not be null. Switching to the current file returns at once. Example:
		// with no current name and two items in cacheMap, switchFile("a") keeps those items, parks
		// the map under a and starts loading a.
		if (filename.length() > 0) {
        	if (cacheMap != null) {
        		// Ignore if we already current
        		if (filename.equals(currentFileName)) {
            		return;
        		}

        		if (currentFileName != null && currentFileName.length() > 0) {
		    	    // Park current into dormant map in case we switch back
                    AudioCacheService.putMap(currentFileName, cacheMap);

                    // The outgoing file is parked and then saved. The new file then starts from
                    // its own dormant or fresh map, without merging in the outgoing map's items.
                    saveFile(currentFileName);
        		}
        		else {
					switchCache(filename, true);
					return;
		    	}
	    	}
        	// Also reached when cacheMap is null after onDestroy. The new file then gets a fresh
        	// map and a load.
        	switchCache(filename, false);
	    }
	}

	private boolean isDirty(){
		// Dirty means some status change happened after the last completed save, with times in
		// milliseconds.
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * URIs this service queued or saw start downloading. It is created lazily and set back to null
	 * when emptied, so every reader must allow null, as isPending does.
	 */
	private Set<String> pendingDownloads;
	private void addPending(String from){
		if(pendingDownloads == null){
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(from);
	}
	
	final boolean isPending(String from){
		return pendingDownloads != null && from != null && pendingDownloads.contains(from);
	}
	
	/**
	 * Shortcut that never overwrites, never autoplays and passes no autoplay intent.
	 */
	public final boolean download(String fromUri) {
	    return startDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder(){
		if(notificationBuilder == null){
            // One builder is reused for all downloads. Only-alert-once keeps progress updates from
            // alerting again, and ongoing keeps the notification from being swiped away while
            // downloads run.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
        // A URI already pending returns true without a second download or a second count
        // increment.
        if (isPending(fromUri)) {
            // Item already pending - ignore
		    return true;
        }

	    // Show notification
        android.support.v4.app.NotificationCompat.Builder builder = getNotificationBuilder();
	    // The shared builder may still carry the last PROGRESS file name, so its text is cleared
	    // before building.
	    builder.setContentText("");   // Clear content text
        Notification notification = builder.build();
	    
        if (cacheMap != null) {
        	if(fromUri != null && fromUri.length() > 0){
	        	// The cached copy is reused only when overwrite is false and the file still exists
	        	// on disk. A map entry whose file is gone falls through and downloads again.
	        	if (!overwrite && cacheMap.isInCache(fromUri)) {
                    String toPath = cacheMap.getLocalPath(fromUri);
                    if (new File(toPath).exists()) {
                        // Already in cache & we're not overwriting
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev726603.app866499.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev726603.app866499.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);

                        // The count and the foreground state are left unchanged, because nothing
                        // was queued.
                        return true;
                    }
                }

                // NOT already in cache (or overwriting) - need to download file
                if (CacheSettings.isStorageAvailable()) {
	                // The count goes up only when a download is queued below. Only a later
	                // DOWNLOADED, CANCELLED or ERROR for a pending or own download brings it down
	                // again.
	                activeDownloads++;
	                // The service goes to the foreground for each queued download. It leaves only
	                // when activeDownloads falls back to zero in one of the receivers. The
	                // notification id is the same one the PROGRESS handler posts to, so progress
	                // updates replace this notification.
	                startForeground(R.id.audio_download_notification, notification);
	                // The notification id passed to startForeground above is the one the PROGRESS
	                // handler posts to.
	                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

	                // The result of mkdirs is ignored. It makes no change when the directory
	                // already exists.
	                new File(cacheMap.getDirectory())
	                	.mkdirs();

	                // The path is stored in the map before the intent is built, and the intent
	                // reads it back from the map.
	                String toPath = cacheMap.createLocalPath(fromUri);
	            	cacheMap.setLocalPath(fromUri, toPath);

	            	Intent intent = new Intent(this, FileDownloader.class);
	            	intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", fromUri);
	            	intent.putExtra("com.mivorio.dev726603.app866499.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
	            	intent.putExtra("com.mivorio.dev726603.app866499.extra.ACCEPT_HEADER", "audio/*");
	            	intent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", autoplay);
	            	// Tagging the download with the current file name lets the receivers tell
	            	// later whether its broadcasts belong to the map that is current then.
	            	intent.putExtra("com.mivorio.dev726603.app866499.extra.AUDIO_CACHE_FILENAME", currentFileName);
	            	intent.putExtra("com.mivorio.dev726603.app866499.extra.TIMESTAMP", System.currentTimeMillis());
	            	if (autoplayIntent != null) {
	            	    intent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
		            // The overwrite parameter only decides whether the cached-copy check above is
		            // skipped. The downloader is always told not to overwrite.
		            intent.putExtra("com.mivorio.dev726603.app866499.extra.OVERWRITE", false);

                    // Mime types that are not accepted
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    // Responses of this type are rejected, so an HTML page is not stored as audio.
                    mimeTypes.add("text/html");

                    intent.putStringArrayListExtra("com.mivorio.dev726603.app866499.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

	                startService(intent);

	                // The URI is marked pending only after the downloader is started. The method
	                // returns false when there is no map, the URI is empty, or storage is
	                // unavailable.
	                addPending(fromUri);
	                return true;
                }
        	}
        }
        return false;
    }
	    	        
	/**
	 * Acts only on items that are QUEUED or DOWNLOADING. Status, pending set and count are left to
	 * the CANCELLED broadcast that the downloader sends back.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null) {
        	if(fromUri != null && fromUri.length() > 0){
        		CacheItem.CacheState status = cacheMap.getStatus(fromUri);
        		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
			    	Intent intent = new Intent("com.mivorio.dev726603.app866499.FileDownloader.action.CANCEL", 
                        	null, 
                        	getApplicationContext(), 
                        	FileDownloader.class);
		    		intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", fromUri);
		    		intent.putExtra("com.mivorio.dev726603.app866499.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev726603.app866499.extra.AUDIO_CACHE_FILENAME", currentFileName);

                    startService(intent);
        		}
		    }
	    }
	}
	    
	/**
	 * Returns true as soon as the item is in the cache, before any file deletion finishes, and
	 * even when its path is empty and nothing is done. It returns false when there is no map, the
	 * URI is empty, storage is unavailable, or the item is not cached.
	 */
	public final boolean deleteFromCache(final String fromUri) {
		if (cacheMap != null) {
        	if (fromUri != null && fromUri.length() > 0) {
        		if (CacheSettings.isStorageAvailable()) {
        			if (cacheMap.isInCache(fromUri)) {
                    	final String path = cacheMap.getLocalPath(fromUri);
                    	if (path != null && path.length() > 0) {
                    		if (new File(path).exists())
                    		{
                    			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    				@Override
                    				public final void onDeleted(boolean deleted) {
                    					if (deleted) {
                    						// Runs when the delete task reports back. Only a
                    						// successful delete resets the item and broadcasts
                    						// DELETED; a failure broadcasts an error with the
                    						// path.
                    						cacheMap.setDownloaded(fromUri, false);
                    						cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    				    						
                    						broadcastDeleted(fromUri, path);
                    					}
                    					else {
                    						broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    					}
                    				}
                    			});
                    			task.execute(path);
                    		}
                    		else {
                    			// With the file already gone, the item is reset at once and no
                    			// broadcast is sent.
                    			cacheMap.setDownloaded(fromUri, false);
                    			cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    		}
                    		
                    	}
	                    return true;
                    }
                }
        	}
        }
    	return false;
    }

    /**
     * When cacheMap is null after onDestroy, the accessors below fall back to an empty item,
     * false, or an empty path.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        else {
            return CacheItem.empty();
        }
    }
    
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isInCache(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isInCache(fromUri);
        }
        return false;
    }

    public final void setDownloadedFlag(String fromUri, boolean fromSave) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, fromSave);
        }
    }

    /**
     * Passes the progress to the current map without a range check.
     */
    public final void setProgress2(String fromUri, int progress) {
		if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
		if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final String getLocalPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(fromUri);
        }
        return "";
    }
	    
    @Override
	public void onDestroy() {
		// Receivers are unregistered first, so no broadcast can reach this instance while its map
		// is being torn down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveCurrentIfChanged keeps the final save from being
            // skipped as a duplicate of a save still in flight.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
	    // This must run while cacheMap is still set, because startSaver needs the map. The saver's
	    // result will not reach this instance, because its receiver is already gone.
	    saveCurrentIfChanged();
	    
	    if (cacheMap != null) {
            // The map may still be held in the static table, so its listeners are detached to stop
            // it calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
	    
		super.onDestroy();
	}

	/**
	 * Called when task removed from recent list.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A broadcast counts as ours when it carries the current file name. Other broadcasts are still
     * handled when the current map holds the URI. cacheMap is used without a null check, which
     * relies on onDestroy unregistering this receiver before clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.AUDIO_CACHE_FILENAME");
			boolean isOurs = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

			String fromUri;
			if ("com.mivorio.dev726603.app866499.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
			    	if (isOurs || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.TO_PATH");

						// Adding the URI to pending here means its later DOWNLOADED, CANCELLED or
						// ERROR broadcast will lower the count, even when another component
						// started the download.
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// Add to pending
						addPending(fromUri);
						// Broadcast important downloading message so UI always gets it
						android.support.v4.content.LocalBroadcastManager 
							manager = broadcastManager;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev726603.app866499.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.mivorio.dev726603.app866499.extra.TO_PATH", toPath);
						manager.sendBroadcast(broadcastIntent);
					}
				}
			}
			
			// This is a separate if, not an else, so a DOWNLOADING broadcast simply fails this
			// test and the chain below.
			if ("com.mivorio.dev726603.app866499.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
				    if (isOurs || cacheMap.hasItem(fromUri)) {
					    String toPath = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.TO_PATH");
					    cacheMap.setDownloaded(fromUri, true);
					    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					    	
					    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
					    if (autoplay) {
					        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT");
					        if (autoplayIntent != null) {
			                    try {
			                        // A CanceledException means the pending intent can no longer
			                        // be sent. It is ignored, and the download still counts as
			                        // finished.
			                        autoplayIntent.send();
			                    }
			                    catch (PendingIntent.CanceledException ignored) {
			                    }
                            }
					    }
					    	
					    // This must be decided before the URI is removed below, because removal
					    // would make isPending false.
					    boolean decrement = isOurs || isPending(fromUri);
					    if (pendingDownloads != null) {
						    pendingDownloads.remove(fromUri);
						    if (pendingDownloads.isEmpty()) {
						    	pendingDownloads = null;
				    		}
					    }
					    	
					    // Broadcast important downloaded message so UI always gets it
						broadcastDownloaded(fromUri, toPath);
					    	
					    // Example: with two queued downloads the count is 2. The first DOWNLOADED
					    // leaves 1 and keeps the foreground. The second reaches 0, saves if dirty,
					    // and removes the notification.
					    if (decrement) {
						    activeDownloads--;
						    if (activeDownloads <= 0) {
						    	activeDownloads = 0;	// To prevent underflow if start fails
						    		
						    	saveCurrentIfChanged();
						    		
                                stopForeground(true);
						    }
					    }
				    }

                    // If item is not current, update its persistent saved map
                    if (!isOurs) {
                        String path = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            path != null && !path.isEmpty()) {

                            Intent shouldBeLocal = new Intent("com.mivorio.dev726603.app866499.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied, and then the file name, KEY and
                                // PATH are set explicitly.
                                shouldBeLocal.putExtras(intent.getExtras());
                            }
                            shouldBeLocal.putExtra("com.mivorio.dev726603.app866499.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            shouldBeLocal.putExtra("com.mivorio.dev726603.app866499.extra.KEY", fromUri);
                            shouldBeLocal.putExtra("com.mivorio.dev726603.app866499.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, shouldBeLocal);
                        }
                    }
				} 
			} // Downloaded
			else if ("com.mivorio.dev726603.app866499.FileDownloader.broadcast.PROGRESS".equals(action)) {
			    fromUri = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FROM_URI");
			    if (fromUri != null && fromUri.length() > 0) {
			        if (isOurs || cacheMap.hasItem(fromUri)) {
			            // Missing byte counts default to 0, so the progress bar gets a maximum of
			            // 0.
			            long bytesCompleted = intent.getLongExtra("com.mivorio.dev726603.app866499.extra.PROGRESS_BYTES", 0);
        		        long bytesTotal = intent.getLongExtra("com.mivorio.dev726603.app866499.extra.TOTAL_BYTES", 0);
        		        
        		        // Create notification & update in notification manager for each update
        		        String statusText = "";
        		        // Shows only the last path segment. Example: /files/cache/track01.mp3
        		        // gives track01.mp3. A backslash is tried when there is no slash, the
        		        // whole path is used when neither is found, and a null path leaves the
        		        // text empty.
        		        String path = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.TO_PATH");
        		        if (path != null) {
        		            int ix = path.lastIndexOf('/');
        		            if (ix < 0) {
        		                ix = path.lastIndexOf('\\');
        		            }
        		            if (ix >= 0) {
    		                    statusText = path.substring(ix + 1);
        		            }
        		            else {
        		                statusText = path;
        		            }
        		        }
        		    	android.support.v4.app.NotificationCompat.Builder builder = getNotificationBuilder();
					    builder.setContentText(statusText);
					    // Both longs are cast to int for the notification progress bar.
					    builder.setProgress((int)bytesTotal, (int)bytesCompleted, false);
					    Notification notification = builder.build(); 
					    
					    // Update in notification manager (service is stopped via the download count)
					    notificationManager.notify(R.id.audio_download_notification, notification);
			        }
			    }
			} // Progress
            else if ("com.mivorio.dev726603.app866499.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0) {
			    	if (isOurs || cacheMap.hasItem(fromUri)) {
			    		// CANCELLED and ERROR follow the same count rule as DOWNLOADED: the count
			    		// is lowered only for our own or pending URIs, and the decision is made
			    		// before the pending set is cleared.
			    		cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				    	
				    	boolean decrement = isOurs || isPending(fromUri);
				    	if (pendingDownloads != null) {
					    	pendingDownloads.remove(fromUri);
					    	if (pendingDownloads.isEmpty()) {
					    		pendingDownloads = null;
			    			}
				    	}
				    	
				    	if (decrement) {
			    			activeDownloads--;
				    		if (activeDownloads <= 0) {
				    			activeDownloads = 0;	// To prevent underflow if stop fails
						    	
				    			saveCurrentIfChanged();
				    			
                                stopForeground(true);
				    		}
				    	}
			    	}
		    	}
			} // Cancelled
			else if ("com.mivorio.dev726603.app866499.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0) {
			    	if (isOurs || cacheMap.hasItem(fromUri)) {
			    		cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
			    		
                        String message = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
                        // A non-empty message goes out with the URI as FILE. Otherwise a general
                        // error with an empty FILE is broadcast.
                        if (message != null && message.length() > 0) {
                            android.support.v4.content.LocalBroadcastManager 
                                manager = broadcastManager;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev726603.app866499.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE", message);
                            broadcastIntent.putExtra("com.mivorio.dev726603.app866499.extra.FILE", fromUri);
                            manager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }
				    	
				    	boolean decrement = isOurs || isPending(fromUri);
				    	if (pendingDownloads != null) {
					    	pendingDownloads.remove(fromUri);
					    	if (pendingDownloads.isEmpty()) {
					    		pendingDownloads = null;
			    			}
				    	}
				    	if (decrement) {
				    		activeDownloads--;
				    		if (activeDownloads <= 0) {
				    			activeDownloads = 0;	// To prevent underflow if stop fails
						    	
				    			saveCurrentIfChanged();
                                
                                stopForeground(true);
				    		}
				    	}
			    	}
		    	}
			} // Error
		} // onReceive
	} // FileDownloaderReceiver
    
    /**
     * Handles results from AudioCacheUpdater, which records a finished download in a saved map
     * that is not current. The count is lowered here only for URIs still pending in this service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            String key;            
            if ("com.mivorio.dev726603.app866499.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.KEY");
                if (key != null && key.length() > 0) {
	                String path = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.PATH");
	                
	                // The autoplay extras arrive here because the downloader's extras were copied
	                // into the updater request.
	                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
	                if (autoplay) {
	                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT");
	                    if (autoplayIntent != null) {
	                        try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
	                    }
	                }
	                
	                // A URI not pending here only gets the DOWNLOADED broadcast. The count is left
	                // alone, because this service never counted it.
	                if (!isPending(key)) {
	                    // Not queued here - just broadcast
	                    broadcastDownloaded(key, path);
	                }
	                else {
	                    // Locally queued download we just saved - decrement & broadcast
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                	    // Broadcast important downloaded message so UI always gets it
					    broadcastDownloaded(key, path);
                        // Decrement this too
				    	activeDownloads--;
				    	if (activeDownloads <= 0) {
				    		activeDownloads = 0;	// To prevent underflow if start fails

				    		saveCurrentIfChanged();
				    		
                            stopForeground(true);
				    	}
                    }
                }
            } // Updater saved
            else if ("com.mivorio.dev726603.app866499.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Locally queued download we just cancelled - decrement regardless of current
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement this too
				    	activeDownloads--;
				    	if (activeDownloads <= 0) {
				    		activeDownloads = 0;	// To prevent underflow if start fails

				    		saveCurrentIfChanged();
				    		
                            stopForeground(true);
				    	}
				    }
                }
            } // Updater cancelled
            else if ("com.mivorio.dev726603.app866499.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // Locally queued download that failed - decrement regardless of current
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement this too
				    	activeDownloads--;
				    	if (activeDownloads <= 0) {
				    		activeDownloads = 0;	// To prevent underflow if start fails

				    		saveCurrentIfChanged();
				    		
                            stopForeground(true);
				    	}
				    }
                }
            } // Updated error
        } // onReceive
    } // AudioCacheUpdaterReceiver
    
    /**
     * Acts only on outcomes whose file name equals savingFile, so results for saves this instance
     * did not start, or started before a restart, are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename;
            if ("com.mivorio.dev726603.app866499.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
	                // A successful save stamps lastSaveTime, which makes isDirty false until the
	                // next status change.
	                lastSaveTime = System.currentTimeMillis();
	
					android.support.v4.content.LocalBroadcastManager 
						manager = broadcastManager;
					// Broadcast message so UI always gets it
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev726603.app866499.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev726603.app866499.extra.FILENAME", filename);
					manager.sendBroadcast(broadcastIntent);

					// Each outcome clears the marker, so the same file can be saved again. It then
					// starts any load that was waiting on this save.
					savingFile = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
				}
            } // Saver saved
            else if ("com.mivorio.dev726603.app866499.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);

					savingFile = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }

            } // Saver cancelled
            else if ("com.mivorio.dev726603.app866499.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            } // Saver error
        } // onReceive
    } // AudioCacheSaverReceiver

    /**
     * MERGE_AND_DELETE loads are merged into the current map whatever their name. Plain loads are
     * applied only while their file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename;
            if ("com.mivorio.dev726603.app866499.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev726603.app866499.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (AudioCacheService.this
                                .loadAndMergeFile(filename)) {
                            // Stamping the change time marks the merged map dirty, so the next
                            // save writes the merged entries.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain LOADED for a file that is no longer current is ignored, and
                        // loadingFile is left as it is.
                        if (filename.equals(currentFileName)) {
                            // With merge true, switchCache finds the map registered under this
                            // name and merges the map that was current into it.
                            switchCache(filename, true);

                            // Reset next file if we've just loaded it
                            if (filename.equals(nextFileName)) {
                                nextFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast message so UI always gets it
                            broadcastLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            } // Loader loaded
            else if ("com.mivorio.dev726603.app866499.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FILENAME");
                // Only a cancel for the file this instance is loading is reported.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            } // Loader cancelled
            else if ("com.mivorio.dev726603.app866499.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev726603.app866499.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged, so loadAndMerge will not look for it again.
                // No error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            } // Loader not found
            else if ("com.mivorio.dev726603.app866499.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev726603.app866499.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not broadcast. Only an error for the file this
                // instance is loading is reported.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            } // Loader error
        }
    } // AudioCacheLoaderReceiver

    /**
     * Each helper below sends a local broadcast with CATEGORY_DEFAULT, matching the category the
     * receivers here add to their own filters.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        android.support.v4.content.LocalBroadcastManager 
            manager = broadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev726603.app866499.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev726603.app866499.extra.TO_PATH", toPath);
        manager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        android.support.v4.content.LocalBroadcastManager 
            manager = broadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev726603.app866499.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev726603.app866499.extra.FILENAME", filename);
        manager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        android.support.v4.content.LocalBroadcastManager 
            manager = broadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev726603.app866499.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev726603.app866499.extra.FILENAME", filename);
        manager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        // Broadcast to display status updates in (or out) of the app
        android.support.v4.content.LocalBroadcastManager
            manager = broadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev726603.app866499.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev726603.app866499.extra.TO_PATH", path);
        manager.sendBroadcast(intent);
    }

    final void broadcastError() {
        android.support.v4.content.LocalBroadcastManager
            manager = broadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev726603.app866499.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Empty file name for a general error
        intent.putExtra("com.mivorio.dev726603.app866499.extra.FILE", "");
        manager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but fills FILE with the URI and adds the
     * message.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        android.support.v4.content.LocalBroadcastManager
            manager = broadcastManager;
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev726603.app866499.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev726603.app866499.extra.FILE", fromUri);
        manager.sendBroadcast(intent);
    }

    /**
     * Static, so it needs a context to reach preferences. It writes notfound_ plus the name, the
     * key loadAndMerge reads. apply writes to disk in the background, and null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Save filename so it's not looked for again!
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String prefname = "notfound_" + filename;
                    editor.putBoolean(prefname, true);
                    editor.apply();
                }
            }
        }
    }
    
}
