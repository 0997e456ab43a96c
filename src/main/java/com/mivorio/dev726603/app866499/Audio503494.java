/*
 * Shows one playlist of audio tracks as a list with a control bar, and plays them through a bound
 * AudioService, while AudioCacheService, Audio503494_PlaylistManager and SetRingtoneService do
 * caching, loading and saving, and setting sounds. onStart binds the audio service and registers
 * three local broadcast receivers, and onStop undoes both, so pushes from the services reach the
 * screen only between those two calls. The playlist is either built in onCreate from resource
 * arrays or, when expandable, is loaded or expanded by the manager service and handed back through
 * PlaylistManagerReceiver, which swaps it in and brings the service's copy in line. Shuffle and
 * repeat modes are stored in shared preferences and copied to both the activity's playlist and the
 * service's playlist. Context-menu groups send each row to a track info dialog, a ringtone,
 * notification or alarm setting behind permission prompts, sharing, or cache and playback actions.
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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Besides being the screen, the activity is the click listener for every control-bar button and
 * the item-click and context-menu listener that PlaylistAdapter calls for each row. Its inner
 * receivers and anonymous connections reach its fields directly, so most state here is shared
 * between lifecycle callbacks, service callbacks and broadcasts, and all of them run on the main
 * thread except CacheSyncTask.doInBackground.
 */
