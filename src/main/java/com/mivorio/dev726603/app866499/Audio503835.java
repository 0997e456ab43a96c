/*
 * Runs the audio player screen: it builds or loads a playlist, lists its tracks in a RecyclerView,
 * and drives playback through a bound AudioService. Track lists come either straight from resource
 * arrays or from Audio503835_PlaylistManager broadcasts; a loaded or expanded list replaces the
 * playlist field and is then handed to both the service and the adapter. Player state comes back
 * as local broadcasts that AudioServiceReceiver turns into seek bar, time, title and play/pause
 * updates. Receivers and the service binding are set up in onStart and released in onStop.
 * Per-track context menus lead to sound setting, sharing, cache actions and a two-step track info
 * dialog.
 */
package com.mivorio.dev726603.app866499;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev726603.app866499.Playlist.AdvanceReason;
import com.mivorio.dev726603.app866499.Playlist.PlaylistSource;
import com.mivorio.dev726603.app866499.Playlist.RepeatMode;
import com.mivorio.dev726603.app866499.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * For basic audio player implementation
 */
public class Audio503835 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable delegates to
     * it with the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * The override body is empty and does not call the superclass, so leaving the screen through
     * Home triggers nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503835_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means the id has not been resolved yet. onCreate fills it from AppInfo.getAppId, and the
     * share fallbacks pass it to AppInfo.getAppName.
     */
    int appNameRes = -1;
    /**
     * Which sound a pending request targets: 1 ringtone, 2 notification, 3 alarm, or -1 for none.
     * It is stored before the write-settings or storage permission round trip so the result
     * handlers know what to set afterwards.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row that the pending sound request applies to, or -1. It is always set and cleared
     * together with permissionRequestCode.
     */
    private int permissionRequestIndex = -1;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * in-process receivers, so onCreate must run first.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * Read from PodcastPreferences in every onStart; the service intents built below still pass
     * player type 0 themselves.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding is raised when bindService is requested, and serviceBound when the connection
     * arrives. onStart binds only when both are false, so a second bind cannot start while one is
     * pending; onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * When true, the first row (index 0) is played once both the service and the playlist are
     * ready. onCreate sets it to false, and each consumer clears it after use.
     */
    private boolean autoStartPending;
    /**
     * The list this screen shows. It may be swapped for a loaded, expanded or service-held
     * instance, and each swap has to be followed by re-pointing the adapter and the service.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It survives rotation, and the stopped-state handlers
     * compare it against the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private int toolbarColor;
	/**
	 * Placeholders until applyThemeColors derives the real colors from the toolbar theme or the
	 * swatch text color.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
    /**
     * Created on first use and then reused by showToast, so a new message replaces the shown one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * These flags gate which per-track context menu entries are added and whether their actions
     * run.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * True puts the share action on the toolbar with an icon; false removes it from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True when the track resources can be expanded by the playlist manager. It decides whether
     * the list is loaded, expanded and saved through Audio503835_PlaylistManager or built straight
     * from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Null before the menu exists or when refresh is not offered. Animation requests made while it
     * is null are parked in startRefreshWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * A refresh animation that was requested before the menu item existed; onCreateOptionsMenu
     * starts it later, and the flag is saved across rotation.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the refresh action belongs in the menu. onCreate sets it for expandable playlists,
     * and it is saved across rotation.
     */
    private boolean needsRefresh;
    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean rotationAtCreate;
    /**
     * Row whose details are being fetched behind progress dialog 3. It is saved as a Parcelable,
     * so after rotation onPrepareDialog can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * True while info dialog 2 should be visible. The trackInfo fields below hold its text so that
     * onPrepareDialog can refill the view and onSaveInstanceState can keep it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
	String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Vertical scroll of the description scroll view. It is saved on rotation and reapplied after
	 * the dialog lays out.
	 */
	int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running metadata task, if any. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    MetadataTask infoTask;
    /**
     * Declared volatile so that writes show up across threads. hasNewMetadata treats a stream URI
     * equal to this value as having nothing new to fetch, and the value is kept across rotation.
     */
    volatile String lastBadHtml;
    /**
     * Read and then flipped on each blink tick: true makes the next tick show the time label, and
     * false makes it hide the label.
     */
    private boolean blinkVisible = false;
    /**
     * Built together with the activity, so runnables posted to it run on that thread's looper. The
     * metadata callbacks use it to get back to the UI.
     */
    private final Handler uiHandler = new Handler();
    /**
     * While playback is paused, this blinks the current-time label by toggling its visibility on
     * each tick. stopTitleBlink stops it and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
        if (currentTimeView != null) {
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
        }
    });
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int rotationIndexAtCreate = -1;
    /**
     * Row from the launching intent's AutoPlayTrack extra, or -1. Whichever comes first, the
     * service connection or bindPlaylistAdapter, plays it and resets it to -1, so it plays at most
     * once.
     */
    private int autoPlayIndex = -1;
    /**
     * Cancelled and dropped in onStop, which also ends its item loop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheBinding cacheStatusTask;
    /**
     * View references looked up lazily. onStop clears seekBar and titleView so that they are found
     * again after the screen returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * When the service connects, this takes the service from the binder, settles which playlist
     * instance both sides use, runs any pending auto-play, and brings the controls and mode icons
     * up to date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * {@inheritDoc}
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef.get(), which can yield null, so
            // the steps below test audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerState();
            // Restarts the paused blink after a reconnect, but only when the service is paused on
            // this screen's own playlist.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // see if there is a playlist in the player
                final Playlist player_playlist = audioService.getPlaylist();
                // An empty service playlist counts as none, so the else branch replaces it with
                // this screen's list.
                final boolean player_has_playlist;
                if (player_playlist != null && player_playlist.size() != 0) {
                    player_has_playlist = true;
                } else {
                    player_has_playlist = false;
                }
                if (player_has_playlist) {
                    // When both lists are the same playlist, the service's instance is adopted so
                    // its current index and state are kept. The adapter is moved to that same
                    // object so the highlighted row matches the player, and startPosition 0 with
                    // autoplay off keep the service from starting by itself.
                    boolean use_player_playlist = playlist.isSamePlaylist(player_playlist);

                    if (use_player_playlist) {
                        playlist = player_playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(player_playlist);
                        }
                    }
                } else {
                    // No usable list in the service: hand it this screen's playlist without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // apply auto-start in media service if requested
                if (autoPlayIndex >= 0) {
                    // An explicit index wins over autoStartPending. For example, AutoPlayTrack 3
                    // plays row 3 and clears both requests, so bindPlaylistAdapter cannot replay
                    // it later.
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }

            // update the control states
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * {@inheritDoc}
         */
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is switched to audio_cache.dat and then merges in the
     * records from this screen's own cache file. The order matters: the merge goes into the file
     * selected first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * {@inheritDoc}
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef gives the service itself. Its methods are called right away,
            // on the assumption that the reference is still set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio503835_cache.dat");
        }

        /**
         * {@inheritDoc}
         */
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops cacheStatusTask, so nothing holds a status task for a
            // service that is gone.
            cacheStatusTask = null;
        }
    };

    /**
     * Checks, off the UI thread, the cache record of every playlist item against the files on disk
     * and against what the player is doing. The activity field must be set before execute. The
     * task returns whether any record changed, and onPostExecute redraws the list only in that
     * case.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio503835 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            // Without a playlist or a connected cache service there is nothing to compare, and
            // updated stays false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                // With a player connected, records also get the live playing, streaming or paused
                // state. Without one, only the downloaded flags are checked against the files.
                if (activity.audioService != null) {
                    // need to know if playing current playlist
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, the placeholder from AudioItem.empty() stands
                    // in for the current item, so isSameTrack gets an object to compare against.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel issued in onStop stops
                    // the loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        boolean playingItem = item.isSameTrack(currentItem);

                        // first, check cached file state against the cache settings
                        if (activity.audioCacheService.hasItem(uri)) {
                            // A record flagged as downloaded loses the flag if caching is off or
                            // its file is gone. For example, downloaded=true with a deleted file
                            // becomes false and forces a list refresh.
                            CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                            if (cached.downloaded) {
                                if (!(cacheAvailable && activity.isCachedFilePresent(cached.fileName))) {
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag is repaired in either
                                // direction: the flag is set when the file exists, and otherwise
                                // the state is reset to NONE.
                                if (cacheAvailable && activity.isCachedFilePresent(cached.fileName)) {
                                    activity.audioCacheService.setDownloadedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // start queued downloads, clear stale playing states
                            CacheItem.CacheState cacheState = cached.state;
                            // Queued items start downloading only when auto-download is on and the
                            // item is a remote file rather than a live stream. A PLAYING or
                            // STREAMING mark on an item the player is not on becomes STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrent || !playingItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // update cache record
                        if (playingCurrent && playingItem) {
                            // The item the player is on gets its live state: STREAMING or PLAYING
                            // while playing, and PAUSED when paused. A player that is neither
                            // skips the item with continue, so the record and updated stay as they
                            // are.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Service-less pass: the same downloaded-flag and file checks as above,
                    // without the queue and playing-state handling.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                            // A downloaded record whose file is present and whose cache is enabled
                            // is already consistent and is skipped; otherwise the flag is cleared.
                            if (cached.downloaded) {
                                if (cacheAvailable && activity.isCachedFilePresent(cached.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloadedFlag(uri, false);
                            } else {
                                if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && activity.isCachedFilePresent(cached.fileName)) {
                                    activity.audioCacheService.setDownloadedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed for the raw AsyncTask's Object result; onPostExecute casts it back.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            // Nothing happens after a cancel. Otherwise the whole adapter is redrawn, because any
            // row's cache state may have changed.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
        }
    }

    /**
     * False for a missing cache service or a null or empty name. Otherwise it checks whether the
     * local path that the cache service maps the name to exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Copies the service's position into the seek bar and the time label, then reposts itself
     * every 1000 ms while the service reports playing, so polling ends by itself once playback
     * pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(null == audioService || null == seekBar)
                return;

            final int currentPos = audioService.getCurrentPosition();
            // A position of -1 from the service shows the time as 0:00.
            if(currentPos != -1) {
                seekBar.setProgress(currentPos);
                setCurrentTime(TimeFormatter.format(currentPos));
            } else {
                seekBar.setProgress(currentPos);
                setCurrentTime("0:00");
            }
            // A repost happens only while playing; refreshPlayerState starts the chain again when
            // needed.
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    // hand the new playlist to the service, keeping the playing track if it is the same list
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Works only with a connected service and a non-null list. The new list goes to the
        // service at the end, unless the service holds a different playlist.
        if (audioService != null && newPlaylist != null) {
            // see if there is a playlist in service
            final Playlist current = audioService.getPlaylist();
            // A service without a list skips the index adoption and simply receives the new list.
            if (current != null) {
                Playlist.prepare();
                // If the service's list matches the screen's current list, no adoption is needed.
                // Otherwise only a list judged to be the same playlist is adopted, and any other
                // list makes the method return without touching the service.
                if (!current.matches(playlist)) {
                    // lists are different, only adopt if it is the same list
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // set adopted index (based on playing file)
                    int adopted_index = current.getCurrentIndex();
                    // The service's index is kept only if it still points at the item being
                    // played; otherwise the playing item is looked up in the new list, first as an
                    // item and then by URI. For example, service index 2 with that track now at
                    // row 5 of the new list makes row 5 current.
                    if (adopted_index == -1 || !AudioItem.areSame(current.getItem(adopted_index), audioService.getCurrentItem())) {
                        final AudioItem playing_item = audioService.getCurrentItem();
                        if (playing_item != null) {
                            adopted_index = newPlaylist.indexOf(playing_item);
                            if (adopted_index == -1) {
                                adopted_index = newPlaylist.indexOfUri(playing_item.uri);
                            }
                        } else {
                            adopted_index = -1;
                        }
                    }

                    // set adopted index in new list
                    if (newPlaylist.isValidIndex(adopted_index)) {
                        // An index that is -1 or outside the new list is ignored, so the new list
                        // keeps its own current index.
                        newPlaylist.setCurrentIndex(adopted_index);
                    }
                }
                // Carries the service's playback state onto the new list so that the saved state
                // and the UI agree with the player.
                newPlaylist.playbackState = audioService.getState();
            }

            // set to service
            audioService.setPlaylist(newPlaylist);
            // Start offset 0 for whatever the service plays next from this list.
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces playlist, keeps
     * the user's shuffle and repeat modes, and goes to the service and the adapter. When no saved
     * list can be loaded, expansion from resources starts instead, and it reports back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // made against the new list. A service that holds no list also counts as playing
                // this screen's list.
                final boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and set on the new list, so it takes the
                // user's current choice rather than whatever it carried.
                final RepeatMode lastRepeat = getRepeatMode();
                final ShuffleMode lastShuffle = getShuffleMode();

                // The manager passes the list through its static current-playlist holder, not
                // through the intent.
                Playlist loaded = Audio503835_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = lastRepeat;
                    playlist.shuffleMode = lastShuffle;

                    syncPlaylistWithService(playlist);

                    bindPlaylistAdapter();

                    // update shuffle icon
                    updateShuffleIcon(getShuffleMode());
                    // update repeat icon
                    updateRepeatIcon(getRepeatMode());

                    // Saving sets the manager's current playlist to this one and writes it to
                    // Audio503835_playlist.json.
                    savePlaylist();
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Redraws the controls for the new list; the blink restarts below if the
                    // service is paused on it.
                    refreshPlayerState();

                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the roster data into the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED, except that nothing is saved here, since the
                // expand request asks the manager to save after expanding. The refresh animation
                // stops even when no expanded list is available.
                final boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode lastRepeat = getRepeatMode();
                final ShuffleMode lastShuffle = getShuffleMode();

                Playlist expanded = Audio503835_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = lastRepeat;
                    playlist.shuffleMode = lastShuffle;

                    syncPlaylistWithService(playlist);

                    bindPlaylistAdapter();

                    // update shuffle icon
                    updateShuffleIcon(getShuffleMode());
                    // update repeat icon
                    updateRepeatIcon(getRepeatMode());

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the spinner that expandPlaylist started.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the refresh animation.
                // PlaylistStatus.valueOf throws if the extra is not the name of a PlaylistStatus.
                final String error = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
                if (error != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(error);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * Every service broadcast is ignored when no service is held or the service plays a different
     * playlist, so playback started from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action)) {
                // The enum valueOf below throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is absent.
                final String state = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's now-playing text, switches to the pause button
                    // and rewinds the seek bar and time label to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if(null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // seekBar may have been cleared in onStop, so it is looked up again. The title
                    // is blanked unless it already shows no_track or was never set.
                    case Stopped:
                        if(null == seekBar)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Redraws every row so the playing indicator follows the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar maximum, which
                // refreshPlayerState sets from getDuration.
                if(null != seekBar) {
                    // A missing extra gives 0, which shows as the start of the track.
                    final int trackPos = intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPos);
                    setCurrentTime(TimeFormatter.format(trackPos));
                }
            } else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While the service is stopped, new text is
                // blanked unless no_track is already shown: for example, a stopped player sending
                // a title while the label holds a song name leaves the label empty.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // stopped, so blank the text unless "no track" is already shown
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                final String error = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's two result actions. Both branches are empty, so the
     * results cause no UI change here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Matched by action string only; neither outcome has a handler body.
            if("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Lower-cases the concatenation, which gives audio_event.
     */
    static private String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Saves the track info dialog text, the pending info fetch, the refresh action state and the
     * status text so onCreate can rebuild them after rotation. The keys must match the ones read
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the fetch state in case rotated
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no TrackInfoScrollY entry is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Stored even when null, so a later restore reproduces the empty dialog sections.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // if action not ready (i.e. refresh animation) then remember to do that
        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // keep the player's status text
        outState.putString("StatusText", statusText);
   }

    /**
     * Everything is restored in onCreate from the same bundle; this override only defers to the
     * superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call must come first. It sets the content view that every findViewById
        // below depends on.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503835_activity_title);

        // The controls are inflated into the stub. setInflatedId(-1) means the inflated root keeps
        // the id from its own layout, and the stub is hidden if inflation returns null.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlInflated = controlsStub.inflate();
            if (controlInflated == null) {
				controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are wired only when the layout has them, so a layout without a control just
        // lacks that action.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

		// Precondition: the layout contains R.id.recycler, because setHasFixedSize is called on
		// the result directly.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 is the unset marker.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppId(this);
        }

        // whether track info was being fetched when the state was saved
        boolean created_rotation = false;
        // Restores what onSaveInstanceState wrote. A saved pendingItem marks a fetch that must
        // restart, and it also stops the fresh-load request below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                created_rotation = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // keep scroll state
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // keep the player's status text until player tells us something new
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // keep status of the action
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for an auto-play request
        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so rotating the screen does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start is off on every create; only the auto-play index can trigger playback from
        // the intent.
        autoStartPending = false;

        // While the manager is still loading, the list is not rebuilt here because its broadcast
        // will deliver it. Expandability is recomputed only on a fresh start, since after rotation
        // it comes from the saved state.
        if (Audio503835_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio503835_track_types, R.array.Audio503835_track_files);
                if (playlistExpandable) {
                    needsRefresh = true;
                }
            }

            // An expansion still in progress keeps the refresh spinner going, or parks the request
            // until the menu exists.
            if (Audio503835_PlaylistManager.isExpanding(this)) {
                // keep the refresh action animating
                startRefreshAnimation();
            }
        } else {
            // Expandable lists are fetched through the manager. Other lists are built
            // synchronously from the resource arrays and bound at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503835_track_types, R.array.Audio503835_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // A fresh load is asked for only when no info dialog or pending fetch is being
                // restored.
                boolean loading = false;
                if (!showingTrackInfo && !created_rotation) {
                    loading = true;
                }

                // accept a saved playlist up to 24 hours old, unless restoring track info
                long timeoutMillis = loading ? 86400000 : 0;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. When track info is being restored,
                // the age limit 0 is passed instead.
                loadPlaylistWithMaxAge(timeoutMillis);
            } else {
                // use built in lists
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // enforce fixed, preset playlist id for general playlist
                builder.path = "Audio503835/playlist_866499_726603_503835";
                builder = builder.addTracks(this, R.array.Audio503835_track_files, R.array.Audio503835_track_titles, R.array.Audio503835_track_descriptions, R.array.Audio503835_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                // playlist must be assigned before bindPlaylistAdapter, which hands it to the
                // adapter and scrolls to the saved row.
                playlist = builder.build();
                // get the UI up to date with the playlist
                bindPlaylistAdapter();
            }
        }


        // big media buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// enable ads
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// keep track of the first rotation setting
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation at creation time; it stays -1 if no display is returned.
        if (display != null) {
            rotationIndexAtCreate = display.getRotation();
        }

		// set up control colors from the theme
		applyThemeColors(-1);
	}

	/**
	 * textColor -1 means the active color comes from the toolbar theme; any other value is used as
	 * it is. Because -1 is the same int as opaque white 0xFFFFFFFF, white text also takes the
	 * theme path. Shuffle and repeat start with the inactive tint, and the icon updaters change it
	 * later by mode.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, com.mivorio.dev726603.app866499.R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			activeColor = textColor;
		}
		// If the toolbar theme attribute is missing, the inactive color equals the active one.
		inactiveColor = activeColor;
		// The inactive color is derived from the already chosen active color through the themed
		// context, so the active color has to be settled first.
		int themeRes = ThemeUtils.resolveResourceId(this, com.mivorio.dev726603.app866499.R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
		}

		// play/pause buttons - use active color
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		// prev/next buttons - use active color
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// shuffle/repeat - use inactive toolbar-based color
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// total time text - use active color
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * A swatch of -1 leaves the bar background alone. The text color is passed through, where -1
	 * again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// toolbarColor changes only when a real swatch arrives.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
			if (bar != null) {
				bar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

    /**
     * Binds to the player, registers the three receivers if they are not registered yet, and then
     * refreshes the controls. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

		// get player type preference
		this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. The connection callback
        // finishes the setup asynchronously.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startServiceIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0); // stream player only
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register the broadcast receiver for the media player services
        if(audioServiceReceiver == null) {
            // All five player actions share one receiver, and AudioServiceReceiver dispatches on
            // the action string.
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses whatever service reference is held. With none, the controls show the no-track state
        // until onServiceConnected refreshes them again.
        refreshPlayerState();
    }

    /**
     * Runs only when coming back from stopped, before onStart. Refreshing the list is relevant
     * only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            // EXPANDED fetches fresh items, and SAVED reloads the list subject to the one-day
            // (86400000 ms) age limit. Any other status does nothing here.
            PlaylistStatus status = Audio503835_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // fetch new items and add to UI
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist if it is older than 24 hours
                loadPlaylistWithMaxAge(86400000);
            }
        }
    }

    /** Called when the Activity has become visible. */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the system is about to start resuming another Activity. */
    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state on every pause, so the scroll position can be
        // restored even if the process is later killed.
        savePlaybackState();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        rotationAtCreate = false;
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// enable ads
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/** Called when the Activity is no longer visible. */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist unless a save is already in progress
        if (playlistExpandable && !Audio503835_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling with interrupt also ends the item loop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind request that has not connected yet still has to be undone, which is why
        // serviceBinding is checked as well.
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next refresh looks the views up again.
		titleView = null;
		seekBar = null;

		// Collapses the spinner and clears the parked request, so a stopped screen does not
		// restart the animation on its own.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata fetch so its callback does not run after destruction.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		// The service reference is dropped last, after the blinker that reads views has been
		// stopped.
		audioService = null;

		super.onDestroy();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag.
        rotationAtCreate = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Gives the manager a base playlist, built with this screen's fixed path and modes but without
     * addTracks, together with the four resource array ids. It then asks the manager to expand the
     * list and save it to Audio503835_playlist.json, with the result arriving as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        // get playlist built from defaults in case needed
        Intent playlist_manager_intent = new Intent("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio503835_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // enforce fixed, preset playlist id for general playlist
        builder.path = "Audio503835/playlist_866499_726603_503835";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The base list is handed over through the manager's static holder before startService, so
        // the service finds it when it handles the intent.
        Audio503835_PlaylistManager.setCurrentPlaylist(builder.build());
        playlist_manager_intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503835_track_files);
        playlist_manager_intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503835_track_titles);
        playlist_manager_intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503835_track_descriptions);
        playlist_manager_intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503835_track_types);
        playlist_manager_intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503835_playlist.json");
        playlist_manager_intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Expansion runs in the manager service, and this method only starts it and the spinner.
        startService(playlist_manager_intent);
        // start refresh animation
        startRefreshAnimation();
    }

    /**
     * Creates or re-points the adapter and scrolls to the row saved by savePlaybackState. Then,
     * once both the playlist and the service exist, it applies any pending auto-play.
     */
    private void bindPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

		// create the playlist adapter or update the existing one
		if (recyclerView.getAdapter() == null) {
			// The same activity serves as item click listener and context menu listener for the
			// new adapter.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503835));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to the saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Reads the row saved by savePlaybackState from this activity's own preferences,
			// defaulting to the top row.
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

        // Without a playlist or a service, the auto-play request stays pending for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // request to play a track
        if (autoPlayIndex >= 0) {
            // don't restart if paused in the middle of the same playlist
            final boolean playing_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
            // A row plays only if the service is stopped, or paused on another playlist. A pause
            // partway through this same list is left alone.
            final boolean play_it_anyway = (audioService.isStopped() || (audioService.isPaused() && !playing_current_playlist));
            if (play_it_anyway) {
                playTrackAt(autoPlayIndex);
            }
            // the requested track is consumed
            autoPlayIndex = -1;
        } else if (autoStartPending) {
            // don't restart if paused in the middle of the same playlist
            final boolean playing_current_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean play_it_anyway = (audioService.isStopped() || (audioService.isPaused() && !playing_current_playlist));
            if (play_it_anyway) {
                playTrackAt(0);
            }
		}
        // Reached only when playlist and service both exist; auto-start is then cleared whether or
        // not a track was started.
        autoStartPending = false;
	}

	/**
	 * Plays the tapped row.
	 */
	@Override
	public final void onItemClick(int pos) {
	    // Negative positions such as RecyclerView.NO_POSITION are ignored.
	    if (pos < 0) {
	        return;
        }
		playTrackAt(pos);

        getEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Marks pos as current, gives the whole playlist to the service and sends the play action with
	 * TRACK_INDEX pos. If the adapter gives no item for pos, nothing is sent, although the
	 * playlist's current index has already moved.
	 */
	private void playTrackAt(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		AudioItem item = null;
		// recyclerView must be set here, which onCreate guarantees by calling methods on it
		// directly.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(pos);
		}

		// startPosition 0 and autoplay off are reset before the play intent, so only the explicit
		// TRACK_INDEX decides what starts.
		if (item != null && audioService != null) {
			// ensure using current playlist
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", pos);
			startService(playIntent);

			titleView = null; //force refresh

			// If the service is not bound, the same play intent is used to bind it, and the
			// connection callback then does the refresh.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerState();
			}
		}
	}

    /**
     * Shared by the repeat and shuffle settings. savePlaybackState and bindPlaylistAdapter use
     * getPreferences, which is a different file.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.mivorio.dev726603.app866499.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service and the playlist, updates the icon, stores the mode name
     * under REPEAT_MODE, and shows the message if one is given.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
            playlist.repeatMode = mode;
		}

        updateRepeatIcon(mode);

        // commit writes synchronously, so the next getRepeatMode call sees the new value.
        SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Switching to SHUFFLE reshuffles this screen's list. Switching to SEQUENTIAL only changes the
     * mode field and leaves the current order as it is.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist player_playlist = audioService != null ? audioService.getPlaylist() : null;
		if (player_playlist != null) {
			player_playlist.shuffleMode = mode;
			// The service's list is reshuffled only when its order differs from this screen's
			// list, so an instance shared with the screen is not shuffled a second time. With no
			// screen list, it is always shuffled.
			if (mode == ShuffleMode.SHUFFLE && ((playlist != null) ? !player_playlist.hasSameOrder(playlist) : true)) {
				player_playlist.shuffle();
			}
		}

        updateShuffleIcon(mode);

        SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The preference lookup defaults to the OFF name, so whenever preferences are available a mode
	 * is found. The playlist and service fallbacks apply only when getActivityPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			// RepeatMode.valueOf throws if the stored string is not the name of a constant.
			String key = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(key);
		}

		// Fallback order: the playlist's mode, then the service's mode, then OFF.
		if (mode == null) {
			// didn't save so get from playlist
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default. A stored
	 * name that matches no constant throws.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			String key = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(key);
		}

		if (mode == null) {
			// didn't save so get from playlist
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * playback state name and current index. The keys live in this activity's getPreferences file.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// focus on topmost
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION appears when no row is fully visible, for example with an empty list; 0
			// is stored instead so the saved index is never negative.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Read back by bindPlaylistAdapter to scroll to the same row.
					editor.putInt("listIndex", firstVisible);
					Playlist curPlaylist = this.playlist;
					if (curPlaylist != null) {
						// save the last playlist state
						editor.putString("playerState", this.playlist.playbackState.name());
						// include the track for consideration
						editor.putInt("currentTrack", curPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * Inflates the list menu, then shows or removes the share and refresh actions according to the
     * flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev726603.app866499.R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon only when sharing is enabled.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(com.mivorio.dev726603.app866499.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.mivorio.dev726603.app866499.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev726603.app866499.R.id.share);
        }

        // The refresh item exists only for expandable lists. A request parked before the menu
        // existed starts now that the item can animate.
        if (needsRefresh) {
            // get reference to refresh item and start its animation if requested
            refreshItem = menu.findItem(com.mivorio.dev726603.app866499.R.id.refresh);
            if (startRefreshWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev726603.app866499.R.id.refresh);
        }

        // Calls a three-argument overload of the superclass.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the stored modes every time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev726603.app866499.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL ticks "off"; any other shuffle mode ticks "on".
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? com.mivorio.dev726603.app866499.R.id.shuffle_mode_off : com.mivorio.dev726603.app866499.R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // check the current repeat mode
        MenuItem repeatItem = menu.findItem(com.mivorio.dev726603.app866499.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // Defaults to the "off" entry; ONE_TRACK and ALL_TRACKS pick their own entries.
                int id = com.mivorio.dev726603.app866499.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = com.mivorio.dev726603.app866499.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.mivorio.dev726603.app866499.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled item returns true. Items that leave handled false also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.mivorio.dev726603.app866499.R.id.goto_current_track:
                handled = true;

                // This only shows the no_current_track message; no scrolling happens.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.mivorio.dev726603.app866499.R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so after the mode changes the superclass
            // also gets the item.
            case com.mivorio.dev726603.app866499.R.id.shuffle_mode_off:
                // turn off shuffle mode
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev726603.app866499.R.id.shuffle_mode_on:
                // turn on shuffle mode
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // the superclass.
            case com.mivorio.dev726603.app866499.R.id.repeat_mode_all:
                // turn on repeat mode (all tracks)
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev726603.app866499.R.id.repeat_mode_single:
                // turn on repeat mode (one track)
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev726603.app866499.R.id.repeat_mode_off:
                // turn off repeat mode
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Saves the scroll state before expanding, so the list can return to the same row when
            // the new items arrive.
            case com.mivorio.dev726603.app866499.R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Prefers the service's now-playing text, followed by the URI of a remote current
            // item. Without a loaded track it uses the playlist's current item, and if the text is
            // still empty it falls back to listening_to with the app name.
            case com.mivorio.dev726603.app866499.R.id.share:
            {
                String listeningTo = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String songTitle = audioService.getNowPlayingText();
                    // A title equal to no_track is treated as having no title.
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // For example, title "Song" on a remote item with URI u gives the listening_to
                    // text for Song, a space, then u.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;

                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildShareText already wraps its result in listening_to, or returns an empty
                    // string.
                    listeningTo = buildShareText(playlist.getCurrentItem());
                }

                // An empty result is replaced by listening_to with the app name, so the shared
                // text is never empty.
                if (listeningTo.length() == 0) {
                    final String appName = AppInfo.getAppName(this, appNameRes);
                    listeningTo = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
		}
        // Unhandled items such as the home button still reach the superclass.
        return handled || (super.onOptionsItemSelected(item));
    }

    /**
     * False without a service or a playlist; otherwise true when the service's list is the same
     * playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and the
     * item id carries the row position that onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// The info entry is added only when the row has an item; otherwise a generic header is
			// used.
			int menuId = 6;
			contextMenu.add(menuId, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

        // The ringtone entry also needs telephony, and setAsSound checks this again.
        if (ringtoneAllowed && hasTelephony()) {
            int menuId = 1;
            contextMenu.add(menuId, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            int menuId = 2;
            contextMenu.add(menuId, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            int menuId = 3;
            contextMenu.add(menuId, position, 0, R.string.audio_context_menu_alarm_sound);
        }
		if (shareAllowed) {
			int menuId = 4;
			contextMenu.add(menuId, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE gives
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony;
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		} else {
			hasTelephony = false;
		}
		return hasTelephony;
	}

    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id selects the
     * action. Groups 11 to 19 cover cache and playback actions on that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        // An id of -1 carries no row, so the item goes straight to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound needs write-settings access first and storage permission second.
            // Each step stores the request so it can resume after the system screen or dialog
            // returns.
            case 1 : // ringtone
                if (ringtoneAllowed) {
					// Without write access, requestWriteSettings opens the system screen, and
					// onActivityResult continues with requestStorageForSound.
					if (canWriteSettings()) {
						requestStorageForSound(1, id);
					} else {
						requestWriteSettings(1, id);
					}
				}
                handled = true;
                break;
            case 2 : // notification sound
                if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageForSound(2, id);
					} else {
						requestWriteSettings(2, id);
					}
				}
                handled = true;
                break;
            case 3 : // alarm sound
                if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageForSound(3, id);
					} else {
						requestWriteSettings(3, id);
					}
				}
                handled = true;
                break;
			// Shares the chosen row rather than the playing one, falling back to the app name when
			// buildShareText returns an empty string.
			case 4 : // share
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(id);
						if (shareItem != null) {
							String listeningTo = buildShareText(shareItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
            case 11 : { // download and play
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    // Only remote items that are not live streams can be downloaded; other rows
                    // are ignored but still count as handled.
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next(). A
                        // PendingIntent with the same code and an equal intent would otherwise be
                        // reused with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        // The play intent, carrying the row, player type, playlist id and manager
                        // prefix, is wrapped in a PendingIntent that goes with the download
                        // request. The cache service gets it directly, or through a DOWNLOAD
                        // intent when not bound.
                        Intent playIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX", Audio503835_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio503835_PlaylistManager.createLoadIntent(this, "Audio503835_playlist.json");
                        // The load intent gets its own request code as well, so it cannot pick up
                        // the extras of an earlier PendingIntent.
                        playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With the cache service bound, it is called directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            }
            // Download without autoplay; the same remote, non-live rule as above applies.
            case 12 : { // download
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                handled = true;
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13 : { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(id);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                handled = true;
                break;
            }
            // Both play entries do the same thing: play the row through playTrackAt.
            case 14 : { // play now (image)
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case 15 : { // play now (name)
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
			// Pause acts only when this screen's list is playing and the row is its current one;
			// other rows are ignored.
			case 16 : { // pause
				if (this.audioService != null && this.playlist != null) {
					// isCurrentIndex ties the action to the row the player is on, so a stale menu
					// on another row does nothing.
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent nextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
				}
				handled = true;
				break;
			}
            case 17 : { // stop
				if (this.audioService != null && this.playlist != null) {
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
				}
				handled = true;
				break;
			}
            // On the current row of the playing list, the player also seeks to 0. In either case
            // the cache's stored progress for the row's URI is set to 0, and the list redraws only
            // when something changed.
            case 18 : { // reset playback position
				if (this.audioService != null && this.playlist != null) {
					boolean synced = false;
					// For the row being played, the reset happens even without a cache service,
					// because the seek alone counts as a change.
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (this.audioCacheService != null) {
							final String uri = playlist.getUri(id);
							this.audioCacheService.setProgress2(uri, 0);
						}
						synced = true;
					} else {
						if (this.audioCacheService != null) {
							final String uri = playlist.getUri(id);
							this.audioCacheService.setProgress2(uri, 0);
							synced = true;
						}
					}

					// synced stays false when neither the player nor the cache was touched, which
					// skips the redraw.
					if (synced) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			}
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// not bound.
			case 19 : { // delete cache version
                if (playlist != null) {
				AudioItem item_19 = playlist.getItem(id);
				if (item_19 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(item_19.uri);
					} else {
						final Intent cache_deletion = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cache_deletion.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", item_19.uri);
						startService(cache_deletion);
					}
                }
            }
            handled = true;
            break;
        }
        // Stores the row as pendingItem and shows progress dialog 3. onPrepareDialog starts the
        // fetch, and onTrackInfoLoaded removes the dialog.
        case 6 : { // show 'track info' dialog
            if (playlist != null) {
                AudioItem audio_item = playlist.getItem(id);
                if (audio_item != null) {
                    audio_item.type.isLiveStream();
                    pendingItem = audio_item;
                    showDialog(3); // async task callback dismisses
                }
            }
            handled = true;
            break;
            }
        }

		// Groups not listed above, and ids of -1, reach the superclass.
		if (handled) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * what is 1, 2 or 3 for ringtone, notification or alarm, and it doubles as the permission
	 * request code so onRequestPermissionsResult can map the result back. With storage already
	 * granted, the sound is set immediately and the pending request is cleared.
	 */
	private void requestStorageForSound(int what, int index) {
		permissionRequestCode = what;
		permissionRequestIndex = index;
		// If the system says a rationale should be shown, the explanation dialog comes first;
		// otherwise the permission is requested directly.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							// -1 is DialogInterface.BUTTON_POSITIVE, which asks for the
							// permission. Negative clears the pending request.
							case -1 :
							{
								ActivityCompat.requestPermissions(Audio503835.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}
							default:
								permissionRequestCode = -1;
								permissionRequestIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionRequestIndex = -1;
					}
				});
			} else {
				// Without a rationale, the system prompt appears at once, and the result returns
				// under the same code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
			}
		} else {
			// permission already granted
			switch (what) {
				case 1 : // ringtone
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2 : // notification sound
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3 : // alarm sound
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after a direct grant, since no result callback will follow.
			permissionRequestCode = -1;
			permissionRequestIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onStorageClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onStorageClickListener).setNegativeButton(android.R.string.cancel, onStorageClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Sets the sound for the row stored in permissionRequestIndex when the first result is a
	 * grant. The pending request is cleared afterwards in every case, including codes passed on to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1 : // ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2 :			// notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3 : // alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clearing happens even on denial, so a later request starts from a clean state.
		permissionRequestCode = -1;
		permissionRequestIndex = -1;
	}

	/**
	 * Stores the request and asks the user for write-settings access. Positive opens the system
	 * screen with request code 50, which onActivityResult handles; negative or cancel clears the
	 * request.
	 */
	private void requestWriteSettings(int what, int index) {
		permissionRequestCode = what;
		permissionRequestIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case -1 :
					{
						// The data URI names this app's package, so the system screen opens on
						// this app's own entry.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
						startActivityForResult(intent, 50);
						break;
					}
					default :
						permissionRequestCode = -1;
						permissionRequestIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				permissionRequestIndex = -1;
			}
		});
	}

	/**
	 * Before Android M (API 23) there is no runtime check, and the method returns true.
	 */
	private boolean canWriteSettings() {
		boolean canSave = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canSave = Settings.System.canWrite(this);
		}
		return canSave;
	}

	/**
	 * Called from the metadata callbacks. It clears the fetch state at once; then, on the UI
	 * thread, it removes progress dialog 3, fills the info fields and shows dialog 2.
	 */
	void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        
        if (uiHandler == null) {
            return;
        }

        // The field updates and dialog calls are posted to the UI thread, since the callback's
        // thread is not known here.
        uiHandler.post(new Runnable() {
            public void run() {
				removeDialog(3);

                // With no stream info, the dialog shows just the item title and a blank stream
                // section.
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    // For example, item title "Radio" with song title "Tune" gives "Radio", two
                    // line separators, then "Tune". An empty song title leaves just "Radio".
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title
                                + lineSeparator
                                + lineSeparator
                                + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // status 0 shows offline, and any other value shows online. Listener counts
                    // and bitrate follow, one per line.
                    String statusValue = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    trackInfoShoutcast = statusValue
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }

                // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // The scroll offset was reset to 0 above, so a fresh dialog opens at the top.
                showDialog(2); // also creates dialog if first request

                hasNewMetadata(item.uri);
            }});
    }

    /**
     * False for a null URI or one equal to lastBadHtml. For example, with lastBadHtml null, any
     * non-null URI returns true.
     */
    private boolean hasNewMetadata(String streamUri) {
		final boolean hasNewMetadata = streamUri != null && !streamUri.equals(lastBadHtml);
		return hasNewMetadata;
	}

	/**
	 * Dialog 2 is built once around trackInfoView and refilled by onPrepareDialog each time it is
	 * shown. Dialog 3 is the indeterminate progress shown during a fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Both OK and cancel clear showingTrackInfo, so a rotation after closing does not
			// reopen the dialog.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(com.mivorio.dev726603.app866499.R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			// Cancelling the progress dialog cancels the running task and drops the pending item.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(com.mivorio.dev726603.app866499.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
								// With no task running, cancelling only dismisses the dialog and
								// keeps pendingItem.
								if(infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
								}
                        }
                });
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

    /**
     * For dialog 2, this copies the stored fields into the view. For dialog 3, it starts the
     * matching fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Only while showingTrackInfo is set and the view exists; otherwise the dialog keeps its
        // previous content.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(com.mivorio.dev726603.app866499.R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text only when its value is non-empty; otherwise all three are GONE.
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
	                    View decorView = trackInfoView.findViewById(R.id.scrollview);
						final ScrollView scrollView = (ScrollView) decorView;
	                    if (scrollView != null) {
							// Posted so the scroll runs after layout, when the content height is
							// known; otherwise scrollTo could be clamped to zero.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
                        }});
                    }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            } else if (id == 3) {
			// With no pending item, for example after the fetch already finished, the progress
			// dialog is removed instead of starting a fetch.
			final AudioItem item = pendingItem;
			if (item == null) {
				final Handler handler = uiHandler;
				if (handler != null) {
					// delay this to allow dialog to be assigned
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}

			// Live streams query the stream server unless the URI equals lastBadHtml. In that case
			// the info dialog opens at once with empty stream info.
			if (item.type.isLiveStream()) {
				if (hasNewMetadata(item.uri)) {
					pendingItem = item;

					// pass on to update UI and present info
					MetadataFetchTask.DownloadCallback events = new Audio503835DownloadCallback(this, item);

					// query the stream server for its status
					MetadataFetchTask shoutcastTask = new MetadataFetchTask(events);
					infoTask = shoutcastTask;
					shoutcastTask.execute(new String[]{item.uri});
					return;
				}
				// onTrackInfoLoaded removes the progress dialog and shows the info with just the
				// item's title and description.
				onTrackInfoLoaded(item, ShoutcastInfo.empty());
				return;
			}

			pendingItem = item;

			// pass on to update UI and present info, with the file's tags
			TrackInfoCallback events = new Audio503835TrackInfoCallback(this, item);

			// Packaged assets are read through an AssetFileDescriptor; other URIs go to
			// StreamInfoTask below.
			if (item.isAsset()) {
				// create metadata task and record as current
				AssetMetadataTask assetTask = new AssetMetadataTask(events);
				this.infoTask = assetTask;
				try {
					String streamUri;
					streamUri = item.uri;

					// The path is relative to the playlist's folder when one is set: folder "f"
					// and URI "a.mp3" open "f/a.mp3".
					String folderName = this.playlist != null ? this.playlist.folder : null;
					if (folderName != null && !"".equals(folderName)) {
						streamUri = folderName + "/" + streamUri;
					}

					// openFd throws IOException for a missing asset, and it is also known to fail
					// on files stored compressed in the package.
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(streamUri)});
				} catch (IOException e) {
					e.printStackTrace();

					// The failure clears the fetch state and removes the progress dialog on the
					// next loop pass; no info dialog is shown.
					infoTask = null;
					pendingItem = null;

					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				return;
			}

			// create metadata task and record as current
			StreamInfoTask streamTask = new StreamInfoTask(events);
			// Recorded as the current task so the progress dialog's cancel can stop it.
			infoTask = streamTask;
			streamTask.execute(new String[]{item.uri});
		}
	}

	/**
	 * Request code 50 is the return from the write-settings screen opened by requestWriteSettings;
	 * every result also goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		// returning from the write settings screen
		if (requestCode == 50) {
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				// With access granted, it moves on to the storage step for the stored request.
				// Without it, the request is dropped.
				if (permissionRequestCode != -1 && permissionRequestIndex != -1) {
					requestStorageForSound(permissionRequestCode, permissionRequestIndex);
				}
			} else {
				// Denial discards the request, so returning later does not set a sound.
				permissionRequestCode = -1;
				permissionRequestIndex = -1;
			}
		}

		// continue with default handling
		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	/**
	 * Needs mounted external storage, a valid row and an item that is not a live stream; ringtones
	 * also need telephony. SetRingtoneService does the actual work with the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsSound(int pos, int ringtoneType) {
		AudioItem audioItem = null;
		String status = Environment.getExternalStorageState();
		// Each failed condition shows its own message instead of starting the service.
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				if (playlist.isValidIndex(pos)) {
					audioItem = playlist.getItem(pos);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String type = getSoundTypeLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// start service to set the ringtone, notification sound, etc.
						Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
						// The item, the playlist folder and the type go into the intent as extras;
						// playlist is non-null on this path.
						ringtoneServiceIntent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneServiceIntent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneServiceIntent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneServiceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// no external storage
			String type = getSoundTypeLabel(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, type);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Only the three RingtoneManager types used by this class have labels.
     */
    private String getSoundTypeLabel(int ringtoneType) {
		String soundLabel;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundLabel = getString(R.string.alarm_sound);
				break;
			default:
				// Any other type throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return soundLabel;
	}

	/**
	 * Builds, for example, title "Song" with artist "A" and year "1999" into "Song (A, 1999)".
	 * Remote items get their URI appended, and items without a title fall back to the URI. A
	 * non-empty result is wrapped in the listening_to string; an empty one is returned as is.
	 */
	private String buildShareText(AudioItem audioItem) {
		// Starts empty, so a null item leads to the empty result described above.
		String listeningTo = "";
		if (audioItem != null) {
			String songTitle = audioItem.title;
			if (songTitle != null && songTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parts in parentheses are joined with ", " in the order artist, album, year.
				// For example, only album "B" and year "2001" give "Song (B, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					listeningTo = songTitle + " (";
					if (hasArtist) {
						listeningTo += artist;
						if (hasAlbum) {
							listeningTo += ", " + album;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasAlbum) {
						listeningTo += album;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				} else {
					listeningTo = songTitle;
				}
				// Remote items get a space and their URI appended after the title part.
				if (audioItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += audioItem.uri;
				}
			} else {
				// An untitled item falls back to its URI, without the remote check.
				String filename = audioItem.uri;
				if (filename != null && filename.length() > 0) {
					listeningTo = audioItem.uri;
				}
			}
		}
		// An empty result is returned as is, so callers can detect it and substitute the app name.
		final String shareText = listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;
		return shareText;
	}

	/**
	 * Lazy lookups shared by onCreate and updatePlayPauseButtons; once found, the button reference
	 * is kept.
	 */
	private ImageButton getPlayButton() {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		return playButton;
	}
	private ImageButton getPauseButton() {
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		return pauseButton;
	}

	/**
	 * Dispatches on the view id for the transport, shuffle and repeat buttons.
	 */
	@Override
	public void onClick(View v) {
		if(v == null)
			return;
		
		// Play gives the whole playlist to the service and starts from the playlist's current
		// index, or from 0 when there is no playlist.
		if(v.getId() == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The index comes from the screen's list, so a row picked with prev/next while
				// stopped is the one that plays.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0); // stream player only
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if(v.getId() == R.id.pause) {
			if(audioService != null) {
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if(v.getId() == R.id.stop) {
			if(audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (v.getId() == R.id.prev) {
			// When the service is playing this list, prev and next go to the service. Otherwise
			// only the local current index moves and the list redraws, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				final Intent service_intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(service_intent);
			} else if (playlist != null) {
				// Moves the local current index back; this screen's list is the only thing that
				// changes.
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(v.getId() == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				final Intent service_intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(service_intent);
			} else if(playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a message naming
			// the new state.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(ShuffleMode.SHUFFLE, message);
			} else {
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(ShuffleMode.SEQUENTIAL, message);
			}
		} else if (v.getId() == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
			// message each time.
			switch (mode) {
				case OFF:
					String repeatCurrent = getString(R.string.repeating_current_song);
					setRepeatMode(RepeatMode.ONE_TRACK, repeatCurrent);
					break;
				case ONE_TRACK:
					String repeatAll = getString(R.string.repeating_all_songs);
					setRepeatMode(RepeatMode.ALL_TRACKS, repeatAll);
					break;
				case ALL_TRACKS:
					String repeatOff = getString(R.string.repeat_is_off);
					setRepeatMode(RepeatMode.OFF, repeatOff);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view. Without the item yet, the request is parked in
	 * startRefreshWhenReady until onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startRefreshWhenReady = false;
		} else {
			startRefreshWhenReady = true;
		}
	}

	/**
	 * The parked request is cleared even without a menu item, so a finished expansion does not
	 * start the spinner later.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startRefreshWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on each call and does nothing if it is missing. With no service,
	 * or one playing a different list, everything is reset to the no-track state. Otherwise the
	 * maximum and position come from the service, polling starts while it plays, and the seek
	 * listener is installed again.
	 */
	private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The reset also redraws the list, so no row stays marked as playing.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // update track selection indicator
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Without a loaded track, only the progress is zeroed; the title and times keep their
        // values.
        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());
            // The title comes from the service only when no title view is cached yet, no status
            // text exists, or no_track is showing. A restored status text therefore survives until
            // the player sends new text.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 from the service means the position is not known, and 0:00 is shown.
            final int currentPos = audioService.getCurrentPosition();
            if(currentPos != -1) {
                seekBar.setProgress(currentPos);
                setCurrentTime(TimeFormatter.format(currentPos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            final int currentDuration = audioService.getDuration();
            if(currentDuration != -1) {
                setTotalTime(TimeFormatter.format(currentDuration));
            } else {
                setTotalTime("0:00");
            }
            // Starts the one-second polling chain, which stops by itself when playback does.
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Replaces any previous listener, so repeated refreshes do not stack listeners.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. setProgress calls from polling arrive with
                    // fromUser false and do not reach the player.
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
        });

        // show what is going on in the buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

	/**
	 * Asks the manager to load Audio503835_playlist.json, accepting a saved copy up to
	 * timeoutMillis old. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long timeoutMillis) {
		Intent playlist_manager_intent = new Intent("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.action.LOAD", null, this, Audio503835_PlaylistManager.class);
		playlist_manager_intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503835_playlist.json");
		playlist_manager_intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
		startService(playlist_manager_intent);
	}

	/**
	 * The list is put into the manager's static holder before the SAVE intent starts, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent playlist_manager_intent = new Intent("com.mivorio.dev726603.app866499.Audio503835.PlaylistManager.action.SAVE", null, this, Audio503835_PlaylistManager.class);
		playlist_manager_intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503835_playlist.json");
		// Must happen before startService, so the manager saves this list and not a previous one.
		Audio503835_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlist_manager_intent);
	}
	/**
	 * Pause shows only while playing and the service is on this list; otherwise play shows. When
	 * both buttons exist, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		ImageButton button = getPlayButton();
		if (button != null) {
			if (showPause) {
				button.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.VISIBLE);
			}
		}
		button = getPauseButton();
		if (button != null) {
			if (showPause) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL and unknown modes restore the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps the current drawable and only switches to the active tint.
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses the plain repeat drawable in the inactive tint. ONE_TRACK and ALL_TRACKS use the
	 * active tint, and ONE_TRACK has its own drawable.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// The repeat-one drawable is the only visual difference between single-track and
				// all-tracks repeat.
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text and then reused, so each message replaces the one on
			// screen.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

   /**
    * Looks the view up once and keeps it; text is dropped silently when the layout has no such
    * view.
    */
   private void setTotalTime(String timeText) {
	   if (totalTimeView == null) {
		   totalTimeView = (TextView)findViewById(R.id.time_total);
	   }
	   if (totalTimeView != null) {
		   totalTimeView.setText(timeText);
	   }
   }
   /**
    * The same lazy lookup; the blink code reads currentTimeView, so the view has to be set before
    * blinking can change it.
    */
   private void setCurrentTime(String timeText) {
	   if (currentTimeView == null) {
		   currentTimeView = (TextView)findViewById(R.id.time_current);
	   }
	   if (currentTimeView != null) {
		   currentTimeView.setText(timeText);
	   }
   }
   /**
    * statusText is recorded even when no title view exists, so the text is still saved on
    * rotation.
    */
   private void setTrackTitle(String title) {
	   statusText = title;
	   if (titleView == null) {
		   titleView = (TextView)findViewById(R.id.track_title);
	   }
	   if (titleView != null) {
		   titleView.setText(title);
	   }
   }

	/**
	 * Acts only when the time label exists. It makes the label visible, so stopping during the
	 * hidden phase cannot leave it hidden.
	 */
	private void stopTitleBlink() {
	   if (titleBlinker != null && currentTimeView != null) {
		   titleBlinker.stop();
		   // reset blink mechanism for next round
		   currentTimeView.setVisibility(View.VISIBLE);
	   }
	}
}
