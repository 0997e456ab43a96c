/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with
 * download state kept by AudioCacheService. The playlist is either built at once from four
 * resource arrays or, when it is expandable, loaded and expanded by the
 * Audio503473_PlaylistManager service, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Buttons, menus and list clicks send action intents to the service.
 * AudioServiceReceiver turns the service's state broadcasts into seek bar, title, play/pause and
 * blinking-time updates, but only while the service plays this activity's playlist. Shuffle and
 * repeat modes are stored in a private preferences file and applied to both the activity's and the
 * service's playlists. Per-track context menus fetch track info into a dialog, share a track, or
 * set it as a ringtone, notification or alarm sound after the needed permissions are granted.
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
import android.graphics.drawable.Drawable;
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

import java.io.File;
import java.io.IOException;

/** Activity to play audio streams */
public class Audio503473 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Keys for the instance-state bundle, written in onSaveInstanceState and read back in onCreate
   * so an open track-info dialog, its contents and scroll offset, and the title text survive
   * recreation.
   */
  final private static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * Stores lastBadHtml, the URI of the last live stream whose metadata fetch reported an error.
   */
  final private static String BUNDLE_TRACK_INFO_LAST_BAD_HTML = "LastBad7Html";
  /**
   * Holds the AudioItem whose info was being fetched; when it comes back non-null, onCreate asks
   * for the playlist with a max age of 0.
   */
  final private static String BUNDLE_TRACK_INFO_GETTING = "GettingTrackInfo";
  final private static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
  final private static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  final private static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  final private static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
  final private static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  final private static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  /**
   * Written only while the track-info dialog is showing and its scroll view exists; onCreate reads
   * it with a default of 0.
   */
  final private static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  final private static String BUNDLE_STATUS_TEXT = "StatusText";

  /**
   * Refresh-action flags kept across recreation, because the options menu that shows the progress
   * action is rebuilt after the activity is.
   */
  final private static String BUNDLE_START_PROGRESS_WHEN_ACTIONREADY = "StartProgressWhenActionReady";
  final private static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  final private static String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

  // Context menu groups. The ringtone groups also serve as permission request codes.
  final private static int MENU_RINGTONE = 1;
  final private static int MENU_NOTIFICATION = 2;
  final private static int MENU_ALARM = 3;
  final private static int MENU_SHARE = 4;
  final private static int MENU_TRACK_INFO = 6;
  /**
   * These groups, like the ones above, are dispatched in onContextItemSelected, where the menu
   * item id always carries the list position of the track.
   */
  final private static int MENU_DOWNLOAD_AND_PLAY = 11;
  final private static int MENU_DOWNLOAD = 12;
  final private static int MENU_CANCEL_DOWNLOAD = 13;
  final private static int MENU_PLAY = 14;
  final private static int MENU_PLAY_STREAM = 15;
  final private static int MENU_PAUSE = 16;
  final private static int MENU_STOP = 17;
  final private static int MENU_RESET_POSITION = 18;
  final private static int MENU_DELETE_FROM_CACHE = 19;

  /**
   * Ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle. They live in a different
   * id space from the menu groups, so sharing the value 2 with MENU_NOTIFICATION causes no clash.
   */
  final private static int TRACK_INFO_DIALOG = 2;
  final private static int GENERIC_PROGRESS_DIALOG = 3;

  /**
   * -1 means not yet looked up. onCreate fills it once from AppInfo, and the share actions use it
   * to get the app name for their fallback text.
   */
  int appId = -1;

  @Override
  protected boolean isParentReachable() {
    // Reachability of the parent screen is left to the shared static helper, which is given this
    // activity and a fixed key.
    return blinkHandler.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    Resources res = this.getResources();
    // The parent class names come from a string-array resource, so changing them needs no code
    // change.
    String[] classnames = res.getStringArray(R.array.activity_000_classes);

    return classnames;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    String stemp = this.getString(R.string.Audio503473_activity_title);

    return stemp;
  }

  @Override
  protected void setContentView() {
    // Inflates the layout that onCreate then searches for the control stub, the recycler and the
    // ad container.
    setContentView(R.layout.audio_main);

  }

  /**
   * The ringtone-style request (MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM) and track position
   * waiting on a permission outcome; -1 in either means nothing is pending. They are set by
   * requestStoragePermission and requestWriteSettings, read by onRequestPermissionsResult and
   * onActivityResult, and cleared whenever a dialog is cancelled.
   */
  int pendingPermissionType = -1;
  int pendingPermissionTrack = -1;

  /**
   * Replaced from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * A single Toast reused by showToast, so quick repeated mode toggles replace the text of one
   * toast instead of queuing several.
   */
  private Toast toast = null;
  /**
   * Translucent white until applyToolbarTheme resolves a theme or swatch colour. dimColor starts
   * equal and is recomputed there. Both are read later by the shuffle and repeat indicator
   * updates.
   */
  private int accentColor = 0xDFFFFFFF;
  private int dimColor = accentColor;
  private static boolean firstRun = true;
  private LocalBroadcastManager broadcastManager;
  /**
   * serviceBound becomes true in onServiceConnected. bindingPending marks a bindService call still
   * waiting for that callback. onStart checks both, so it never binds twice, and onStop unbinds if
   * either is set.
   */
  private boolean serviceBound = false;
  private boolean bindingPending = false;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean showShareAction = true;
  private View trackInfoView;
  private boolean blinkOn = false;
  /**
   * Static, so one helper is shared by every instance of this activity.
   */
  private static MivorioActivity.ActivityHelper blinkHandler = new MivorioActivity.ActivityHelper();
  /**
   * Created with the activity on the main thread, so runnables posted to it from metadata
   * callbacks touch dialogs and fields on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Display rotation recorded at creation.
   */
  private int lastRotation = -1;
  /**
   * Track index requested by the launching intent's AutoPlayTrack extra, or -1. It is consumed
   * once, by whichever of onServiceConnected or refreshAdapter sees it first with both a playlist
   * and a service.
   */
  private int autoPlayTrack = -1;
  /**
   * True while the track-info dialog is meant to be visible. The dialog buttons clear it, and it
   * is saved so the dialog reopens after rotation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * Contents of the track-info dialog. They are kept as fields because onPrepareDialog reads them
   * when the managed dialog is shown or restored, and they are saved in the bundle.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Track whose info is being fetched. It is non-null while the progress dialog is active, and is
   * saved as a Parcelable so a recreated activity restarts the fetch when the progress dialog is
   * prepared again.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
   * each completion path sets it back to null.
   */
  MetadataTask metadataLoader;
  /**
   * URI of the last live stream whose fetch called onError. isNewTrackInfo compares against it, so
   * that stream then shows empty info without another fetch. volatile makes the write from the
   * fetch callback visible to the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources describe a playlist that must be expanded through the playlist
   * manager rather than built directly.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to be played once a playlist and a service are both available; onCreate sets
   * it false.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  /**
   * Looked up in onCreate without a null check, so the layout must contain R.id.recycler.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, or null when the menu has not been built or holds no refresh item.
   */
  private MenuItem refreshItem;
  /**
   * Set when a refresh progress was requested before refreshItem existed; onCreateOptionsMenu then
   * expands the item.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu should keep the refresh item. It starts equal to playlistExpandable
   * and is saved across recreation.
   */
  private boolean refreshPending;
  /**
   * The playlist shown in the list. After a connection or a load it may be the same object the
   * service holds.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheBinding cacheStatusTask;
  /**
   * Binding to the playback service. Everything that compares the shown playlist with the
   * service's playlist can act only after this connects.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service object. The null checks that follow let the
      // rest run if that reference yields nothing.
      audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());
      serviceBound = true;

      // Refresh the controls at once so the seek bar, times and buttons show the service's current
      // track.
      updateControls();
      // A service paused on this playlist restarts the blinking of the current time, just as a
      // Paused broadcast would.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkRunner != null) {
            blinkRunner.start();
          }
        }
      }

      // Reconcile playlists. When the service holds a different non-empty playlist, neither side
      // is changed here.
      if (playlist != null && audioService != null) {
        // There might be a playlist playing in the service already. First of
        // all, defer to it unless it is empty.
        Playlist temp = audioService.getPlaylist();
        if (temp == null || temp.size() == 0) {
          // Empty list in service. Use the GUI playlist.
          audioService.setPlaylist(playlist);
          // Handing over the list with start position 0 and autoplay off lets the service hold the
          // list without starting playback by itself.
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else {
          // Compare service playlist to our playlist.
          if (playlist.isSamePlaylist(temp)) {
            // We're probably dealing with the same playlist. Use the service
            // copy.
            playlist = temp;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(temp);
            }
          }
        }

        // A track index from the launching intent wins over autoPlayPending. Both flags are
        // cleared so the request runs only once.
        if (autoPlayTrack >= 0) {
          // We've been told which track to play. Do that here.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Called for every connection, even without a playlist, so the indicators match the stored
      // modes.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag changes. audioService keeps its last value until onDestroy, so the null
      // checks elsewhere do not detect a disconnect.
      serviceBound = false;
    }
  };

  private AudioCacheService cacheService;
  private boolean cacheBound = false;

  /**
   * Always returns "audio_event", the fixed word Audio lowercased with a suffix.
   */
  private static String getEventName() {
    String activityName = "Audio";
    activityName = activityName.toLowerCase();
    String eventName = activityName + "_event";

    return eventName;
  }

  /**
   * Connection to the download cache service. While connected, cacheService is used directly, and
   * the context-menu download and delete actions send intents instead when it is absent.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
      cacheBound = true;

      // Selects the shared cache file first, then merges this activity's own cache file, in that
      // order.
      cacheService.switchFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio503473_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Drops the status task along with the connection flag.
      cacheBound = false;
      cacheStatusTask = null;
    }
  };

  /**
   * Background pass that reconciles each playlist item's cache record with the files on disk and
   * with what the service is playing, then redraws the list if any record changed. The activity
   * field must be set before execute(), because every read goes through it.
   */
  final class PlaylistCacheTask extends AsyncTask<Void, AudioItem, Boolean> {
    Audio503473 activity;

    @Override
    protected final Boolean doInBackground(Void ... voids) {
      boolean itemChanged = false;

      // Nothing is checked unless both a playlist and a connected cache service exist; the task
      // then returns false.
      if (activity.playlist != null && activity.cacheService != null) {
        // The cache settings are read once, so every item in one pass is judged by the same
        // values.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean clearQueued = CacheSettings.isAutoDownload();

        // With a service, playing, streaming and paused states are also corrected. Without one,
        // only the on-disk checks in the other branch run.
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService
              .getPlaylist());
          // When the service plays another playlist, an empty item stands in as the current one,
          // so isSameTrack is false for every entry.
          AudioItem currentItem;
          if (isCurrentPlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }

          AudioItem temp;
          int nitems = activity.playlist.size();
          for (int i = 0; i < nitems; ++i) {
            // Checked before each item so cancel(true) from onStop ends the pass early.
            if (isCancelled()) {
              break;
            }

            temp = activity.playlist.getItem(i);
            if (temp != null) {
              String audioLink = temp.uri;
              boolean isCurrentItem = temp.isSameTrack(currentItem);

              // Check cache status. See if we need to adjust anything.
              CacheItem item = null;
              // Only items that already have a cache record are adjusted. Others are skipped
              // unless they are the current track.
              if (activity.cacheService.hasItem(audioLink)) {
                item = activity.cacheService.getCacheItem(audioLink);

                // A downloaded item stays downloaded only if caching is enabled and its file still
                // exists. For example, with caching disabled, ready stays false and the flag is
                // cleared even though the file is on disk.
                if (item.downloaded) {
                  // Cache enabled/disabled status changed. Adjust the new
                  // status.
                  boolean ready = false;
                  if (cacheEnabled && activity.cacheService != null
                      && item.fileName != null && item.fileName.length() > 0) {
                    final String cachePrefix = activity.cacheService.getLocalPath(item.fileName);
                    final File cacheFile = new File(cachePrefix);

                    if (cacheFile.exists()) {
                      ready = true;
                    }
                  }
                  if (!ready) {
                    activity.cacheService.setDownloadedFlag(audioLink, false);
                    itemChanged = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  // Verify that file exists and adjust the cache status.
                  boolean ready = false;
                  if (cacheEnabled && activity.cacheService != null
                      && item.fileName != null && item.fileName.length() > 0) {
                    final String cachePrefix = activity.cacheService
                        .getLocalPath(item.fileName);
                    final File cacheFile = new File(cachePrefix);

                    if (cacheFile.exists()) {
                      ready = true;
                    }
                  }
                  if (ready) {
                    activity.cacheService.setDownloadedFlag(audioLink, true);
                  } else {
                    activity.cacheService.setStatus(audioLink,
                        CacheItem.CacheState.NONE);
                  }
                  itemChanged = true;
                }

                CacheItem.CacheState cacheStatus = item.state;
                // With auto-download on, a QUEUED item is requested again, but only if it is
                // remote and not a live stream.
                if (clearQueued && cacheStatus == CacheItem.CacheState.QUEUED) {
                  // Restart the queued download.
                  if (temp.isRemote() && !temp.type.isLiveStream()) {
                    activity.cacheService.download(temp.uri);
                  }
                } else if (cacheStatus == CacheItem.CacheState.PLAYING
                    || cacheStatus == CacheItem.CacheState.STREAMING) {
                  // See if we need to change playing/streaming state.
                  if (!isCurrentPlaylist || !isCurrentItem) {
                    // We are recorded as playing but now we are no longer
                    // playing.
                    activity.cacheService.setStatus(audioLink,
                        CacheItem.CacheState.STOPPED);
                    itemChanged = true;
                  }
                }
              }

              // The track the service is on gets its state from the service: STREAMING when
              // streamed, PLAYING from the cache, or PAUSED. A stopped service leaves the record
              // as it is.
              if (isCurrentPlaylist && isCurrentItem) {
                // The currently playing item may need its cache status fixed.
                if (activity.audioService.isPlaying()) {
                  // Currently playing.
                  if (activity.audioService.isStreaming()) {
                    // Streaming from internet.
                    activity.cacheService.setStatus(audioLink,
                        CacheItem.CacheState.STREAMING);
                  } else {
                    // Playing from cache.
                    activity.cacheService.setStatus(audioLink, CacheItem.CacheState.PLAYING);
                  }

                  itemChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(audioLink, CacheItem.CacheState.PAUSED);
                  itemChanged = true;
                }
              }
            }
          }
        } else {
          // Only check enabled/disabled states and downloaded/none states.
          AudioItem temp;
          int nitems = activity.playlist.size();
          for (int i = 0; i < nitems; ++i) {
            if (isCancelled()) {
              break;
            }

            temp = activity.playlist.getItem(i);
            if (temp != null) {
              String audioLink = temp.uri;

              // Check cache status. See if we need to adjust anything.
              CacheItem item = null;
              // Same on-disk reconciliation as the branch with a service, without touching playing
              // states.
              if (activity.cacheService.hasItem(audioLink)) {
                item = activity.cacheService.getCacheItem(audioLink);

                if (item.downloaded) {
                  // Cache enabled/disabled status changed. Adjust the new
                  // status.
                  boolean ready = false;
                  if (cacheEnabled && activity.cacheService != null
                      && item.fileName != null && item.fileName.length() > 0) {
                    final String cachePrefix = activity.cacheService.getLocalPath(item.fileName);
                    final File cacheFile = new File(cachePrefix);

                    if (cacheFile.exists()) {
                      ready = true;
                    }
                  }
                  if (!ready) {
                    activity.cacheService.setDownloadedFlag(audioLink, false);
                    itemChanged = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  // Verify that file exists and adjust the cache status.
                  boolean ready = false;
                  if (cacheEnabled && activity.cacheService != null
                      && item.fileName != null && item.fileName.length() > 0) {
                    final String cachePrefix = activity.cacheService
                        .getLocalPath(item.fileName);
                    final File cacheFile = new File(cachePrefix);

                    if (cacheFile.exists()) {
                      ready = true;
                    }
                  }
                  if (ready) {
                    activity.cacheService.setDownloadedFlag(audioLink, true);
                  } else {
                    activity.cacheService.setStatus(audioLink,
                        CacheItem.CacheState.NONE);
                  }
                  itemChanged = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService musicCache = activity.cacheService;
      }

      // Boxed to match the AsyncTask result type; onPostExecute unboxes it.
      return new Boolean(itemChanged);
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
      if (!isCancelled()) {
        if (changed) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /** Blinks the current time while playback is paused. */
  private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /** Updates the seek bar and current time once a second while playing. */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base class is expected to call setContentView, since findViewById is used right after.
    super.onCreate(savedInstanceState);

    // Local broadcasts stay inside this process; onStart registers the three receivers with this
    // manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio503473_activity_title);

    ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
    if (controls != null) {
      // The controls are in a stub. "Inflate" them.
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(View.NO_ID);
      final View inflatedControls = controls.inflate();
      if (inflatedControls == null) {
        // No controls found. Hide the button bar.
        controls.setVisibility(View.GONE);
      }
    }

    // Play button.
    ImageButton b;
    // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
    // often. The other buttons only need their click listener.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    // Pause button.
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // Previous button.
    b = (ImageButton)findViewById(R.id.prev);
    if (b != null) {
      b.setOnClickListener(this);
    }

    // Next button.
    b = (ImageButton)findViewById(R.id.next);
    if (b != null) {
      b.setOnClickListener(this);
    }
    // Stop button.
    b = (ImageButton)findViewById(R.id.stop);
    if (b != null) {
      b.setOnClickListener(this);
    }

    // Shuffle indicator.
    b = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (b != null) {
      b.setOnClickListener(this);
    }
    // Repeat indicator.
    b = (ImageButton)findViewById(R.id.indicator_repeat);
    if (b != null) {
      b.setOnClickListener(this);
    }

    // Setup recycler view to show playlist.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row changes do not resize the RecyclerView itself, which lets it skip a relayout of its
    // parent.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appId == -1) {
      appId = AppInfo.getAppId(this);
    }

    boolean needRefreshAction = false;
    // Restores track-info and refresh state. A saved pendingItem means a fetch was in progress,
    // which later asks for the playlist with a max age of 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(BUNDLE_TRACK_INFO_LAST_BAD_HTML);
      pendingItem = savedInstanceState.getParcelable(BUNDLE_TRACK_INFO_GETTING);
      if (pendingItem != null) {
        needRefreshAction = true;
      }

      infoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
      infoAlbum =savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
      infoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
      infoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
      infoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
      infoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

      // The restored title is shown at once, before any service connection, so the header does not
      // flash to the empty state.
      statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
      if (statusText != null) {
        setTitleText(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTIONREADY);
      refreshPending = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
    }

    final Intent intent = getIntent();
    // Read only on a fresh launch, so a rotation does not repeat the autoplay request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the playlist manager is idle, this activity sets up the playlist itself. An expandable
    // list is loaded from its saved JSON file, and any other list is built directly from the
    // resource arrays.
    if (!Audio503473_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio503473_track_types, R.array.Audio503473_track_files);
      if (playlistExpandable) {
        // This is an expanding playlist.
        refreshPending = true;
        final long maxAge;
        // A visible or pending track-info dialog asks for max age 0. Otherwise 86400000 ms, which
        // is 24 × 60 × 60 × 1000, accepts a saved list up to a day old.
        if (showingTrackInfo || needRefreshAction) {
          maxAge = 0;
        } else {
          // Max age 24 hours.
          maxAge = 86400000;
        }
        loadPlaylist(maxAge);
      } else {
        // Static playlist: files, titles, descriptions and types come from parallel resource
        // arrays, and the saved shuffle and repeat modes are applied before it is built.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio503473/playlist_866499_726603_503473";
        final Playlist.PlaylistBuilder tracks = builder.addTracks(this, R.array.Audio503473_track_files, R.array.Audio503473_track_titles, R.array.Audio503473_track_descriptions, R.array.Audio503473_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.activityClassName = getClass().getName();
        playlist = tracks.build();
        // Shows the list at once. Autoplay inside refreshAdapter runs only if the service has
        // already connected.
        refreshAdapter();
      }
    } else {
      // The manager is already loading or expanding. Its broadcast will deliver the playlist, so
      // only the flags are set, and only on a fresh creation because a restore already read them
      // from the bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio503473_track_types,
            R.array.Audio503473_track_files);
        refreshPending = playlistExpandable;
      }

      // Playlist is handled by the PlaylistManager class.
      // Show the refresh action if needed.
      if (Audio503473_PlaylistManager.isExpanding(this)) {
          showRefreshAction();
      }
    }

    // Hardware volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Tints the controls from the toolbar theme until a swatch colour arrives through
    // onToolbarSwatchReady.
    applyToolbarTheme(-1);
  }

  /**
   * Derives accentColor and dimColor, then tints the playback buttons and time texts with the
   * accent and the shuffle and repeat indicators with the dim colour. updateShuffleIndicator and
   * updateRepeatIndicator read these fields, so this must run before them for their tints to
   * match.
   */
  private void applyToolbarTheme(final int textColor) {
    // -1 means no colour was supplied. Because -1 is also opaque white (0xFFFFFFFF), an opaque
    // white text colour is handled the same way and falls back to the theme.
    if (textColor == -1) {
      // We don't have a new color. Use the theme color.
      int toolbarStyleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // 0 means the toolbar theme attribute did not resolve, and the previous accentColor is kept.
      if (toolbarStyleId != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
      }
    } else {
      accentColor = textColor;
    }

    dimColor = accentColor;
    int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    // Find a theme color, if specified, and create a dimmed version.
    if (styleId != 0) {
      // The dimmed colour is taken from the toolbar's themed context, starting from the accent
      // just chosen.
      dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
    }

    ImageView v;

    v = (ImageView)findViewById(R.id.play);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    v = (ImageView)findViewById(R.id.pause);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }

    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }

    v = (ImageView)findViewById(R.id.prev);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    v = (ImageView)findViewById(R.id.next);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    v = (ImageView)findViewById(R.id.indicator_shuffle);
    if (v != null) {
      v.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }

    v = (ImageView)findViewById(R.id.indicator_repeat);
    if (v != null) {
      v.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
    // Change the controls' background to match the swatch.
    if (toolbarColor != -1) {
      swatchColor = toolbarColor;
      LinearLayout ln = (LinearLayout)findViewById(R.id.music_controls);
      if (ln != null) {
        ln.setBackgroundColor(swatchColor);
      }
    }

    applyToolbarTheme(textColor);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Reloaded on every start, because the preference may change while the activity is stopped.
    playerMode = PodcastPreferences.getPlayerType(this);

    // Connect to the audio playback service.
    if (!serviceBound && !bindingPending) {
      bindingPending = true;

      final Intent intent = new Intent("com.mivorio.dev726603.app866499.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, and onStop unregisters it and sets
    // the field back to null, so registration stays paired.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Refreshes the controls even before the service connects, which shows the empty state while
    // audioService is null.
    updateControls();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      // See if we need to make sure the expanded list is available.
      AdLoader.refresh();
      PlaylistStatus status = Audio503473_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Getting the playlist will be async. Get it now, but only if it
        // isn't too old.
        final long maxAge = 86400000; // Max age 24 hours.
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the list scroll position and playback info each time the screen loses focus;
    // refreshAdapter reads the position back.
    savePlaylistPosition();
    // Reset here because onRetainCustomNonConfigurationInstance sets it only during a
    // configuration change.
    retainingConfig = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is written to disk when stopping, unless the manager is already
    // saving or expanding it.
    if (playlistExpandable && !Audio503473_PlaylistManager.isSavingOrExpanding(this)) {
      // We were using an auto-expanding playlist and we're shutting down.
      // Flush it to disk.
      savePlaylist();
    }

    // Cancels the cache pass so it does not report into a stopped activity.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A pending binding is also undone, since bindService has already registered the connection
    // even though onServiceConnected has not fired.
    if (serviceBound || bindingPending) {
      unbindService(playerConnection);
      serviceBound = false;
      bindingPending = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    stopBlink();

    // Dropping the cached title and seek bar views makes the next updateControls look them up
    // again and rewrite the title, because a null titleView forces the now-playing text to be set.
    titleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onDestroy() {
    // Cancelling the metadata task keeps its callbacks from posting dialogs into a destroyed
    // activity.
    if (metadataLoader != null) {
      metadataLoader.cancel(true);
      metadataLoader = null;
    }
    pendingItem = null;

    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change in progress; onPause resets the flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    // pendingItem is written only when non-null, so a restore reads null when no fetch was
    // running.
    if (pendingItem != null) {
      outState.putParcelable(BUNDLE_TRACK_INFO_GETTING, pendingItem);
    }

    outState.putString(BUNDLE_TRACK_INFO_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is taken from the live dialog view only while it is showing; otherwise the
    // bundle has no scroll value.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(BUNDLE_TRACK_INFO_TITLE, infoTitle);
    outState.putString(BUNDLE_TRACK_INFO_ALBUM, infoAlbum);
    outState.putString(BUNDLE_TRACK_INFO_ARTIST, infoArtist);
    outState.putString(BUNDLE_TRACK_INFO_YEAR, infoYear);
    outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, infoShoutcast);
    outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, infoDescription);

    outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTIONREADY, startProgressWhenReady);
    outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, refreshPending);
    outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);

    outState.putString(BUNDLE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * A named preference file, separate from the per-activity one used for the list position. It
   * holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs() {
    final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev726603.app866499.AudioActivity", Context.MODE_PRIVATE);

    return prefs;
  }

  /**
   * Keys in the per-activity preferences for the scroll position, the playback state name and the
   * current track index.
   */
  final static String listIndexName = "listIndex";
  final static String playerStateName = "playerState";
  final static String currentTrackIndexName = "currentTrack";

  private void savePlaylistPosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved. NO_POSITION, for example on an empty list or when
      // one row is taller than the screen, is stored as 0.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION) {
        pos = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(listIndexName, pos);

          if (playlist != null) {
            editor.putString(playerStateName, playlist.playbackState.name());
            editor.putInt(currentTrackIndexName, playlist.getCurrentIndex());
          }

          // commit writes at once, so the value is on disk before the activity may be killed after
          // pausing.
          editor.commit();
        }
      }
    }
  }

  /**
   * Asks the playlist manager to rebuild the expandable playlist. A skeleton playlist with path,
   * source, modes and class name is registered as the manager's current list, and the intent
   * carries the resource array ids and file name with save-after-expanding set. The result comes
   * back as a PLAYLIST_EXPANDED broadcast, and the refresh progress is shown until then.
   */
  private void expandPlaylist() {
    final Intent pIntent = new Intent("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Audio503473_PlaylistManager.class);
    final Playlist.PlaylistBuilder b=new Playlist.PlaylistBuilder(this);
    b.path = "Audio503473/playlist_866499_726603_503473";
    b.source = Playlist.PlaylistSource.AUTOMATIC;
    b.shuffleMode = getShuffleMode();
    b.repeatMode = getRepeatMode();
    b.activityClassName=this.getClass().getName();
    Audio503473_PlaylistManager.setCurrentPlaylist(b.build());
    pIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503473_track_files);
    pIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503473_track_titles);
    pIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503473_track_descriptions);
    pIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503473_track_types);
    pIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503473_playlist.json");
    pIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(pIntent);

    showRefreshAction();
  }

  /**
   * The stored name defaults to SEQUENTIAL, and valueOf throws IllegalArgumentException for a name
   * that is not a mode. The fallbacks to the playlist, then the service, then SEQUENTIAL are used
   * only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    final SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = null;
    if (prefs != null) {
      final String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(name);
    }

    if (mode == null) {
      final Playlist current=playlist;
      if(current!=null) {
        mode=current.shuffleMode;
      } else {
        final AudioService service=audioService;
        if(service!=null) {
          mode=service.getShuffleMode();
        } else {
          mode=Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return mode;
  }

  /**
   * Applies the mode to the local playlist and then to the service's playlist. The service list is
   * reshuffled only when its order differs from the local one. When both are the same object, the
   * local shuffle already changed it, so hasSameOrder is true and it is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMessage) {
    // Set the playlists.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          // The playlists are different. Reshuffle the service playlist.
          servicePlaylist.shuffle();
        }
      }
    }

    // Update our indicator.
    updateShuffleIndicator(mode);

    // Save in preferences.
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // Show toast, if supplied.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Mirrors getShuffleMode: the stored name defaults to OFF, and the fallback chain is used only
   * without a preferences object.
   */
  private Playlist.RepeatMode getRepeatMode() {
    final SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(name);
    }

    if (mode == null) {
      Playlist current = playlist;
      if (current != null) {
        mode = current.repeatMode;
      } else {
        AudioService service = audioService;
        if (service != null) {
          mode = service.getRepeatMode();
        } else {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }

    return mode;
  }

  /**
   * The service takes the mode through its setter, and the local playlist through its field. Then
   * the indicator, the preference and the optional toast are updated as for shuffle.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, final String toastMessage) {
    // Set the playlists.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // Update our indicator.
    updateRepeatIndicator(mode);

    // Save in preferences.
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    // Show toast, if supplied.
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  private void showToast(final String toastMessage) {
    // Null or empty messages show nothing. Otherwise the shared toast gets the new text and is
    // shown again.
    if (toastMessage != null && toastMessage.length() > 0) {
      if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    boolean shown;
    MenuItem item;
    // The share action is always placed in the app bar with its icon; otherwise it is removed from
    // the menu.
    if (showShareAction) {
      item = menu.findItem(R.id.share);
      if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only while refreshPending. A progress requested before the menu
    // existed, recorded in startProgressWhenReady, is shown now that the item can be expanded.
    if (refreshPending) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    shown = super.onCreateOptionsMenu(inflater, menu, false);

    return shown;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check the correct shuffle mode.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        final Playlist.ShuffleMode mode = getShuffleMode();
        final int optionId =
            ((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                R.id.shuffle_mode_off :
                R.id.shuffle_mode_on);
        item = sub.findItem(optionId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // Check the correct repeat mode.
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        final Playlist.RepeatMode mode = getRepeatMode();
        int optionId = R.id.repeat_mode_off;
        switch (mode) {
        case ONE_TRACK:
          optionId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          optionId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        item = sub.findItem(optionId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
    // Shuffle choices leave handled false, so the base class also sees them.
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.repeat_mode_off:
      // Repeat choices are handled only when a playlist exists; otherwise they reach the base
      // class.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;

    case R.id.goto_current_track:
      {
        // This choice always shows the no-current-track message.
        final CharSequence text = getString(R.string.no_current_track);
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
      }
      handled = true;
      break;

    case R.id.refresh:
      // The scroll position is saved before expanding, so refreshAdapter can scroll back to it
      // when the expanded list arrives.
      savePlaylistPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;

    case R.id.stop:
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;

    case R.id.share:
      {
        String shareText = "";
        // Share text comes from the service's now-playing text, skipping the no-track placeholder,
        // followed by the URI for a remote track. For example, text "Song" with URI u gives
        // listening_to("Song") + " " + u.
        if (audioService != null && audioService.isTrackLoaded()) {
          final String s = audioService.getNowPlayingText();
          if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, s);
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null && track.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += track.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = getShareText(playlist.getCurrentItem());
        }
        // Use a default in case we don't have enough info to share.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
      }
      handled = true;
      break;

    }

    // Let the base class handle anything not processed here.
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * The guard used throughout: service state applies to this screen only when the service holds
   * the same playlist as the list.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
    if (playlist != null) {
      if (playlist.isValidIndex(pos)) {
        final AudioItem track = playlist.getItem(pos);
        if (track != null) {
          menu.setHeaderTitle(track.title);
          menu.add(MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
          menu.add(MENU_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
          menu.add(MENU_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
          menu.add(MENU_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
          menu.add(MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = -1;
    AudioItem track;

    // The item id is the track position set in onCreateItemContextMenu.
    position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
      case MENU_RINGTONE:
        // Ringtone-style actions need the write-settings permission first. Without it,
        // requestWriteSettings opens the system page, and onActivityResult then continues with the
        // storage permission.
        if(ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_RINGTONE, position);
          } else {
            requestWriteSettings(MENU_RINGTONE, position);
          }
        }
        break;
      case MENU_NOTIFICATION:
        if(notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_NOTIFICATION, position);
          } else {
            requestWriteSettings(MENU_NOTIFICATION, position);
          }
        }
        break;
      case MENU_ALARM:
        if(alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(MENU_ALARM, position);
          } else {
            requestWriteSettings(MENU_ALARM, position);
          }
        }
        break;
      case MENU_SHARE:
        if(shareMenuEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            track = playlist.getItem(position);
            if (track != null) {
              String shareText = getShareText(track);

              // Use a default in case we don't have enough info to share.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
              }

              Intent pendingShareIntent = new Intent(Intent.ACTION_SEND);
              pendingShareIntent.setType("text/plain");
              pendingShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              shareIntent = pendingShareIntent;
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Stores the track and shows the progress dialog. onPrepareDialog, called by showDialog,
      // starts the actual fetch.
      case MENU_TRACK_INFO:
        if (playlist != null) {
          track = playlist.getItem(position);
          if (track != null) {
            track.type.isLiveStream();
            pendingItem = track;
            showDialog(GENERIC_PROGRESS_DIALOG);
          }
        }
        break;
      case MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          track = playlist.getItem(position);
          if (track != null) {
            // Only remote, non-live tracks can be downloaded.
            if (track.isRemote() && !track.type.isLiveStream()) {
              // Separate request codes from IdGenerator keep the playlist-load and autoplay
              // PendingIntents distinct, since PendingIntents with the same intent and request
              // code would be treated as one.
              int cachePlayRequestId = IdGenerator.next();
              final Playlist currentPlaylist = playlist;
              final String title = track.title;
              final Intent playIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY", null, this,
                  AudioService.class);
              playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio503473_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", title);
              }
              // Pass an intent to load the playlist if it isn't cached.
              Intent loadPlaylistIntent = Audio503473_PlaylistManager.newLoadIntent(
                  this, "Audio503473_playlist.json");
              playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
              // The pending intent starts playback once the download finishes.
              PendingIntent autoplayIntent = PendingIntent.getService(this, cachePlayRequestId, playIntent, 0);
              if (autoplayIntent != null) {
                if (cacheService != null) {
                  cacheService.startDownload(track.uri, false, true, autoplayIntent);
                } else {
                  final Intent downloadIntent = new Intent(
                      "com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", track.uri);
                  downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                  downloadIntent.putExtra(
                      "com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      case MENU_DOWNLOAD:
        if (playlist != null) {
          track = playlist.getItem(position);
          if (track != null) {
            if (track.isRemote() && !track.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(track.uri);
              } else {
                final Intent downloadIntent = new Intent(
                    "com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
        }
        break;
      case MENU_CANCEL_DOWNLOAD:
        if (playlist != null && cacheService != null) {
          track = playlist.getItem(position);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        break;
      case MENU_PLAY:
        {
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case MENU_PLAY_STREAM:
        {
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case MENU_PAUSE:
        {
          // Pause and stop act only when the row is the service's current track in this same
          // playlist; otherwise nothing is sent.
          boolean shouldStart = false;
          if (audioService != null && playlist != null) {
            final Playlist current = playlist;
            shouldStart = current.isSamePlaylist(audioService.getPlaylist()) && current.isCurrentIndex(position);
          }
          if (shouldStart) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent i = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
            startService(i);
          }
        }
        break;
      case MENU_STOP:
        {
          boolean shouldStart = false;
          if (audioService != null && playlist != null) {
            final Playlist current = playlist;
            shouldStart = current.isSamePlaylist(audioService.getPlaylist()) && current.isCurrentIndex(position);
          }
          if (shouldStart) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent i = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(i);
          }
        }
        break;
      case MENU_RESET_POSITION:
        {
          // For the service's current track the playback is rewound and the cached progress
          // cleared. For any other track only the cached progress is cleared, which needs the
          // cache service. The list is redrawn only if one of these happened.
          boolean somethingChanged = false;
          if (audioService != null && playlist != null) {
            final Playlist current = playlist;
            if (current.isSamePlaylist(audioService.getPlaylist()) && current.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress2(playlist.getUri(position), 0);
              }
              somethingChanged = true;
            } else if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(position), 0);
              somethingChanged = true;
            }
          }
          if (somethingChanged) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case MENU_DELETE_FROM_CACHE:
        if (playlist != null) {
          track = playlist.getItem(position);
          if (track != null) {
            if (cacheService != null) {
              cacheService.deleteFromCache(track.uri);
            } else {
              final Intent deleteIntent = new Intent(
                  "com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", track.uri);
              startService(deleteIntent);
            }
          }
        }
        break;

      default:
        // Pass to the base class for regular context menus.
        return super.onContextItemSelected(item);

      }

      // Every group handled above reports the item as consumed; only unknown groups reach the base
      // class.
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Records the request and track, then checks WRITE_EXTERNAL_STORAGE. When the system wants a
   * rationale, a dialog asks first and its OK button starts the request. When the permission is
   * already granted, the ringtone is set at once and the pending values are cleared. The request
   * value doubles as the permission request code, so onRequestPermissionsResult can dispatch on
   * it.
   */
  private void requestStoragePermission(final int request, final int track) {
    pendingPermissionType = request;
    pendingPermissionTrack = track;

    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    final int permission_status = ContextCompat.checkSelfPermission(this,
        permission);

    if (permission_status != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio503473.this,
                      new String[] {permission},
                      pendingPermissionType);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Cancel.
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface i) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[] {permission}, request);
      }
    } else {
      // We already have permission. Do it now.
      switch (request) {
      case MENU_RINGTONE:
        setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
        break;

      case MENU_NOTIFICATION:
        setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case MENU_ALARM:
        setAsRingtone(track, RingtoneManager.TYPE_ALARM);
        break;
      }

      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument. Cancel
   * is handled by its own listener.
   */
  private void showPermissionDialog(String msg,
      DialogInterface.OnClickListener ocl,
      DialogInterface.OnCancelListener occl) {
    new android.support.v7.app.AlertDialog.Builder(this)
    .setMessage(msg)
    .setPositiveButton(android.R.string.ok, ocl)
    .setNegativeButton(android.R.string.cancel, ocl)
    .setOnCancelListener(occl)
    .create().show();
  }

  @Override
  public void onRequestPermissionsResult(
      int request,
      String permissions[],
      int[] results) {
    switch (request) {
    case MENU_RINGTONE:
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case MENU_NOTIFICATION:
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case MENU_ALARM:
      if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(request, permissions, results);
      break;
    }

    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Records the request, then offers the system write-settings page for this package, opened with
   * request code 50. onActivityResult checks again whether writing is allowed after the user
   * returns.
   */
  private void requestWriteSettings(final int request, final int track) {
    pendingPermissionType = request;
    pendingPermissionTrack = track;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
              // Open the settings page.
              Intent targetIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              Uri packageUri = Uri.parse("package:com.mivorio.dev726603.app866499");
              targetIntent.setData(packageUri);
              startActivityForResult(targetIntent, 50);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // Cancel.
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface i) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  /**
   * Before API 23 the write-settings permission is granted at install, so this returns true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  /**
   * Completion path for live-stream metadata; it may be called off the UI thread. The loader and
   * pending item are cleared at once, and the dialog work is posted to uiHandler.
   */
  void loadTrackInfo(final AudioItem track, final ShoutcastInfo info) {
    metadataLoader = null;
    pendingItem = null;

    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GENERIC_PROGRESS_DIALOG);

          // ShoutcastInfo.empty() is a sentinel compared by identity. Real info adds the song
          // after two line separators, for example "Radio" and "Song" give "Radio", a blank line,
          // then "Song", followed by status and listener statistics.
          if (info != null && info != ShoutcastInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              infoTitle = track.title + separator + separator + info.getSongTitle();
            } else {
              infoTitle = track.title;
            }
            infoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            infoTitle = track.title;
            infoShoutcast = "";
          }

          // Live streams have no file tags, so artist, album and year stay empty and their
          // sections are hidden.
          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          infoDescription = track.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewTrackInfo(track.uri);
        }
      });
    }
  }

  /**
   * True for any non-null URL other than the last one that failed. While lastBadHtml is null,
   * every non-null URL counts as new.
   */
  private boolean isNewTrackInfo(String url) {
    return (url != null) && !url.equals(lastBadHtml);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog alertDialog = null;

    switch (id) {
    case TRACK_INFO_DIALOG:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
      .setView(trackInfoView)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface i) {
          showingTrackInfo = false;
        }
      })
      .create();
      break;

    case GENERIC_PROGRESS_DIALOG:
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      // Cancelling the progress dialog stops a running task and discards this dialog instance, so
      // the next request builds a fresh one.
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
            pendingItem = null;
            removeDialog(GENERIC_PROGRESS_DIALOG);
          }
        }
      });
      alertDialog = progress;
      break;

    default:
      alertDialog = super.onCreateDialog(id);
      break;
    }

    return alertDialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    final AudioItem track;
    TextView tv;

    switch ( id ) {
    case TRACK_INFO_DIALOG:
      // Nothing is filled unless the dialog is meant to show and its view exists.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      tv = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (tv != null) {
        if (infoTitle != null && infoTitle.length() > 0) {
          tv.setText(infoTitle);
        } else {
          tv.setText(getString(R.string.track_has_no_title));
        }
      }

      final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      final View artistLine = trackInfoView.findViewById(R.id.artist_line);
      tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
      // Each section's heading, separator line and text are shown only when the field has text,
      // and hidden with GONE otherwise, so empty sections take no space.
      if (infoArtist != null  && infoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(infoArtist);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      final View albumLine = trackInfoView.findViewById(R.id.album_line);
      tv = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (infoAlbum != null && infoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(infoAlbum);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      final View yearLine = trackInfoView.findViewById(R.id.year_line);
      tv = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (infoYear != null && infoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(infoYear);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (infoShoutcast != null && infoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(infoShoutcast);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }

      final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      tv = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (infoDescription != null && infoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(infoDescription);
          tv.setVisibility(View.VISIBLE);

          // Restore the scroll position.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so the scroll runs after layout. Earlier, the content height is not known and
            // the scroll could be clamped to 0.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }
      break;

    case GENERIC_PROGRESS_DIALOG:
      track = pendingItem;
      // No track is pending, for example after a cancel. The dialog cannot be removed during its
      // own prepare call, so the removal is posted.
      if (track == null) {
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(GENERIC_PROGRESS_DIALOG);
            }
          });
        }
        return;
      }
      // Live streams get listener statistics from a network fetch, unless this URI failed before,
      // in which case empty info is shown right away. An error records the URI in lastBadHtml.
      if (track.type.isLiveStream()) {
        if(isNewTrackInfo(track.uri)) {
          pendingItem=track;
          MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback() {
            public void onShoutcastInfo(ShoutcastInfo info) {
              loadTrackInfo(track, info);
            }

            public void onError(String html, int code) {
              lastBadHtml = track.uri;
            }
          });
          metadataLoader = fetchTask;
          fetchTask.execute(new String[] {track.uri});
        } else {
          loadTrackInfo(track, ShoutcastInfo.empty());
        }
      } else {
        pendingItem=track;
        // Results for anything other than a live stream show the title and the tags read from the
        // file.
        TrackInfoCallback listener = new TrackInfoCallback() {
          public void onTrackInfo(final TrackInfo info) {
            metadataLoader = null;
            pendingItem = null;

            if (uiHandler != null) {
              uiHandler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(GENERIC_PROGRESS_DIALOG);

                  infoTitle = track.title;
                  infoShoutcast = "";
                  infoArtist = info != null ? info.artist : "";
                  infoAlbum = info != null ? info.album : "";
                  infoYear = info != null ? info.year : "";
                  infoDescription = "";
                  trackInfoScrollY = 0;

                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG);
                }
              });
            }
          }
        };

        // Asset files are opened through AssetManager, with the playlist folder joined in front:
        // folder "music" and URI "a.mp3" give "music/a.mp3".
        if (track.isAsset()) {
          AssetMetadataTask loader = new AssetMetadataTask(listener);
          metadataLoader = loader;

          try {
            String file = track.uri;
            String playlistFolder = playlist != null ? playlist.folder : null;
            if (playlistFolder != null && !"".equals(playlistFolder)) {
              file = playlistFolder + "/" + file;
            }

            loader.execute(new AssetFileDescriptor[] {getAssets().openFd(file)});
          } catch (IOException e) {
            e.printStackTrace();

            metadataLoader = null;
            pendingItem = null;

            if (uiHandler != null) {
              uiHandler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(GENERIC_PROGRESS_DIALOG);

                  infoTitle = track.title;
                  infoShoutcast = "";
                  infoArtist = "";
                  infoAlbum = "";
                  infoYear = "";
                  infoDescription = "";
                  trackInfoScrollY = 0;

                  pendingItem = null;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG);
                }
              });
            }
          }
        } else {
          // Any other track, remote or local, has its tags read from its URI.
          StreamInfoTask streamTask = new StreamInfoTask(listener);
          metadataLoader = streamTask;
          streamTask.execute(new String[] {track.uri});
        }
      }

      break;
    }
  }

  @Override
  protected void onActivityResult(final int request, final int result, final Intent data) {
    if (request == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
          requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(request, result, data);
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
   * disables the ringtone options.
   */
  private boolean hasTelephony() {
    final TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid track, not a live stream,
   * and telephony for TYPE_RINGTONE only. On success SetRingtoneService gets the item, the
   * playlist folder and the type, and reports back through SetRingtoneReceiver broadcasts. Each
   * failure shows its own toast.
   */
  private void setAsRingtone(int index, int ringtoneType) {
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      final Playlist localPlaylist = playlist;
      if (localPlaylist != null) {
        AudioItem track = null;
        if (localPlaylist.isValidIndex(index)) {
          track = localPlaylist.getItem(index);
        }
        if (track != null) {
          if (!track.type.isLiveStream()) {
            if ((hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
              final Intent intent = new Intent(this,
                  SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", track);
              intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER",
                  localPlaylist.folder);
              intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(
                  this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          }
        } else {
          final CharSequence text = getString(R.string.error_could_not_get_selected_item);
          final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
          toast.show();
        }
      } else {
        final CharSequence text = getString(R.string.error_no_playlist);
        final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
      }
    } else {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other value. Every caller here passes one of the three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String name = null;

    switch(ringtoneType) {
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
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return name;
  }

  /**
   * Formats title, then available album, artist and year in parentheses, then the URI for remote
   * tracks. For example, title "T", artist "A", year "1999" and remote URI u give "T (A, 1999) u".
   * With no title the text is just the URI, remote or not.
   */
  private String getShareText(final AudioItem track) {
    String shareText = "";

    if (track != null) {
      final String title = track.title;
      final String album = track.album;
      final String artist = track.artist;
      final String year = track.year;
      if (title != null && title.length() > 0) {
        shareText = title;
        final boolean haveAlbum = album != null && album.length() > 0;
        final boolean haveArtist = artist != null && artist.length() > 0;
        final boolean haveYear = year != null && year.length() > 0;
        if (haveAlbum || haveArtist || haveYear) {
          shareText += " (";
          if (haveAlbum) {
            shareText += album;
            if (haveArtist) {
              shareText += ", " + artist;
            }
            if (haveYear) {
              shareText += ", " + year;
            }
          } else if (haveArtist) {
            shareText += artist;
            if (haveYear) {
              shareText += ", " + year;
            }
          } else if (haveYear) {
            shareText += year;
          }
          shareText += ")";
        }
        if (track.isRemote()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += track.uri;
        }
      } else {
        final String link = track.uri;
        if (link != null && link.length() > 0) {
          shareText = track.uri;
        }
      }
    }

    // Wrapped in listening_to when not empty; an empty text is returned as is.
    shareText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;

    return shareText;
  }

  /** OnClickListener method. */
  @Override
  public void onClick(View v) {
    // Play hands the whole playlist to the service and plays its current index, or 0 without a
    // playlist. Pause and stop forward to the service. These do nothing before the service
    // connects.
    if (v != null) {
      switch (v.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          final int index = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", index);
          playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(pauseIntent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(stopIntent);
        }
        break;

      case R.id.prev:
        // When the service plays this playlist, previous and next go to the service. Otherwise
        // only the list's current index moves and the rows are redrawn.
        if(isPlayingCurrentPlaylist()) {
          Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass());
          startService(previousIntent);
        } else {
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        if(isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat indicator
      // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
      case R.id.indicator_shuffle:
        {
          Playlist.ShuffleMode mode = getShuffleMode();
          if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            final String toastMessage = getString(R.string.audio_shuffle_is_on);
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
          } else {
            final String toastMessage = getString(R.string.audio_shuffle_is_off);
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
          }
        }
        break;

      case R.id.indicator_repeat:
        {
          Playlist.RepeatMode mode = getRepeatMode();
          switch (mode) {
          case OFF:
            final String repeatOneMessage = getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatOneMessage);
            break;

          case ONE_TRACK:
            final String repeatAllMessage = getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatAllMessage);
            break;

          case ALL_TRACKS:
            final String repeatOffMessage = getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF, repeatOffMessage);
            break;

          default:
            break;
          }
        }
        break;
      }
    }
  }

  /**
   * With a refresh item, its action view is expanded now. Before the menu exists, the request is
   * remembered for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the progress if shown and clears any deferred request, so a later menu build does
   * not expand it again.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Prepares and shows/hides the play/pause buttons and enables the progress
   * bar.
   */
  private void updateControls() {
    // Looked up on each call, since onStop drops the cached seek bar.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        // Set up seek bar.
        seekBar.setEnabled(true);
        // The maximum is the track duration, so progress and seek values share the service's
        // position unit.
        if (audioService.isTrackLoaded()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);

          // The title is replaced only when the title view was dropped, no text was set yet, or it
          // shows the no-track placeholder, so an error message set by a broadcast is not
          // overwritten.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTitleText(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            final String label = "0:00";
            setCurrentTimeText(label);
          }

          duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            final String label = "0:00";
            setTotalTimeText(label);
          }

          // Starts the once-a-second progressUpdater chain while playing.
          if (audioService.isPlaying()) {
            // If playing, keep updating the progress bar.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
              boolean fromUser) {
            // Only user drags seek, and only on the service's own playlist. The time label follows
            // the thumb either way.
            if (fromUser && audioService != null) {
              // Change the seek position.
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }

              // Set the indicator.
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        final String label = "0:00";
        setCurrentTimeText(label);
        setTotalTimeText(label);
        setTitleText(getString(R.string.no_track));

        stopBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the saved
   * listIndex and carries out any pending autoplay.
   */
  private void refreshAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        final PlaylistAdapter adapter = new PlaylistAdapter(
            this, this, this,
            playlist,
            R.layout.audio_list_row_audio503473);
        recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }


      final SharedPreferences thePreferences = getPreferences(Context.MODE_PRIVATE);
      if (thePreferences != null) {
        int theListIndex = thePreferences.getInt(listIndexName, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(theListIndex);
        }
      }

      if (playlist != null && audioService != null) {
        // Start playing now if the service is stopped, or paused on another
        // playlist.
        if (autoPlayTrack >= 0) {
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // && binds tighter than ||, so this plays when the service is stopped, or when it is
          // paused on another playlist. A service playing anything, or paused on this list, is
          // left alone.
          if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
            playTrack(autoPlayTrack);
          }

          // The requested track is consumed even when it was not played, so it is never replayed
          // later.
          autoPlayTrack = -1;
        } else if (autoPlayPending) {
          final int track = 0;
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
            playTrack(track);
          }
        }

        autoPlayPending = false;
      }
    }
  }

  @Override
  public final void onItemClick(int pos) {
    if (pos < 0) {
      return;
    }

    playTrack(pos);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Sets the current index, then uses the adapter's item at that index to confirm the track
   * exists. The service gets the playlist and a play intent for the index. Without a connected
   * service only the current index changes.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    final AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        int position = index;
        final int track = position;
        intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", track);
        startService(intent);

        // Clearing the cached title view makes updateControls write the new track's title.
        titleView = null;

        // The same intent doubles as the bind intent when no connection exists, and
        // onServiceConnected then updates the controls.
        if (!serviceBound) {
          bindingPending = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateControls();
        }
      }
    }
  }

  /**
   * Asks the manager service to load the saved JSON playlist with the given age limit in
   * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
   * triggers an expansion.
   */
  private void loadPlaylist(final long maxAge) {
    final Intent pIntent = new Intent("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.action.LOAD",
        null, this, Audio503473_PlaylistManager.class);
    pIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503473_playlist.json");
    pIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(pIntent);
  }

  /**
   * The intent carries only the file name, so the playlist to save is handed to the manager as its
   * current list before the service starts.
   */
  private void savePlaylist() {
    final Intent pIntent = new Intent("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.action.SAVE", null,
        this, Audio503473_PlaylistManager.class);
    pIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503473_playlist.json");
    Audio503473_PlaylistManager.setCurrentPlaylist(playlist);
    startService(pIntent);
  }

  /** Hands the given playlist to the service, keeping the service's current track. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist temp = audioService.getPlaylist();
      if (temp != null) {
        Playlist.prepare();
        if (!temp.matches(playlist)) {
          if (!temp.isSamePlaylist(newPlaylist)) {
            return;
          }
          int fromIndex = temp.getCurrentIndex();
          // The old index is reused only if it points at the item the service is actually on.
          // Otherwise the item is searched for, and a value of -1 is skipped by the isValidIndex
          // check below.
          if (fromIndex == -1 || !AudioItem.areSame(temp.getItem(fromIndex), audioService.getCurrentItem())) {
            final AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              fromIndex = newPlaylist.indexOf(current);
              if (fromIndex == -1) {
                fromIndex = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              fromIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(fromIndex)) {
            newPlaylist.setCurrentIndex(fromIndex);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Both indicators are drawn from the stored modes, using the colours set by applyToolbarTheme.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Views looked up lazily by the setters below and then cached. onStop clears titleView and
   * seekBar so they are found again.
   */
  private TextView currentTimeView;
  private TextView titleView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * The last title text shown, kept even when the view is missing. It is saved across recreation
   * and compared with the no-track placeholder when deciding whether to overwrite it.
   */
  private String statusText;
  private int swatchColor;

  private void setTotalTimeText(final String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTitleText(String text) {
    statusText = text;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Does nothing until the time view has been found. It leaves the time visible so a stop during
   * an invisible tick does not hide it.
   */
  private void stopBlink() {
    if (blinkRunner != null && currentTimeView != null) {
      blinkRunner.stop();

      // Leave the time visible.
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while playing and while the service
   * holds this playlist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    final boolean mainPlayPause;
    if (playing && isPlayingCurrentPlaylist()) {
      mainPlayPause = true;
    } else {
      mainPlayPause = false;
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (mainPlayPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (mainPlayPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE only tints the current icon with the accent. SEQUENTIAL and any other mode reset the
   * shuffle icon and tint it with the dim colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (v != null) {
      switch (mode) {
      case SHUFFLE:
        v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;

      case SEQUENTIAL:
      default:
        final Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
        v.setImageDrawable(d);
        v.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * colorId holds a colour value, not a resource id. OFF shows the repeat icon dimmed, ONE_TRACK
   * the repeat-one icon in the accent, and ALL_TRACKS the repeat icon in the accent. The last
   * setColorFilter sets the final tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    int iconId;
    int colorId;

    ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
    if (v != null) {
      switch (mode) {
      case OFF:
        iconId = R.drawable.ic_repeat_black_24dp;
        colorId = dimColor;
        break;

      case ONE_TRACK:
        iconId = R.drawable.ic_repeat_one_black_24dp;
        colorId = accentColor;
        break;

      case ALL_TRACKS:
        iconId = R.drawable.ic_repeat_black_24dp;
        v.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
        colorId = accentColor;
        break;

      default:
        iconId = R.drawable.ic_repeat_black_24dp;
        colorId = dimColor;
        break;
      }

      final Drawable d = getResources().getDrawable(iconId);
      v.setImageDrawable(d);
      v.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }
  }

  /** Receives playback broadcasts from the audio service. */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      final boolean handleTheIntent = isPlayingCurrentPlaylist();
      if (!handleTheIntent) {
        // Ignore intents for other playlists.
        return;
      }

      if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent
            .getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
        intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
        // valueOf needs the exact enum name in the STATE extra and throws for anything else.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state) {
        // Preparing shows the pause button at once and resets the time to 0:00 before the track is
        // ready.
        case Preparing:
          if (audioService != null) {
            setTitleText(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;

        case Playing:
          updateControls();
          updatePlayPauseButtons(true);
          stopBlink();
          break;

        // Paused starts the blinking time; Playing and Stopped end it.
        case Paused:
          updatePlayPauseButtons(false);
          if (blinkRunner != null) {
            blinkRunner.start();
          }
          break;

        case Stopped:
          if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          stopBlink();
          // Stopped clears the title unless it already shows the no-track placeholder.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTitleText("");
          }
          break;

        default:
          break;
        }

        // The list is redrawn after any state change so row indicators follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra(
              "com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no-track placeholder.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          // Ignore text that arrives after playback has stopped.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }

        setTitleText(text);
      } else if ("com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
        if (status != null) {
          setTitleText(status);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    String rc = "Audio";
    return rc;
  }

  @Override
  protected void onUserLeaveHint() {
    // Nothing to do here.
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    final boolean allowed = false;

    return allowed;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Handles the playlist manager's results. Loaded and expanded lists replace the shown playlist,
   * keep the stored shuffle and repeat modes, are synced to the service and redraw the list. A
   * list that failed to load is expanded instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      boolean keepPlaying = false;
      if ("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // keepPlaying is computed before the playlist is replaced, so it compares the service's
        // list with the old shown list.
        keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist p = Audio503473_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshAdapter();
          updateModeIndicators();
          // A freshly loaded list is saved back through the manager, and the later SAVED broadcast
          // changes nothing here.
          savePlaylist();

          // When the service had no list or the old one, it is handed the new list so playback
          // continues on it.
          if (keepPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateControls();

          // Make sure the currentPosition indicator is blinking if needed.
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkRunner != null) {
                blinkRunner.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list, so it is rebuilt through expansion, which saves its result.
        expandPlaylist();
      } else if ("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Check if the expanded list is the one that is loaded.
        keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Same swap as for a loaded list, without saving, because the expansion was started with
        // save-after-expanding set.
        Playlist p = Audio503473_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshAdapter();
          updateModeIndicators();
          if (keepPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Expansion is finished, so the refresh progress ends whether or not a playlist came back.
        hideRefreshAction();
      } else if ("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev726603.app866499.Audio503473.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusStr = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // Only an expansion error changes the screen: it ends the refresh progress. Saving and
          // loading errors are left unhandled.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
          case ERROR_SAVING:
            break;

          case ERROR_LOADING:
            break;

          case ERROR_EXPANDING:
            hideRefreshAction();
            break;

          default:
            break;
          }
        }
      }
    }
  }

  /**
   * The cache reconciliation task. onStop cancels it and sets the field back to null.
   */
  private PlaylistCacheTask cacheTask;
}