public class Audio503494
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog showing the track information.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Dialog shown while the track information is being retrieved.
     */
    private static final int PROGRESS_DIALOG = 3;

    private static boolean enabled = true;

    /**
     * Provides helper methods for this activity.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * -1 marks "not yet read". onCreate fills it once from AppInfo.getAppId, and both share paths
     * pass it to AppInfo.getAppName to build the fallback "listening to" text when no track text
     * can be made.
     */
    int iconColor = -1;

    /**
     * Audio service provides playback functionality.
     */
    private AudioService audioService;

    /**
     * Audio receiver receives broadcasts from the Audio Service.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Playlist cache service provides audio file caching.
     */
    private AudioCacheService cacheService;

    /**
     * Ringtone receiver receives broadcasts from the SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * PlaylistManager receiver receives broadcasts from the PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Indicates if the activity is bound to the AudioCacheService.
     */
    private boolean cacheBound;

    /**
     * Local broadcast manager used to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Synchronizes the cached flag of the playlist with the cache contents.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean>
    {
        /** Audio activity that created this task. */
        Audio503494 activity;

        /**
         * Runs on a worker thread and walks the activity's playlist, reconciling each item's cache
         * record with the file system and with the player. It returns true when any record
         * changed, which is the only signal onPostExecute uses to repaint. With an audio service
         * it also pushes the active track's state as STREAMING, PLAYING or PAUSED, and moves a
         * stale PLAYING or STREAMING state on other rows to STOPPED. Without a service only the
         * file checks run. The cancel issued from onStop is honoured between items, not in the
         * middle of one.
         */
        @Override
        protected Boolean doInBackground(Object... params)
        {
            // Set by any correction or state update below. Setting a status on the active track
            // counts as a change even when the stored status was already the same, so a playing
            // track makes every pass report true.
            boolean dataChanged = false;

            // Both the playlist and the cache service are read through the activity that created
            // the task. If either is null there is nothing to reconcile, and the task returns
            // false without touching any record.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // The settings are read once before the loop, so every item in one pass is judged
                // by the same cache and auto-download values.
                final boolean CACHE_ENABLED = CacheSettings.isCacheEnabled();
                final boolean AUTO_DOWNLOAD = CacheSettings.isAutoDownload();
                AudioItem activeItem;

                if (activity.audioService != null)
                {
                    // A row can be the active track only when the service holds this same
                    // playlist. Otherwise AudioItem.empty() is compared instead, and the PLAYING,
                    // STREAMING and PAUSED updates below are skipped in any case because they also
                    // require activeFolder.
                    boolean activeFolder = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    activeItem = (activeFolder) ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // The size is taken once at the start of the pass. Null entries returned by
                    // getItem are skipped rather than ending the walk.
                    final int COUNT = activity.playlist.size();

                    // isCancelled() is tested before each item, so cancel(true) from onStop stops
                    // the walk after the item in progress instead of running the rest of the
                    // playlist.
                    for (int i = 0; (i < COUNT) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        // The track URI is the cache key in every call to the cache service below,
                        // and the context-menu cache actions use the same key.
                        String key = item.uri;
                        // Whether this row is the service's current track is worked out once,
                        // before the cache checks, because both the stale-state branch and the
                        // state push at the end of the loop need it.
                        boolean activeTrack = item.isSameTrack(activeItem);

                        // Only items the cache already knows get the file and state checks. An
                        // unknown item that is the active track still has its status set by the
                        // block after this one.
                        if (activity.cacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                            // A local file may no longer be where the cache expects it.
                            if (cacheItem.downloaded)
                            {
                                // exists stays false when caching is disabled or the record has no
                                // file name. In those cases the downloaded flag is cleared even
                                // though no file was examined.
                                boolean exists = false;

                                if (CACHE_ENABLED && (activity.cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0))
                                {
                                    // The cache service turns the stored file name into a full
                                    // path. Only the file's existence is tested, not its size or
                                    // content.
                                    String localPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                    File file = new File(localPath);
                                    exists = file.exists();
                                }

                                // A missing file clears the downloaded flag and marks the pass as
                                // changed, so the list is repainted with the corrected record.
                                if (!exists)
                                {
                                    activity.cacheService.setDownloadedFlag(key, false);
                                    dataChanged = true;
                                }

                            }
                            // Downloads may have gone missing. Check to verify.
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Here the flag is off but the state claims DOWNLOADED. The same
                                // file check decides which of the two gets corrected.
                                boolean exists = false;

                                if (CACHE_ENABLED && (activity.cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0))
                                {
                                    String localPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                    File file = new File(localPath);
                                    exists = file.exists();
                                }

                                // A file that exists restores the flag, and a missing one resets
                                // the state to NONE. Either way the record changed, so dataChanged
                                // is set in both branches.
                                if (exists)
                                {
                                    activity.cacheService.setDownloadedFlag(key, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }

                                dataChanged = true;
                            }

                            // state is read from the CacheItem obtained at the start of this
                            // iteration, before any of the corrections above.
                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, a QUEUED item starts downloading, but only if
                            // it is remote and not a live stream. Local files and live streams
                            // stay QUEUED.
                            if (AUTO_DOWNLOAD && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING))
                            {
                                // A row marked PLAYING or STREAMING that is not the service's
                                // current track in this playlist no longer matches what is
                                // playing, so its status becomes STOPPED.
                                if (!activeFolder || !activeTrack)
                                {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // The active row mirrors the player: streaming playback gives STREAMING,
                        // other playback gives PLAYING, and paused gives PAUSED. When the service
                        // is stopped, whatever status the checks above left is kept.
                        if (activeFolder && activeTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service no row can be the active track, so this loop
                    // repeats the file checks of the first loop and has no play-state handling.
                    final int COUNT = activity.playlist.size();

                    for (int i = 0; (i < COUNT) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String key = item.uri;

                        if (activity.cacheService.hasItem(key))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                            // A local file may no longer be where the cache expects it.
                            if (cacheItem.downloaded)
                            {
                                boolean exists = false;

                                if (CACHE_ENABLED && (activity.cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0))
                                {
                                    String localPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                    File file = new File(localPath);
                                    exists = file.exists();
                                }

                                if (!exists)
                                {
                                    activity.cacheService.setDownloadedFlag(key, false);
                                    dataChanged = true;
                                }

                            }
                            // Downloads may have gone missing. Check to verify.
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = false;

                                if (CACHE_ENABLED && (activity.cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0))
                                {
                                    String localPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                    File file = new File(localPath);
                                    exists = file.exists();
                                }

                                if (exists)
                                {
                                    activity.cacheService.setDownloadedFlag(key, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(dataChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the UI thread after a pass. The whole list is repainted with
         * notifyDataSetChanged only when the pass changed something and the task was not
         * cancelled, and the list and its adapter are both checked because either may not exist
         * yet.
         */
        @Override
        protected void onPostExecute(Boolean dataChanged)
        {
            if (!isCancelled() && dataChanged && (activity.trackList != null))
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Synchronizes the cached flag of the playlist with the cache contents.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Service connection for the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when a bindService call from onStart or playTrackAt completes. It takes the service
        // from the binder, refreshes the controls, and then decides whose playlist wins. An empty
        // service receives this activity's playlist, while a service already holding the same
        // playlist becomes the source and the activity adopts that instance. A pending auto-play
        // request is handled only after the playlist is in place, and the shuffle and repeat
        // indicators are redrawn from the stored preferences.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast to ServiceBinder works only because the service runs in this process and
            // hands out its own binder. The reference obtained this way may still be null, which
            // the later audioService checks allow for.
            ServiceBinder binder = (ServiceBinder) service;
            Audio503494.this.audioService = (AudioService) binder.serviceRef.get();
            Audio503494.this.serviceBound = true;
            // updatePlayerUi runs before the playlists are reconciled, so it compares against the
            // activity's current playlist. If the activity adopts the service's instance below,
            // the controls are not refreshed a second time in this callback.
            Audio503494.this.updatePlayerUi();

            // A service already paused on this playlist starts the current-time blink at once, the
            // same way a Paused state broadcast would.
            if ((Audio503494.this.audioService != null) && isPlayingCurrentPlaylist()
                    && (Audio503494.this.audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (Audio503494.this.blinker != null)
                {
                    Audio503494.this.blinker.start();
                }
            }

            if ((Audio503494.this.playlist != null) && (Audio503494.this.audioService != null))
            {
                Playlist listService = Audio503494.this.audioService.getPlaylist();

                // An empty service receives this playlist with start position 0 and auto-play off,
                // so binding by itself does not start sound.
                if ((listService == null) || (listService.size() == 0))
                {
                    Audio503494.this.audioService.setPlaylist(Audio503494.this.playlist);
                    Audio503494.this.audioService.startPosition = 0;
                    Audio503494.this.audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds the same playlist, its instance replaces the
                    // activity's and the adapter is pointed at it, so the list and the service
                    // share one current index and one play state. A different non-empty service
                    // playlist is left untouched.
                    if (Audio503494.this.playlist.isSamePlaylist(listService))
                    {
                        Audio503494.this.playlist = listService;
                        Audio503494.this.audioService.startPosition = 0;
                        Audio503494.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio503494.this.trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(listService);
                        }
                    }
                }

                // autoPlayTrack comes from the launch intent's AutoPlayTrack extra. It is consumed
                // once and reset to -1 so a later reconnect does not start it again.
                // autoPlayPending, if set, asks for track 0 instead.
                if (Audio503494.this.autoPlayTrack >= 0)
                {
                    playTrackAt(Audio503494.this.autoPlayTrack);
                    Audio503494.this.autoPlayTrack = -1;
                    Audio503494.this.autoPlayPending = false;
                }
                else
                {
                    if (Audio503494.this.autoPlayPending)
                    {
                        playTrackAt(0);
                        Audio503494.this.autoPlayPending = false;
                    }
                }
            }

            // Update the shuffle mode and repeat mode buttons.
            Playlist.ShuffleMode shuffleMode = Audio503494.this.getShuffleMode();
            Audio503494.this.updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio503494.this.getRepeatMode();
            Audio503494.this.updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared here. audioService keeps its reference until onDestroy
        // sets it to null.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Audio503494.this.serviceBound = false;
        }
    };

    /**
     * Service connection for the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Takes the cache service from the binder, switches it to the shared cache file and then
        // merges in this activity's own cache file. switchFile is called before loadAndMerge, so
        // the merge happens after the service has moved to audio_cache.dat.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            Audio503494.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio503494.this.cacheBound = true;
            Audio503494.this.cacheService.switchFile("audio_cache.dat");
            Audio503494.this.cacheService.loadAndMerge("Audio503494_cache.dat");
        }

        // cacheService itself is not cleared here; only the bound flag and pendingCallback are
        // reset.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Audio503494.this.cacheBound = false;
            Audio503494.this.pendingCallback = null;
        }
    };

    /**
     * Blinks the current time while a track is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current-time view between visible and invisible. blinkVisible holds
        // the visibility to apply next, so starting from false the first tick hides the time.
        // stopBlink stops the timer and sets the view visible again, so stopping does not leave
        // the time hidden.
        @Override
        public void run()
        {
            if (Audio503494.this.currentTimeView != null)
            {
                if (Audio503494.this.blinkVisible)
                {
                    Audio503494.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio503494.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio503494.this.blinkVisible = !Audio503494.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the progress bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Updates the seek bar and the time text from the service and then reposts itself one
        // second later, but only while the service reports playing, so a pause or stop ends the
        // chain. updatePlayerUi starts the chain. Because onStop sets seekBar to null, a run that
        // arrives after onStop does nothing and does not repost.
        @Override
        public void run()
        {
            if (Audio503494.this.audioService == null)
            {
                return;
            }

            if (Audio503494.this.seekBar != null)
            {
                int seekPosition = Audio503494.this.audioService.getCurrentPosition();

                // -1 from getCurrentPosition means no position is known. The bar is still given
                // that value and the text shows 0:00.
                if (seekPosition != -1)
                {
                    Audio503494.this.seekBar.setProgress(seekPosition);
                    String formattedTime = TimeFormatter.format(seekPosition);
                    Audio503494.this.setCurrentTime(formattedTime);
                }
                else
                {
                    Audio503494.this.seekBar.setProgress(seekPosition);
                    Audio503494.this.setCurrentTime("0:00");
                }

                // Posting on the seek bar ties each reschedule to that view's message queue. The
                // check happens after the update, so the final position is still drawn once when
                // playback stops.
                if (Audio503494.this.audioService.isPlaying())
                {
                    Audio503494.this.seekBar.postDelayed(Audio503494.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Indicates if a playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * Indicates if playback should start when Audio Service is available.
     */
    private boolean autoPlayPending;

    /**
     * Set while a non-configuration instance is being retained.
     */
    private boolean retainingInstance;

    /**
     * View references are looked up lazily and cached. onStop sets seekBar and titleView to null,
     * so updatePlayerUi and setTrackTitle look them up again, and a null titleView also makes
     * updatePlayerUi rewrite the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;

    /**
     * Its adapter is the PlaylistAdapter made by refreshPlaylistView. Code elsewhere casts
     * getAdapter() back to that type or calls notifyDataSetChanged on it.
     */
    protected RecyclerView trackList;
    /**
     * Used to restore the saved listIndex in refreshPlaylistView and to record the first fully
     * visible row in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Status text should be saved between orientations.
     */
    private String statusText;

    /**
     * Menu item that shows the refresh progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Show refresh progress when menu item is available.
     */
    private boolean progressPending;

    /**
     * True if a refresh menu item is needed.
     */
    private boolean refreshPending;

    /**
     * Show the information dialog.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info the progress dialog is fetching. It is set by the track-info context
     * item, cleared by showTrackInfo, by cancelling the progress dialog or by onDestroy, and saved
     * as GettingTrackInfo so a fetch resumes after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup for pendingItem, kept so that cancelling the progress dialog or onDestroy
     * can cancel it. showTrackInfo clears it once a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Scroll offset of the info dialog's scroll view. It is read from the live view in
     * onSaveInstanceState and re-applied after the description text is set in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are the dialog contents, filled by showTrackInfo and by the tag callback and
     * saved across recreation. onPrepareDialog hides any section whose string is null or empty,
     * except the title, which shows a no-title text instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState look up its children, so
     * it must be the view of the current info dialog.
     */
    private View trackInfoView;
    /**
     * URI of the last live item whose metadata fetch failed. isNewHtml compares against it so that
     * the same URI is not fetched again, and it is saved as LastBad7Html so this lasts across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * The playlist shown in the list. It may be null until the manager service delivers one, and
     * it may be replaced by the audio service's instance in onServiceConnected or by a loaded copy
     * in PlaylistManagerReceiver.
     */
    Playlist playlist;

    private CacheBinding pendingCallback;
    /**
     * -1 means nothing is pending. While a permission or settings prompt is open, these hold the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and the row. Declining, cancelling
     * or finishing a prompt resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Determines the type of player to use.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Retained toast so that a new message replaces the previous one.
     */
    private Toast toast = null;

    /**
     * applyToolbarTheme overwrites these when the toolbar theme attribute resolves. themeColor
     * tints the main controls and the active indicators, and secondaryColor tints the inactive
     * indicators.
     */
    private int themeColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The last swatch other than -1 received by onToolbarSwatchReady, used as the control bar
     * background.
     */
    private int toolbarColor;

    /**
     * True if the audio service is bound to this activity.
     */
    private boolean serviceBound = false;

    /**
     * True if the binding process has started.
     */
    private boolean bindPending = false;

    /**
     * Ringtone menu and ringtone support.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Notification sound menu and notification sound support.
     */
    private boolean notificationEnabled = true;

    /**
     * Alarm sound menu and alarm sound support.
     */
    private boolean alarmEnabled = true;

    /**
     * Share support.
     */
    private boolean shareEnabled = true;

    /**
     * Share options menu support.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True if the Current Time view should be visible on the next blink.
     */
    private boolean blinkVisible = false;

    /**
     * The Handler is created when the activity is constructed, which happens on the main thread,
     * so it posts to the main looper. showTrackInfo uses it so that results from background
     * lookups touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded when the activity is created.
     */
    private int rotation = -1;

    /**
     * Auto-play track activates immediately when the audio service connects.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable()
    {
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio503494_activity_title);
    }

    /**
     * The layout must provide R.id.recycler, which onCreate uses without a null check. Every other
     * view looked up later is checked for null first.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the UI and chooses where the playlist comes from. The control stub is inflated and
     * each control button is wired to onClick. Saved state, if any, restores the info dialog
     * fields, the title and the menu flags. An expandable playlist is requested from the manager
     * service, and the reply arrives later through PlaylistManagerReceiver, which onStart
     * registers; a fixed playlist is built here from resource arrays. If the manager is already
     * loading or expanding, nothing new is started and only the refresh flags are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio503494_activity_title);

        // With setInflatedId(View.NO_ID) the inflated root keeps whatever id music_controls
        // declares, so the later lookup of R.id.music_controls as a LinearLayout in
        // onToolbarSwatchReady depends on that layout's own root id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisible toggles them repeatedly.
        // The other buttons only need their listener and are not stored.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The shuffle and repeat indicators are clickable too; onClick cycles their modes and
        // shows a toast for each change.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // No null check is made here, so the layout must contain this RecyclerView.
        // setHasFixedSize tells it that adapter changes do not alter its own size, which saves a
        // relayout on each notifyDataSetChanged.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(this.layoutManager);

        if (this.iconColor == -1)
        {
            this.iconColor = AppInfo.getAppId(this);
        }

        // The local copy also becomes true when a fetch was in progress (a saved pendingItem), so
        // the reload decision below treats a pending fetch like an open dialog. The field keeps
        // only the saved dialog flag.
        boolean showingTrackInfo;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingItem != null)
            {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown straight away, before the service connects and
            // updatePlayerUi runs.
            this.statusText = savedInstanceState.getString("StatusText");

            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            // These flags tell onCreateOptionsMenu whether to keep the refresh item and whether to
            // start its progress once the item exists.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();

        // Only a fresh launch reads AutoPlayTrack. After recreation the extra is ignored, so a
        // rotation does not request the same track again.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is already busy, no second load is started; the busy operation's
        // broadcast delivers the playlist through PlaylistManagerReceiver instead.
        if (!Audio503494_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio503494_track_types, R.array.Audio503494_track_files);

            if (this.playlistExpandable)
            {
                // Only an expandable playlist can be refreshed, so only then is the refresh menu
                // item kept.
                this.refreshPending = true;
                // Reload only if the playlist is older than a day, unless the
                // track info is being shown.
                long maxAge = 0;

                // maxAge stays 0 while the info dialog shows or a fetch is pending, and otherwise
                // is 86400000 ms, which is 24 * 60 * 60 * 1000. The manager service receives it as
                // the MAX_AGE_MILLISECS extra.
                if (!this.showingTrackInfo && !showingTrackInfo)
                {
                    maxAge = 86400000L;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // The path, source, modes and class name set here are set the same way in
                // expandPlaylist, so both builders describe the playlist identically apart from
                // the tracks added from the four resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio503494/playlist_866499_726603_503494";
                builder = builder.addTracks(this, R.array.Audio503494_track_files, R.array.Audio503494_track_titles,
                        R.array.Audio503494_track_descriptions, R.array.Audio503494_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the saved flags are kept. A fresh start computes them without
            // starting another load.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio503494_track_types, R.array.Audio503494_track_files);
                this.refreshPending = this.playlistExpandable;
            }

            // Only an expansion shows the refresh progress; a plain load running in the manager
            // does not.
            if (Audio503494_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume buttons control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adParent);
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            this.rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        // onToolbarSwatchReady later passes a real color.
        applyToolbarTheme(-1);
    }

    /**
     * Tints the control bar: play, pause, previous and next, and the title and time texts, get
     * themeColor, while the shuffle and repeat indicators get secondaryColor. A textColor of -1
     * takes the themed text color, or keeps the previous themeColor when the theme attribute does
     * not resolve; any other value is used as given. updateShuffleIndicator and
     * updateRepeatIndicator later recolour the indicators for the active mode.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            themeColor = textColor;
        }

        // secondaryColor starts equal to themeColor and is replaced by ThemeUtils.getInactiveColor
        // only when a toolbar theme resolves. Without one, active and inactive indicators look the
        // same.
        secondaryColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView imageView;
        TextView textView;
        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * A swatchColor of -1 leaves the control bar background unchanged; the text color is applied
     * in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service and registers the three local receivers; onStop reverses each step.
     * bindPending prevents a second bind while one is in flight. Each receiver field also serves
     * as its "registered" flag, so a receiver is created and registered only when its field is
     * null. updatePlayerUi at the end refreshes the controls straight away rather than waiting for
     * the connection.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindPending)
        {
            this.bindPending = true;
            // The action travels in the binding intent. With BIND_AUTO_CREATE the service is
            // created if needed, but binding alone does not deliver the intent to onStartCommand,
            // so this does not start playback.
            final Intent START_INTENT = new Intent("com.mivorio.dev726603.app866499.audio.action.START",
                    null, this, AudioService.class);
            START_INTENT.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
            bindService(START_INTENT, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // These are local broadcasts from the audio service: state, now-playing text, position,
        // track change and error, all handled by AudioServiceReceiver.
        if (this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();

            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // SetRingtoneService reports success or failure with these two actions.
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // The five manager results are handled by PlaylistManagerReceiver, which swaps in loaded
        // or expanded playlists and stops the refresh progress.
        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Runs only when returning from the stopped state. For an expandable playlist it reads the
     * status the manager recorded while the activity was away: EXPANDED runs expandPlaylist again
     * and returns, and SAVED reloads the playlist if it is older than a day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio503494_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and play state to the activity's private preferences each time the
     * activity leaves the foreground. It also resets retainingInstance, which
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Persists an expandable playlist unless the manager is already saving or expanding, cancels
     * the cache sync, unbinds the audio service and unregisters the receivers registered in
     * onStart, and drops the seekBar and titleView references so the next updatePlayerUi looks
     * them up afresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.playlistExpandable)
        {
            if (!Audio503494_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService is also called while a bind is still pending, because bindService has
        // already registered the connection. Both flags are reset so the next onStart binds again.
        if (this.serviceBound || this.bindPending)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // With seekBar null, a progressUpdater run still waiting in the queue finds no bar and
        // does not repost, which ends the once-a-second chain.
        this.titleView = null;

        this.seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any track info lookup so its result is not delivered to this instance, stops the
     * blink timer and clears audioService. The binding itself was released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (this.metadataTask != null)
        {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;

        if (this.blinker != null)
        {
            this.blinker.stop();
        }

        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending fetch item, the last failed URI, the
     * dialog flag and texts, the menu flags and the status title. Key names must match the ones in
     * onCreate exactly, including LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows and its view
        // exists. Otherwise the key is omitted, and onCreate falls back to 0.
        if (this.showingTrackInfo)
        {
            if (this.trackInfoView != null)
            {
                View v = this.trackInfoView.findViewById(R.id.scrollview);

                if (v != null)
                {
                    this.trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards as Audio503494_playlist.json. The result arrives as PLAYLIST_EXPANDED, or as
     * ERROR with an ERROR_EXPANDING status, and either one stops the refresh progress started
     * here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio503494_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio503494/playlist_866499_726603_503494";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // A playlist with no tracks, built with the same identity fields as in onCreate, is handed
        // to the manager before startService, so it is in place before the service can handle
        // EXPAND.
        Audio503494_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503494_track_files);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503494_track_titles);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503494_track_descriptions);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503494_track_types);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503494_playlist.json");
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Refresh the list view with the current contents of the playlist.
     */
    private void refreshPlaylistView()
    {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // restores the saved scroll position and handles auto-play. Without a list view nothing
        // happens, including no auto-play.
        if (this.trackList == null)
        {
            return;
        }

        if (this.trackList.getAdapter() == null)
        {
            PlaylistAdapter.ItemClickListener itemListener = this;
            PlaylistAdapter.ContextMenuListener menuListener = this;
            int layout = R.layout.audio_list_row_audio503494;
            PlaylistAdapter adapter = new PlaylistAdapter(this, itemListener,
                    menuListener, this.playlist, layout);
            this.trackList.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex is written by savePlaylistState. getPreferences uses the activity's private
        // file, separate from the shared file that getPrefs opens for the modes.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((this.playlist != null) && (this.audioService != null))
        {
            // An auto-play track starts only if the service is stopped, or paused on another
            // playlist, so a track already playing or paused here is not restarted. The request is
            // consumed either way.
            if (this.autoPlayTrack >= 0)
            {
                Playlist listService = this.audioService.getPlaylist();
                boolean samePlaylist = this.playlist.isSamePlaylist(listService);

                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request there is nothing more to do, and the early return also
                // skips the reset of autoPlayPending below.
                if (!this.autoPlayPending)
                {
                    return;
                }

                Playlist listService = this.audioService.getPlaylist();
                boolean samePlaylist = this.playlist.isSamePlaylist(listService);

                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Negative positions are ignored; any other row goes straight to playTrackAt, which does its
     * own null checks.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row in the activity's playlist, hands the whole playlist to the service and
     * sends the play action with TRACK_INDEX set to the row. The adapter item is fetched only to
     * confirm that the row exists; with no item or no service, only the selection changes.
     */
    private void playTrackAt(int position)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if ((item != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass());
            intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes the next updatePlayerUi take the title from the service
            // again instead of keeping the one shown now.
            this.titleView = null;

            // When not yet bound, the same play intent is used to bind. onServiceConnected then
            // refreshes the controls, so updatePlayerUi is skipped here.
            if (!this.serviceBound)
            {
                this.bindPending = true;
                bindService(intent, this.playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    /**
     * The shared file for the repeat and shuffle modes, separate from the activity-private
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev726603.app866499.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Set the repeat mode to the specified value, and update the playlist if
     * one is available. Display a toast for the text if it is not
     * <code>null</code>.
     *
     * @param mode      Repeat mode.
     * @param toastText Toast text to display, or <code>null</code> for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The service, the playlist, the indicator and the preference are updated in turn, so the
        // next getRepeatMode read agrees with what is shown. commit writes synchronously on the
        // calling thread.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Set the shuffle mode to the specified value, and update the playlist if
     * one is available. Display a toast for the text if it is not
     * <code>null</code>.
     *
     * @param mode      Shuffle mode.
     * @param toastText Toast text to display, or <code>null</code> for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Choosing SHUFFLE reshuffles the activity's playlist. The service's playlist is
        // reshuffled only when its order then differs from the activity's, so when both are the
        // same object, as after onServiceConnected adopts the service instance, the shuffle
        // happens once rather than twice.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (this.audioService != null)
        {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean regenerate = true;

                // If the lists don't match, regenerate the internal shuffle
                // order.
                if (this.playlist != null)
                {
                    regenerate = !audioServicePlaylist.hasSameOrder(this.playlist);
                }

                if (regenerate)
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF, and converts it with valueOf, so the result is
     * non-null whenever the preferences exist. valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode constant. The fallback to the playlist, then the
     * service, then OFF applies only when the preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }

        if (result == null)
        {
            if (this.playlist != null)
            {
                result = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                result = this.audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same scheme for shuffle under the PLAYLIST_MODE key, with SEQUENTIAL as the default. The
     * stored name must be a ShuffleMode constant or valueOf throws.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }

        if (result == null)
        {
            if (this.playlist != null)
            {
                result = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                result = this.audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, and, with a playlist,
     * its play state name and current index. Of these, refreshPlaylistView reads back listIndex.
     */
    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            // RecyclerView.NO_POSITION comes back for an empty list or when no row is fully
            // visible, and it would be a bad scroll target, so it becomes 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", index);

                    if (this.playlist != null)
                    {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Initialize the options menu for the activity.
     *
     * @param menu Menu for the activity.
     * @return boolean Returns <code>true</code> if the menu was successfully
     * loaded.
     * @see #onPrepareOptionsMenu(Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is forced to show as an action. The refresh item is kept only when
        // refreshPending, and its reference is stored so showRefreshProgress can expand it; a
        // progress requested before the menu existed (progressPending) is started now. The base
        // class's three-argument onCreateOptionsMenu decides the return value.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Without refreshPending, refreshMenuItem is set to null, so later show and hide calls
        // only change progressPending.
        if (this.refreshPending)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Updates the check marks of the shuffle and repeat submenus before the
     * menu is shown.
     *
     * @param menu Menu for the activity.
     * @see #onCreateOptionsMenu(Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update check marks for shuffle mode.
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);

        if (shuffleParent != null)
        {
            SubMenu submenu = shuffleParent.getSubMenu();

            if (submenu != null)
            {
                // SEQUENTIAL checks shuffle_mode_off, and any other mode checks shuffle_mode_on.
                // Only one item is checked; the other is not unchecked here.
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                int childId = (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem childItem = submenu.findItem(childId);

                if (childItem != null)
                {
                    childItem.setChecked(true);
                }
            }
        }

        // Update check marks for repeat mode.
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);

        if (repeatParent != null)
        {
            SubMenu submenu = repeatParent.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode current = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
                int childId = R.id.repeat_mode_off;

                switch (current)
                {
                    case ONE_TRACK:
                        childId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        childId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem childItem = submenu.findItem(childId);

                if (childItem != null)
                {
                    childItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true; everything else goes to the base class. The shuffle choices
     * change the mode but leave handled false, so the base class sees them too, and the repeat
     * choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when PLAYLIST_EXPANDED delivers the new playlist.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            // The share text prefers the service's loaded track: its now-playing text, unless that
            // is the no_track string, followed by the URI of a remote item. Failing that, the
            // playlist's current item goes through buildShareText, and failing that, a generic
            // line with the app name is used. Example: now-playing "Song" with remote URI u gives
            // listening_to("Song") + " " + u.
            case R.id.share:
            {
                String text = "";

                // A loaded track in the service wins even when the service is playing another
                // playlist, since this test does not compare playlists.
                if ((this.audioService != null) && this.audioService.isTrackLoaded())
                {
                    String streamName = this.audioService.getNowPlayingText();

                    if ((streamName != null) && (streamName.length() > 0)
                            && !streamName.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, streamName);
                    }

                    AudioItem streamItem = this.audioService.getCurrentItem();

                    if ((streamItem != null) && streamItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += streamItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    text = buildShareText(currentItem);
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.iconColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null)
                {
                    final Intent STOP_INTENT = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(STOP_INTENT);
                }

                handled = true;
                break;
            default:
                break;
        }

        if (handled)
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True only when the service exists and its playlist isSamePlaylist as this activity's.
     * AudioServiceReceiver, the previous and next buttons, the seek listener and
     * setPlayPauseVisible all gate on it, so playback of another playlist does not drive this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (this.audioService != null)
                && (this.playlist != null)
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds the menu for one row. The item id of each entry is the row position and the group id
     * is the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected reads back. Ringtone also needs a phone radio, and the info entry is
     * added only for a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((this.playlist != null) && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && isPhoneCapable())
            {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled)
            {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row back from the item id and dispatches on the group. Groups 11 to 19 cover cache
     * and playback actions on the row; any unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // -1 is not a row, so the item belongs to some other menu and is passed to the base class.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        // The info is fetched asynchronously: showDialog(PROGRESS_DIALOG) leads to
        // onPrepareDialog, which starts the lookup for pendingItem.
        if (group == 6)
        {
            // Track info: retrieve the metadata while a progress dialog shows.
            if (this.playlist != null)
            {
                AudioItem clickedItem = this.playlist.getItem(position);

                if (clickedItem != null)
                {
                    clickedItem.type.isLiveStream();
                    this.pendingItem = clickedItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }

            return true;
        }

        switch (group)
        {
            case 1:
                if (this.ringtoneEnabled)
                {
                    // When write-settings is already allowed, the storage permission is checked
                    // next. Otherwise the settings screen is requested first, and onActivityResult
                    // resumes with requestWritePermission.
                    if (canWriteSettings())
                    {
                        requestWritePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                }

                break;
            case 2:
                if (this.notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWritePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                }

                break;
            case 3:
                if (this.alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWritePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                }

                break;
            case 4:
                if (this.shareEnabled)
                {
                    Intent sendIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem singleItem = this.playlist.getItem(position);

                        if (singleItem != null)
                        {
                            String text = buildShareText(singleItem);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, this.iconColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }

                break;
            // Downloads a remote, non-live track and arranges playback when caching finishes. A
            // PendingIntent wraps a PLAY intent carrying the row, playlist id, manager prefix,
            // title and a nested PendingIntent that loads Audio503494_playlist.json. Without a
            // bound cache service the request goes through startService with the same auto-play
            // extras.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem downloadItem = this.playlist.getItem(position);

                    // Do not cache streams.
                    if ((downloadItem != null) && downloadItem.isRemote() && !downloadItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own IdGenerator request code, so with flags
                        // 0 a new request is not matched to an earlier PendingIntent and given
                        // that one's old extras.
                        int id = IdGenerator.next();
                        Playlist listSnapshot = this.playlist;
                        String playlistTitle = downloadItem.title;
                        final Intent PLAY_INTENT = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY", null,
                                this, AudioService.class);
                        PLAY_INTENT.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
                        PLAY_INTENT.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);

                        if (listSnapshot != null)
                        {
                            PLAY_INTENT.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", listSnapshot.id);
                        }

                        PLAY_INTENT.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio503494_PlaylistManager.getActionPrefix());

                        if ((playlistTitle != null) && !playlistTitle.isEmpty())
                        {
                            PLAY_INTENT.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", playlistTitle);
                        }

                        // The load intent is wrapped separately and nested in the PLAY intent, so
                        // it goes along with the play request and is available to whoever receives
                        // it.
                        Intent loadIntent = Audio503494_PlaylistManager.createLoadIntent(this, "Audio503494_playlist.json");
                        PLAY_INTENT.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Play the track once caching is complete.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                id, PLAY_INTENT, 0);

                        if (autoPlayIntent != null)
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.startDownload(downloadItem.uri,
                                        false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Caches a remote, non-live track with no auto-play, using the bound service or a
            // DOWNLOAD intent.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem downloadItem = this.playlist.getItem(position);

                    // Do not cache streams.
                    if ((downloadItem != null) && downloadItem.isRemote() && !downloadItem.type.isLiveStream())
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.download(downloadItem.uri);
                        }
                        else
                        {
                            final Intent START_INTENT = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            START_INTENT.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", downloadItem.uri);
                            START_INTENT.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
                            startService(START_INTENT);
                        }
                    }
                }

                break;
            // Cancelling needs the bound cache service; without it the item is ignored.
            case 13:
                if ((this.playlist != null) && (this.cacheService != null))
                {
                    AudioItem download = this.playlist.getItem(position);

                    if (download != null)
                    {
                        this.cacheService.cancelDownload(download.uri);
                    }
                }

                break;
            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (17) act only when the row is the service's current track in this
            // same playlist, so a menu on another row does nothing.
            case 16:
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    final Intent PAUSE_INTENT = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(PAUSE_INTENT);
                }

                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    final Intent STOP_INTENT = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(STOP_INTENT);
                }

                break;
            // Rewinds: the current track of this playlist is sought to 0 and its stored progress
            // cleared. Any other row only has its stored progress cleared, and only when the cache
            // service is bound; the list repaints only if something changed.
            case 18:
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean changed = false;

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                        }

                        changed = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            // Deletes the row's cached copy through the bound service or, without one, through a
            // DELETE intent.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem deleteItem = this.playlist.getItem(position);

                    if (deleteItem != null)
                    {
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteFromCache(deleteItem.uri);
                        }
                        else
                        {
                            final Intent DELETE_INTENT = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            DELETE_INTENT.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", deleteItem.uri);
                            startService(DELETE_INTENT);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The last step before setRingtone. With the storage permission granted, the sound is set at
     * once; otherwise a rationale dialog or the system prompt is shown and
     * onRequestPermissionsResult finishes the job. The request code doubles as the permission
     * request code, so 1, 2 and 3 mean ringtone, notification and alarm in both places, and the
     * pending fields carry the row through the asynchronous prompt.
     */
    private void requestWritePermission(final int requestCode,
                                        final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale is shown after an earlier denial. Its OK button launches the same
            // system request with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio503494.this.pendingRequestCode = -1;
                                Audio503494.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the user to grant the write permission.
                                ActivityCompat.requestPermissions(
                                        Audio503494.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio503494.this.pendingRequestCode);
                                break;
                            default:
                                Audio503494.this.pendingRequestCode = -1;
                                Audio503494.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio503494.this.pendingRequestCode = -1;
                        Audio503494.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClick, onCancel);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted.
            switch (requestCode)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal by back or by an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk,
                                   DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onOk);
        // Passing the same listener to the negative button is what sends BUTTON_NEGATIVE into the
        // listener's switch.
        builder.setNegativeButton(android.R.string.cancel, onOk);
        builder.setOnCancelListener(onCancel);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Only request codes 1 to 3 set a sound, and only when the first result is granted; others go
     * to the base class. The pending fields are cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50, which onActivityResult matches. The pending fields stay set while that screen is
     * open.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio503494.this.pendingRequestCode = -1;
                        Audio503494.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
                        Audio503494.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio503494.this.pendingRequestCode = -1;
                        Audio503494.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio503494.this.pendingRequestCode = -1;
                Audio503494.this.pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClick, onCancel);
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so true is returned; from API 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Receives the lookup result for item. It clears the task fields at once and posts the dialog
     * work to the main-thread handler, so the views are touched on the UI thread whichever thread
     * calls it.
     */
    @SuppressWarnings("deprecation")
    void showTrackInfo(AudioItem item, ShoutcastInfo result)
    {
        this.metadataTask = null;
        this.pendingItem = null;

        if (this.handler != null)
        {
            final AudioItem ITEM = item;
            final ShoutcastInfo RESULT = result;
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog drops the managed progress dialog entirely, so the next
                    // showDialog(PROGRESS_DIALOG) builds it again in onCreateDialog.
                    removeDialog(PROGRESS_DIALOG);

                    // A null result, or ShoutcastInfo.empty() as the error paths pass, gives only
                    // the item title and no stream section. The comparison is by reference.
                    if ((RESULT != null) && (RESULT != ShoutcastInfo.empty()))
                    {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune". An empty song title leaves just "Radio".
                        String newline = System.getProperty("line.separator");

                        if (RESULT.getSongTitle().length() > 0)
                        {
                            Audio503494.this.trackInfoTitle = ITEM.title + newline
                                    + newline + RESULT.getSongTitle();
                        }
                        else
                        {
                            Audio503494.this.trackInfoTitle = ITEM.title;
                        }

                        // A status of 0 reads as offline and any other value as online. The five
                        // lines are joined by the platform line separator, with none after the
                        // bitrate.
                        String statusMessage = RESULT.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        String listenerMessage = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(RESULT.currentListeners), Integer.valueOf(RESULT.uniqueListeners));
                        String peakMessage = getString(R.string.metadata_peak_listeners, Integer.valueOf(RESULT.peakListeners));
                        String maxMessage = getString(R.string.metadata_max_listeners, Integer.valueOf(RESULT.maxListeners));
                        String bitrateMessage = getString(R.string.metadata_bitrate, Integer.valueOf(RESULT.bitrate));
                        StringBuilder builder = new StringBuilder();
                        builder.append(statusMessage).append(newline);
                        builder.append(listenerMessage).append(newline);
                        builder.append(peakMessage).append(newline);
                        builder.append(maxMessage).append(newline);
                        builder.append(bitrateMessage);
                        Audio503494.this.trackInfoShoutcast = builder.toString();
                    }
                    else
                    {
                        Audio503494.this.trackInfoTitle = ITEM.title;
                        Audio503494.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so sections from an earlier tag lookup do
                    // not linger, and onPrepareDialog hides the empty ones.
                    Audio503494.this.trackInfoArtist = "";
                    Audio503494.this.trackInfoAlbum = "";
                    Audio503494.this.trackInfoYear = "";
                    Audio503494.this.trackInfoDescription = ITEM.description;
                    Audio503494.this.trackInfoScrollY = 0;

                    Audio503494.this.showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(ITEM.uri);
                }
            };

            this.handler.post(task);
        }
    }

    /**
     * Compares the URI with the last one whose HTML could not be used.
     *
     * @param currentHtml URI to check.
     * @return <code>true</code> if the URI is not <code>null</code> and differs
     * from the last bad one.
     */
    private boolean isNewHtml(String currentHtml)
    {
        // Example: after a failed fetch of URI u, isNewHtml(u) is false and the next info request
        // for u goes straight to showTrackInfo with an empty result. Any other non-null URI gives
        // true.
        return (currentHtml != null) && !currentHtml.equals(this.lastBadHtml);
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * show. Dismissing the info dialog by OK or by cancel clears showingTrackInfo, so
     * onSaveInstanceState stops recording it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the scroll
                // view and the text views inside it.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setView(this.trackInfoView);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Audio503494.this.showingTrackInfo = false;
                    }
                };
                dialogBuilder.setPositiveButton(android.R.string.ok, listener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio503494.this.showingTrackInfo = false;
                    }
                };
                dialogBuilder.setOnCancelListener(cancelListener);
                dialog = dialogBuilder.create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling works only while a lookup is recorded. When none is, the
                        // progress dialog is only cancelled and not removed, and pendingItem stays
                        // set.
                        if (Audio503494.this.metadataTask != null)
                        {
                            Audio503494.this.metadataTask.cancel(true);
                            Audio503494.this.metadataTask = null;
                            Audio503494.this.pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                };
                progressDialog.setOnCancelListener(progressCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing, including the showing of managed dialogs restored after
     * recreation. For the info dialog it writes the title and shows artist, album, year, stream
     * info and description, each with its heading and separator, only when the text is non-empty.
     * For the progress dialog it starts the lookup for pendingItem, so showing that dialog is what
     * begins a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                if (this.showingTrackInfo)
                {
                    if (this.trackInfoView != null)
                    {
                        TextView text;
                        View heading;
                        View separator;
                        text = (TextView) Audio503494.this.trackInfoView.findViewById(R.id.title_text);

                        if (text != null)
                        {
                            // An empty or missing title shows the track_has_no_title text instead
                            // of hiding the title section.
                            if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                            {
                                text.setText(this.trackInfoTitle);
                            }
                            else
                            {
                                text.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.artist_heading);
                        separator = this.trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                        // The same visible-or-gone pattern repeats for album, year, stream info
                        // and description; a missing heading, separator or text view is simply
                        // skipped.
                        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (separator != null)
                            {
                                separator.setVisibility(View.VISIBLE);
                            }

                            if (text != null)
                            {
                                text.setText(this.trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }

                            if (separator != null)
                            {
                                separator.setVisibility(View.GONE);
                            }

                            if (text != null)
                            {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.album_heading);
                        separator = this.trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (separator != null)
                            {
                                separator.setVisibility(View.VISIBLE);
                            }

                            if (text != null)
                            {
                                text.setText(this.trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }

                            if (separator != null)
                            {
                                separator.setVisibility(View.GONE);
                            }

                            if (text != null)
                            {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.year_heading);
                        separator = this.trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (separator != null)
                            {
                                separator.setVisibility(View.VISIBLE);
                            }

                            if (text != null)
                            {
                                text.setText(this.trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }

                            if (separator != null)
                            {
                                separator.setVisibility(View.GONE);
                            }

                            if (text != null)
                            {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        separator = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (separator != null)
                            {
                                separator.setVisibility(View.VISIBLE);
                            }

                            if (text != null)
                            {
                                text.setText(this.trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }

                            if (separator != null)
                            {
                                separator.setVisibility(View.GONE);
                            }

                            if (text != null)
                            {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = this.trackInfoView.findViewById(R.id.description_heading);
                        separator = this.trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (separator != null)
                            {
                                separator.setVisibility(View.VISIBLE);
                            }

                            if (text != null)
                            {
                                text.setText(this.trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                // The saved offset is re-applied only when a description exists,
                                // because the scroll view is looked up in this branch. The scroll
                                // is posted so it runs after layout has measured the new text.
                                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null)
                                {
                                    // Scroll after the layout has taken the new text.
                                    Runnable scroller = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, Audio503494.this.trackInfoScrollY);
                                        }
                                    };
                                    scrollView.post(scroller);
                                }
                            }
                        }
                        else
                        {
                            if (heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }

                            if (separator != null)
                            {
                                separator.setVisibility(View.GONE);
                            }

                            if (text != null)
                            {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            case PROGRESS_DIALOG:
                // pendingItem, set by the context menu or restored after recreation, decides which
                // lookup starts. With none, the dialog removes itself on a later main-loop pass.
                if (this.pendingItem != null)
                {
                    final AudioItem item = this.pendingItem;

                    // Live items are looked up with MetadataFetchTask, unless the last failed
                    // lookup was for this same URI.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            this.pendingItem = item;

                            MetadataFetchTask.DownloadCallback callback = new MetadataFetchTask.DownloadCallback()
                            {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo result)
                                {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String errorMessage, int code)
                                {
                                    // Recording the URI before showing the dialog makes the next
                                    // info request for it skip the network, through isNewHtml.
                                    Audio503494.this.lastBadHtml = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            this.metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // The last lookup of this URI failed; show what is known.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        // Non-live items are read for tags, from an asset descriptor or by URI,
                        // and every lookup started here is stored in metadataTask so it can be
                        // cancelled.
                        this.pendingItem = item;

                        // Tags come back as TrackInfo, which Audio503494TrackInfoCallback puts into
                        // the dialog.
                        TrackInfoCallback callback = new Audio503494TrackInfoCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            this.metadataTask = task;

                            try
                            {
                                String fileName = item.uri;
                                // Asset path: playlist folder + "/" + file name when the folder is
                                // non-empty, otherwise the file name alone. Example: folder
                                // "tracks" and uri "a.mp3" give "tracks/a.mp3".
                                String assetFolder = this.playlist != null ? this.playlist.folder : null;
                                String assetPath = (assetFolder != null) && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The catch clears the task fields and posts a
                                // title-only dialog instead.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.pendingItem = null;

                                if (this.handler != null)
                                {
                                    this.handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (this.handler != null)
                    {
                        this.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Code 50 comes back from the write-settings screen. The result code is ignored and the
     * permission is re-checked directly: if granted, the pending action continues with the storage
     * check, otherwise it is dropped. Every request code still reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
                {
                    requestWritePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The device counts as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager counts as capable.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean capable = true;

        if (manager != null)
        {
            int type = manager.getPhoneType();

            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                capable = false;
            }
        }

        return capable;
    }

    /**
     * Final checks before handing off to SetRingtoneService: external storage must be mounted, the
     * row valid, the item not a live stream, and a ringtone also needs a phone radio. The service
     * receives the item, the playlist folder and the RingtoneManager type, and reports back
     * through local broadcasts.
     */
    private void setRingtone(int position, int type)
    {
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            if (this.playlist != null)
            {
                AudioItem item = this.playlist.isValidIndex(position)
                        ? this.playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String errorText = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent START_INTENT = new Intent(this, SetRingtoneService.class);
                        START_INTENT.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", item);
                        START_INTENT.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        START_INTENT.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(START_INTENT);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String errorText = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Example: title "Song", album "A", year "Y", no artist and remote uri u give
     * listening_to("Song (A, Y) u"). Title only on a local item gives listening_to("Song"). The
     * result is empty only when the item is null or has neither title nor uri, and the callers
     * replace that with the app-name text.
     */
    private String buildShareText(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            String sourceTitle = item.title;

            if ((sourceTitle != null) && (sourceTitle.length() > 0))
            {
                title = sourceTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses appear only when at least one of album, artist and year exists,
                // and present parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }
            }
            else
            {
                // Without a title the URI is used; with neither, the text stays empty.
                String path = item.uri;

                if ((path != null) && (path.length() > 0))
                {
                    title = item.uri;
                }
            }
        }

        // An empty title is returned unformatted, so callers can test length() == 0 to detect the
        // no-text case.
        return (title.length() > 0) ? getString(R.string.listening_to, title) : title;
    }

    /**
     * The toast is created lazily with empty text and then updated through setText. Null or empty
     * text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Dispatches the control bar. Play resends the activity's playlist with its current index,
     * while pause and stop act on whatever the service plays. Previous and next go to the service
     * only when it plays this playlist, and otherwise just move the list selection. The indicators
     * cycle shuffle between SEQUENTIAL and SHUFFLE, and repeat through OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, with a toast for each.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent START_INTENT = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    START_INTENT.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", this.playlist != null
                            ? this.playlist.getCurrentIndex() : 0);
                    START_INTENT.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                    startService(START_INTENT);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    final Intent PAUSE_INTENT = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(PAUSE_INTENT);
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    final Intent STOP_INTENT = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(STOP_INTENT);
                }
            }
            else if (id == R.id.prev)
            {
                // The service handles the action when it plays this playlist;
                // otherwise only the selection in the list moves.
                if (isPlayingCurrentPlaylist())
                {
                    // The service's own previous and next actions move the playing track, and the
                    // list follows through the resulting broadcasts and repaints.
                    final Intent PREV_INTENT = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    startService(PREV_INTENT);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // The service handles the action when it plays this playlist;
                // otherwise only the selection in the list moves.
                if (isPlayingCurrentPlaylist())
                {
                    final Intent NEXT_INTENT = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    startService(NEXT_INTENT);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle is based on the stored mode, not on the indicator image, so the
                // preference and the button cannot drift apart here.
                String toast;
                Playlist.ShuffleMode current = getShuffleMode();

                if (current == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    toast = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toast);
                }
                else
                {
                    toast = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Example: stored OFF becomes ONE_TRACK with the "repeating current song" toast; a
                // third click from ALL_TRACKS returns to OFF.
                Playlist.RepeatMode current = getRepeatMode();
                String toast;

                switch (current)
                {
                    case OFF:
                        toast = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
                        break;
                    case ONE_TRACK:
                        toast = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
                        break;
                    case ALL_TRACKS:
                        toast = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toast);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshProgress()
    {
        // Show the progress only once the menu item exists.
        if (this.refreshMenuItem != null)
        {
            // Expanding the action view shows the refresh progress. progressPending is saved
            // across recreation, so a request made before the menu existed is honoured by
            // onCreateOptionsMenu.
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        }
        else
        {
            this.progressPending = true;
        }
    }

    /**
     * Collapses the progress when the item exists, and always clears the pending request so a
     * later menu build does not start it.
     */
    private void hideRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Looks up seekBar on each call, then either mirrors the service when it plays this playlist
     * or resets the bar to the idle state. The idle branch disables the bar, shows 0:00 and
     * no_track, stops the blink and repaints the list. Nothing happens without a seek bar in the
     * layout.
     */
    private void updatePlayerUi()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if ((this.audioService != null) && isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.isTrackLoaded())
                {
                    int maxDuration = this.audioService.getDuration();
                    this.seekBar.setMax(maxDuration);

                    // The service's text replaces the title only when no title view is cached yet,
                    // or the shown text is null or no_track, so an error or status title set by a
                    // broadcast stays in place.
                    if ((this.titleView == null) || (this.statusText == null)
                            || this.statusText.equals(getString(R.string.no_track)))
                    {
                        String nowPlaying = this.audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int seekPosition = this.audioService.getCurrentPosition();

                    if (seekPosition != -1)
                    {
                        this.seekBar.setProgress(seekPosition);
                        String formattedTime = TimeFormatter.format(seekPosition);
                        setCurrentTime(formattedTime);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = this.audioService.getDuration();

                    if (totalDuration != -1)
                    {
                        String formattedTime = TimeFormatter.format(totalDuration);
                        setTotalTime(formattedTime);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // A new listener is attached on each call. It seeks only for user drags, and only
                // while the service still plays this playlist at the time of the drag.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekbar,
                                                  int progress, boolean fromUser)
                    {
                        if (fromUser && (Audio503494.this.audioService != null))
                        {
                            if (Audio503494.this.isPlayingCurrentPlaylist())
                            {
                                Audio503494.this.audioService.seekTo(progress);
                            }

                            // The time text follows the drag even when no seek is sent.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                setPlayPauseVisible(this.audioService.isPlaying());
            }
            else
            {
                // The idle branch also runs when the service exists but plays another playlist, so
                // this screen shows no track while the service plays elsewhere.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read Audio503494_playlist.json with the given maximum age. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.action.LOAD", null,
                this, Audio503494_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503494_playlist.json");
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.action.SAVE", null,
                this, Audio503494_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503494_playlist.json");
        // The playlist is handed over through setCurrentPlaylist before SAVE is started, the same
        // handoff that expandPlaylist uses.
        Audio503494_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Makes the current playlist of the audio service follow the newly loaded
     * playlist, keeping the current track where it can be found.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist)
    {
        // Both callers assign the loaded playlist to this.playlist before calling, so the matches
        // test compares the service's playlist with the loaded copy itself. A service playlist
        // that neither matches nor isSamePlaylist as the loaded one causes an early return and is
        // left alone. Otherwise the loaded copy takes the service's play state and is set into the
        // service.
        if ((this.audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.matches(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept if it still points at the playing item;
                    // otherwise the playing item is searched for by equality, then by URI.
                    // Example: index 2 while the playing item sits at 5 in the loaded list gives
                    // 5, and not found gives -1, leaving the loaded list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem current = this.audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = loadedPlaylist.indexOf(current);

                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded copy takes the service's play state, so the list shows the same
                // playing or paused status after the swap.
                loadedPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The pause button shows instead of play only when asked to and when the service plays this
     * playlist; otherwise play shows. When both buttons exist, exactly one of them is visible.
     */
    private void setPlayPauseVisible(boolean showPause)
    {
        boolean playing = showPause && isPlayingCurrentPlaylist();

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (playing)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (playing)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Active shuffle tints the icon with themeColor, and other modes with secondaryColor. The
     * SHUFFLE case keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable
     * and differ only in tint, secondaryColor versus themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(colorPrimary);
                    repeatIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The view is looked up on first use and cached. A layout without it makes the call a no-op.
     */
    private void setTotalTime(String value)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(value);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // Saved so that it survives a configuration change.
        this.statusText = trackTitle;

        // statusText is updated even when no title view exists, so the text is still saved and
        // restored.
        if (this.titleView == null)
        {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleView != null)
        {
            this.titleView.setText(trackTitle);
        }
    }

    /**
     * Stops the blink and makes the time visible again. Without a cached current-time view nothing
     * is done.
     */
    private void stopBlink()
    {
        if ((this.blinker != null) && (this.currentTimeView != null))
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlists produced by the manager service. LOADED and EXPANDED both adopt the
     * manager's current playlist, reapply the stored modes, sync the service through
     * applyLoadedPlaylist, and rebuild the list and indicators. LOADED also saves the result and
     * refreshes the player UI, while EXPANDED stops the refresh progress. NOT_LOADED falls back to
     * expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // currentLoaded is computed before the swap. It is true when the service has no
                // playlist or has the same one, and in that case the service also receives the new
                // instance directly below.
                boolean currentLoaded = (Audio503494.this.audioService != null)
                        && ((Audio503494.this.audioService.getPlaylist() == null)
                        || Audio503494.this.audioService.getPlaylist().isSamePlaylist(Audio503494.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio503494_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    Audio503494.this.playlist = loadedPlaylist;
                    Audio503494.this.playlist.repeatMode = repeatMode;
                    Audio503494.this.playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(Audio503494.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, with the modes just applied, is handed to the manager
                    // again for saving.
                    savePlaylist();

                    if (currentLoaded)
                    {
                        Audio503494.this.audioService.setPlaylist(Audio503494.this.playlist);
                        Audio503494.this.audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    if ((Audio503494.this.audioService != null) && isPlayingCurrentPlaylist()
                            && (Audio503494.this.audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (Audio503494.this.blinker != null)
                        {
                            Audio503494.this.blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed or outdated load is recovered by rebuilding from the resource arrays,
                // which also saves the result.
                expandPlaylist();
            }
            else if ("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean currentLoaded = (Audio503494.this.audioService != null)
                        && ((Audio503494.this.audioService.getPlaylist() == null)
                        || Audio503494.this.audioService.getPlaylist().isSamePlaylist(Audio503494.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio503494_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    Audio503494.this.playlist = loadedPlaylist;
                    Audio503494.this.playlist.repeatMode = repeatMode;
                    Audio503494.this.playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(Audio503494.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentLoaded)
                    {
                        Audio503494.this.audioService.setPlaylist(Audio503494.this.playlist);
                        Audio503494.this.audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev726603.app866499.Audio503494.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS names a PlaylistStatus. A missing extra is ignored, and a name that is
                // not a constant makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // Only ERROR_EXPANDING has a visible effect: it stops the refresh progress
                    // that expandPlaylist started.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);

                    switch (result)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Processes broadcasts from the audio service for the playlist of this
     * activity.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        /**
         * The gate is evaluated for every broadcast, so state, position, title and error updates
         * from another playlist's playback change nothing here, not even the list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!Audio503494.this.isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action))
            {
                String extraPlayerState = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                // valueOf fails when the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(extraPlayerState);

                switch (playerState)
                {
                    // While preparing, the pause button already shows, the blink stops and the
                    // position resets to 0:00.
                    case Preparing:
                        {
                            if (Audio503494.this.audioService != null)
                            {
                                setTrackTitle(Audio503494.this.audioService.getNowPlayingText());
                            }

                            setPlayPauseVisible(true);
                            stopBlink();

                            if (Audio503494.this.seekBar != null)
                            {
                                Audio503494.this.seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        }
                    // seekBar is looked up again because onStop may have cleared it. On stop, a
                    // real title is blanked, while the no_track text is kept.
                    case Stopped:
                        {
                            if (Audio503494.this.seekBar == null)
                            {
                                Audio503494.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (Audio503494.this.seekBar != null)
                            {
                                Audio503494.this.seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            setPlayPauseVisible(false);
                            stopBlink();

                            if ((Audio503494.this.statusText != null)
                                    && !Audio503494.this.statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        }
                    // updatePlayerUi re-reads the duration and restarts progressUpdater, which had
                    // ended its chain when playback paused.
                    case Playing:
                        {
                            updatePlayerUi();
                            setPlayPauseVisible(true);
                            stopBlink();
                            break;
                        }
                    // Pausing starts the blink; progressUpdater stops on its own because isPlaying
                    // is now false.
                    case Paused:
                        {
                            setPlayPauseVisible(false);

                            if (Audio503494.this.blinker != null)
                            {
                                Audio503494.this.blinker.start();
                            }

                            break;
                        }
                    default:
                        break;
                }

                // Every state change repaints the whole list so row indicators follow the player.
                RecyclerView.Adapter adapter = Audio503494.this.trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action))
            {
                // SEEK_POSITION defaults to 0 when absent, which shows 0:00.
                if (Audio503494.this.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
                    Audio503494.this.seekBar.setProgress(seekPosition);
                    String formattedTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(formattedTime);
                }
            }
            else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Missing or empty text shows no_track. Non-empty text is replaced by an empty
                // title when the service is stopped and a real title is showing, the same blanking
                // the Stopped state applies.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");

                if ((nowPlaying != null) && (nowPlaying.length() != 0))
                {
                    if ((Audio503494.this.audioService != null)
                            && (Audio503494.this.audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (Audio503494.this.statusText != null)
                            && !Audio503494.this.statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title and is stored as statusText, so it also
                // survives recreation until a new title arrives.
                String errorMessage = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
