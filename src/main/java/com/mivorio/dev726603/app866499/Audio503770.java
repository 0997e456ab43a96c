/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, with play,
 * pause, stop, next, previous, seek, shuffle and repeat controls. The list is either built
 * straight from string-array resources or, when expandable, obtained through
 * Audio503770_PlaylistManager. That path is a LOAD request, then an EXPAND request when nothing
 * was loaded, with results arriving as local broadcasts that PlaylistManagerReceiver handles.
 * Playback news flows the other way: the service's local broadcasts reach AudioServiceReceiver,
 * which updates the seek bar, time labels, title and buttons only while isPlaylistActive() finds
 * the service holding this screen's playlist. Receivers and the service binding are set up in
 * onStart and torn down in onStop. Context menu actions add a track info dialog fed by background
 * metadata tasks, cache downloads, sharing, and setting a track as ringtone, notification or alarm
 * sound after a write-settings and storage permission flow.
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu listener; refreshAdapter passes this activity for all three roles when it
 * creates the adapter.
 */
public class Audio503770 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by all instances; isParentReachable delegates to it.
   */
  private static ActivityHelper activityHelper = new ActivityHelper();
  /**
   * Last toolbar colour other than -1 received in onToolbarSwatchReady; it is painted behind the
   * music controls.
   */
  private int toolbarColor;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio503770_activity_title);
  }

  /**
   * Registered with the local broadcast manager in onStart for the two SetRingtoneService actions
   * and unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Registered in onStart for the five PlaylistManager broadcast actions and unregistered in
   * onStop, so results that arrive while the activity is stopped are not seen here.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // This will handle the broadcasts from PlaylistManager
      final String action = intent.getAction();
      if ("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before currentPlaylist is replaced, so it compares the service's list with the
        // old local list. It is also true when the service has no list yet, which lets the new
        // list be handed to the service below.
        boolean samePlaylists = audioService != null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
        // Modes are read from the preferences before the swap and copied onto the loaded list, so
        // a loaded file never overrides the user's saved shuffle and repeat choice.
        Playlist.RepeatMode oldRepeat = getRepeatMode();
        Playlist.ShuffleMode oldShuffle = getShuffleMode();
        Playlist playlist = Audio503770_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = oldRepeat;
          currentPlaylist.shuffleMode = oldShuffle;

          syncServicePlaylist(currentPlaylist);

          refreshAdapter();
          setShuffleAndRepeatIcons();
          // Only the LOADED path saves here: the merged list is registered with the manager and
          // written back to the JSON file.
          savePlaylist();

          // This will refresh the UI if this playlist is the one being played
          if (samePlaylists) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
          refreshPlayback();
          // A service paused on this list should show a steady time label, so any running blink is
          // stopped.
          if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
          }
        }
      }
      else if ("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved file was usable, so the track list is rebuilt from the resources; that result
        // comes back as PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same merge as PLAYLIST_LOADED, but without saving (the expand request already asks the
        // manager to save afterwards) and without refreshPlayback.
        boolean samePlaylists = audioService != null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
        Playlist.RepeatMode oldRepeat = getRepeatMode();
        Playlist.ShuffleMode oldShuffle = getShuffleMode();
        Playlist playlist = Audio503770_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = oldRepeat;
          currentPlaylist.shuffleMode = oldShuffle;

          syncServicePlaylist(currentPlaylist);

          refreshAdapter();
          setShuffleAndRepeatIcons();

          if (samePlaylists) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
        }

        // Runs even when no playlist came back, so the refresh action view always collapses once
        // an expansion ends.
        stopRefresh();
      }
      else if ("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra holds a PlaylistStatus constant name; valueOf throws
        // IllegalArgumentException for any other string.
        final String statusCode = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
        if (statusCode != null) {
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
          switch (playlistStatus) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              // Only an expand failure needs handling here, to collapse the refresh indicator that
              // expandPlaylist started.
              stopRefresh();
              break;
          }
        }
      }
    }
  }

  // Makes the service use the given playlist, keeping its current track in sync
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a bound service or a new list.
    AudioService service = audioService;
    if (service != null && newPlaylist != null) {
      // When the service holds no list yet, the index sync is skipped and the new list is handed
      // over directly below.
      Playlist serviceList = service.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();

        // If the service list differs from the local list and is not even the same playlist, the
        // service is on some other playlist, so it is left untouched and the method returns before
        // setPlaylist.
        if (!serviceList.matches(currentPlaylist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Lists match, sync up the current track
          int currentIndex = serviceList.getCurrentIndex();
          // The index is searched afresh when the service list has none or its current item is not
          // the one the service plays. Example: the service plays a track whose uri sits at
          // position 5 of newPlaylist as a different object; indexOf gives -1, indexOfUri gives 5,
          // and setCurrentIndex(5) keeps the highlight on the playing track.
          if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), service.getCurrentItem())) {
            // Need to find the current track
            AudioItem serviceItem = service.getCurrentItem();
            if (serviceItem != null) {
              // Try by object first
              currentIndex = newPlaylist.indexOf(serviceItem);
              if (currentIndex == -1) {
                // Next look by just the uri
                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }

          // When isValidIndex rejects the index, for example -1 because the track was not found,
          // newPlaylist keeps its own current index.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // Copies the service's state onto the list; savePreferences later stores it as
        // playerState.
        newPlaylist.playbackState = service.getState();
      }

      // Make sure the service's playlist is keyed by the new one
      service.setPlaylist(newPlaylist);
      // Every setPlaylist call in this class is followed by startPosition = 0. Keep the pair together
      // when adding new call sites.
      service.startPosition = 0;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered in onStart for the five service broadcast actions and unregistered in onStop, so it
   * only reacts while the activity is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // This will handle the broadcasts from the audio service
      if (!isPlaylistActive()) {
        // Broadcasts about a different playlist, or arriving with no service bound, are ignored so
        // this screen never shows another list's progress.
        return;
      }

      if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action)) {
        // Normal state change
        final String stateString = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
        intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);

        // valueOf throws if the state extra is missing or is not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateString)) {
          case Stopped:
            // The seek bar field is cleared in onStop, so it may need looking up again here.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            // setCurrentTime runs before startBlink so timeCurrent has been looked up; startBlink
            // does nothing while that view is still null.
            setCurrentTime("0:00");
            setPlayButtonVisible(false);
            startBlink();
            // After a stop the title is blanked unless it already shows the no_track text,
            // matching the NOW_PLAYING_TEXT_CHANGED branch below.
            if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // While a track is preparing, the pause button shows and the time label blinks at
            // 0:00.
            setPlayButtonVisible(true);
            startBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Paused:
            // Pause shows the play button and stops the blink.
            setPlayButtonVisible(false);
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
            break;

          case Playing:
            // refreshPlayback rereads duration and position from the service and schedules the
            // one-second progress updater while playing.
            refreshPlayback();
            setPlayButtonVisible(true);
            startBlink();
            break;
        }

        // Update the adapter
        final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter != null) {
          recyclerAdapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action)) {
        // Position time changed
        if (seekBar != null) {
          // The same value drives the bar and, through TimeFormatter, the current-time label; a
          // missing extra gives 0.
          final int seekPosition = intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows no_track; a non-empty text is still blanked while the
        // service is stopped and the label does not already read no_track.
        if (text==null || text.length()==0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText!=null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }

        setTrackTitle(text);
      }
      else if ("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action)) {
        // Update stream title to indicate error
        final String errorMessage = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
        // A missing message leaves the title as it was.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * True only when a service is bound, a local list exists and isSamePlaylist matches it against
   * the service's list; receiver updates, seeking, button state and prev/next routing all hinge on
   * it.
   */
  private boolean isPlaylistActive() {
    AudioService service = audioService;
    return service!=null && currentPlaylist!=null && currentPlaylist.isSamePlaylist(service.getPlaylist());
  }

  /**
   * Reconciles cache records with files on disk and with the player for each track of the current
   * list off the UI thread, then redraws the list only when something changed.
   */
  final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {

    /**
     * Must be assigned before execute; doInBackground reads the list, the services and the cache
     * through it without a null check.
     */
    Audio503770 activity;

    @Override
    protected Boolean doInBackground(Object[] objects) {
      // This is a long running action to check for file existence, so shouldn't be called on the UI thread.
      // It stops when all items have been processed, or when cancelled.

      boolean needsUpdate = false;

      final Playlist playlist = activity.currentPlaylist;
      if (playlist != null && activity.cacheService!=null) {
        // With checkExists false, fileOkay never becomes true below, so every downloaded flag
        // found is cleared and every DOWNLOADED state is reset to NONE.
        boolean checkExists = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownload();

        // First see if the player is playing our playlist. If so, the current item's status is set from the player below.
        AudioService service = activity.audioService;
        if (service != null) {
          // When the service holds this list, its current item marks the playing track; otherwise
          // an empty item is used and isCurrent is only read together with shouldSkipCurrent.
          boolean shouldSkipCurrent = activity.currentPlaylist.isSamePlaylist(service.getPlaylist());
          AudioItem currentItem = shouldSkipCurrent ? service.getCurrentItem() : AudioItem.empty();

          final int trackCount = activity.currentPlaylist.size();
          // Checking isCancelled on each pass lets the cancel in onStop end the scan between
          // tracks.
          for(int trackIndex = 0;trackIndex < trackCount && !isCancelled();trackIndex++) {
            final AudioItem audioItem = activity.currentPlaylist.getItem(trackIndex);
            if (audioItem == null) {
              continue;
            }

            final String uri = audioItem.uri;

            final boolean isCurrent = audioItem.isSameTrack(currentItem);

            if (activity.cacheService.hasItem(uri)) {
              // This one has an entry, so see if the file exists and set the indicator appropriately
              final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
              // First case: a record flagged as downloaded whose file cannot be confirmed loses
              // its flag.
              if (cacheItem.downloaded) {
                boolean fileOkay = false;
                if (checkExists) {
                  if (activity.cacheService!=null && cacheItem.fileName!=null && cacheItem.fileName.length()>0) {
                    String fullPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                    if (new File(fullPath).exists()) {
                      fileOkay = true;
                    }
                  }
                }

                if (!fileOkay) {
                  // The file has been downloaded, but is no longer on disk and we want to check for it so it
                  // needs to be unset in the db and set the invalidate flag
                  activity.cacheService.setDownloadedFlag(uri, false);
                  needsUpdate = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileOkay = false;
                if (checkExists) {
                  if (activity.cacheService!=null && cacheItem.fileName!=null && cacheItem.fileName.length()>0) {
                    String fullPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                    if (new File(fullPath).exists()) {
                      fileOkay = true;
                    }
                  }
                }

                if (!fileOkay) {
                  // This one is just wrong. Needs to be taken back to NONE
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                } else {
                  // File is there, so reset the downloaded flag and reset the state
                  activity.cacheService.setDownloadedFlag(uri, true);
                }
                needsUpdate = true;
              }

              final CacheItem.CacheState cached = cacheItem.state;
              // With automatic downloading on, a QUEUED remote track that is not a live stream is
              // handed to the cache service to download.
              if (autoDownload && cached == CacheItem.CacheState.QUEUED) {
                // Queued items start downloading when automatic downloading is on
                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                  activity.cacheService.download(audioItem.uri);
                }
              }
              else if ((cached == CacheItem.CacheState.PLAYING || cached==CacheItem.CacheState.STREAMING) && (!shouldSkipCurrent || !isCurrent)) {
                // If playing, make sure the player is actually playing this one. If not, then kill it.
                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                // Example: the service plays track 3 of this list and track 7 still has a PLAYING
                // record; track 7 has isCurrent false, so it moves to STOPPED, while track 3 is
                // handled just below.
                needsUpdate = true;
              }
            }

            // If playing, make sure the player is actually playing this one.
            if (shouldSkipCurrent && isCurrent) {
              // For the service's current track the state comes from the player; when it is
              // neither playing nor paused newState stays null and the record is left as is.
              CacheItem.CacheState newState = null;
              if (service.isPlaying()) {
                if (service.isStreaming()) {
                  newState = CacheItem.CacheState.STREAMING;
                } else {
                  newState = CacheItem.CacheState.PLAYING;
                }
              } else if (service.isPaused()) {
                newState = CacheItem.CacheState.PAUSED;
              }

              if (newState != null) {
                activity.cacheService.setStatus(uri, newState);
                needsUpdate = true;
              }
            }
          }
        } else {
          // No audio service, just check playlist contents
          for(int trackIndex = 0, trackCount = activity.currentPlaylist.size();trackIndex < trackCount && !isCancelled();trackIndex++) {
            // Without a service only the file checks run; playback states and queued downloads are
            // not touched.
            final AudioItem audioItem = activity.currentPlaylist.getItem(trackIndex);
            if (audioItem == null) {
              continue;
            }

            final String uri = audioItem.uri;

            if (activity.cacheService.hasItem(uri)) {
              // This one has an entry, so see if the file exists and set the indicator appropriately
              final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
              if (cacheItem.downloaded) {
                boolean fileOkay = false;
                if (checkExists) {
                  if (activity.cacheService!=null && cacheItem.fileName!=null && cacheItem.fileName.length()>0) {
                      String fullPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                      if (new File(fullPath).exists()) {
                        fileOkay = true;
                      }
                  }
                }

                if (!fileOkay) {
                  // The file has been downloaded, but is no longer on disk and we want to check for it so it
                  // needs to be unset in the db and set the invalidate flag
                  activity.cacheService.setDownloadedFlag(uri, false);
                  needsUpdate = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileOkay = false;
                if (checkExists) {
                  if (activity.cacheService!=null && cacheItem.fileName!=null && cacheItem.fileName.length()>0) {
                    String fullPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                    if (new File(fullPath).exists()) {
                      fileOkay = true;
                    }
                  }
                }

                if (!fileOkay) {
                  // This one is just wrong. Needs to be taken back to NONE
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                } else {
                  // File is there, so reset the downloaded flag
                  activity.cacheService.setDownloadedFlag(uri, true);
                }
                needsUpdate = true;
              }
            }
          }
        }
      } else if (activity.currentPlaylist != null) {
        final AudioCacheService service = activity.cacheService;
      }

      // true makes onPostExecute redraw the list.
      return needsUpdate;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean needsUpdate) {
      // A cancelled task leaves the views alone.
      if (isCancelled()) {
        return;
      }

      if (needsUpdate) {
        // Tell the UI to refresh
        final RecyclerView recycler = activity.recyclerView;
        if (recycler != null) {
          final RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
          if (recyclerAdapter != null) {
            recyclerAdapter.notifyDataSetChanged();
          }
        }
      }
    }

  }

  /**
   * Decides between the PlaylistManager path and building the list directly; kept across
   * recreation in the saved state.
   */
  private boolean playlistExpandable;
  /**
   * Cleared in onCreate; when true, refreshAdapter or onServiceConnected plays track 0 and clears
   * it again.
   */
  private boolean playFirstTrack;
  private boolean retainingInstance;
  /**
   * The list this screen shows; replaced by manager broadcasts, and by the service's own list when
   * onServiceConnected finds the same playlist there.
   */
  private Playlist currentPlaylist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private CacheRefreshTask cacheRefreshTask;
  private LocalBroadcastManager localBroadcastManager;
  private MenuItem refreshItem;
  /**
   * Remembers a startRefresh that came before the options menu existed, so onCreateOptionsMenu can
   * start the indicator once its item is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh action; set from playlistExpandable.
   */
  private boolean needRefreshAction;
  private CacheBinding cacheBinding;

  /**
   * Yields "audio_event": "Audio" lower-cased plus the suffix.
   */
  private static String analyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio503770_activity_title);
    final ViewStub mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (mediaControlsStub != null) {
      mediaControlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id declared in the inflated layout instead of replacing it.
      mediaControlsStub.setInflatedId(View.NO_ID);
      if (mediaControlsStub.inflate() == null) {
        mediaControlsStub.setVisibility(View.GONE);
      }
    }

    // Button references are cached in fields; setPlayButtonVisible also looks them up when still
    // null.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) prevButton.setOnClickListener(this);

    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    final ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);

    final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Adapter changes do not alter the RecyclerView's own size, which lets it skip a full
    // relayout.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // appId starts at -1 and is resolved once; share texts use it to name the app.
    if (appId == -1) {
      appId = AppInfo.getAppId(this);
    }

    boolean todayMade = false;
    // Restores the track info dialog and UI flags written by onSaveInstanceState; the keys here
    // and there must stay identical.
    if (savedInstanceState!=null) {
      todayMade = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = todayMade;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was still running counts as showing info, which makes the playlist load below
      // ask for a max age of 0.
      if (pendingItem != null) {
        todayMade = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The autoplay request is read from the intent only on a fresh start, so recreation after
    // rotation does not replay it.
    if (intent!=null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstTrack = false;
    // A load or expand already running in the manager is not restarted; its broadcast will deliver
    // the list.
    if (!Audio503770_PlaylistManager.isLoadingOrExpanding(this)) {
      // Not loading a playlist, so time to do something
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio503770_track_types, R.array.Audio503770_track_files);
      if (playlistExpandable) {
        // Expandable
        needRefreshAction = true;
        boolean showingMetaInfo = showingTrackInfo || todayMade;
        // The max age is 0 while track info is showing or pending, otherwise one day:
        // 24*60*60*1000 = 86,400,000 ms.
        loadPlaylist(showingMetaInfo ? 0 : 24*60*60*1000);
      } else {
        // Not expandable
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same path, source and activityClassName as expandPlaylist uses. The static and expanded
        // lists must be built with the same identity.
        builder.path = "Audio503770/playlist_866499_726603_503770";
        // A list that is not expandable is built at once from the four track resource arrays, with
        // the saved shuffle and repeat modes, and shown right away.
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio503770_track_files, R.array.Audio503770_track_titles, R.array.Audio503770_track_descriptions, R.array.Audio503770_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.activityClassName = getClass().getName();
        currentPlaylist = trackBuilder.build();

        refreshAdapter();
      }
    } else {
      // System is loading or expanding the identified playlist
      if (savedInstanceState == null) {
        // After recreation both flags were already restored from the bundle, so they are only
        // computed on a fresh start.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio503770_track_types, R.array.Audio503770_track_files);
        needRefreshAction = playlistExpandable;
      }

      // An expand in progress gets the refresh indicator; before the menu exists startRefresh only
      // records the wish.
      if (Audio503770_PlaylistManager.isExpanding(this)) {
        startRefresh();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout);

    // Get the current rotation
    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyColors to take the text colour from the toolbar theme.
    applyColors(-1);
  }

  /**
   * Tints play, pause, prev, next and the time and title labels with primaryColor, and the shuffle
   * and repeat indicators with secondaryColor. A textColor of -1 means use the theme's text
   * colour; -1 is also the int value of opaque white 0xFFFFFFFF, so that colour takes the theme
   * path too.
   */
  private void applyColors(int textColor) {
    if (textColor == -1) {
      int toolbarResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // Without a toolbar theme attribute, primaryColor keeps its previous value.
      if (toolbarResource != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResource));
      }
    } else {
      primaryColor = textColor;
    }

    // secondaryColor equals primaryColor unless the theme supplies an inactive variant of it.
    secondaryColor = primaryColor;

    int toolbarResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarResource != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarResource), primaryColor);
    }

    ImageView imageView;

    imageView = (ImageView) findViewById(R.id.play);
    if (imageView!=null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView!=null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView textView;
    textView = (TextView) findViewById(R.id.track_title);
    if (textView!=null) textView.setTextColor(primaryColor);
    textView = (TextView) findViewById(R.id.time_current);
    if (textView!=null) textView.setTextColor(primaryColor);

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView!=null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView!=null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView!=null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView!=null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);
    if (textView!=null) textView.setTextColor(primaryColor);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    // -1 means no swatch colour: the controls background is left as is, but text colours are still
    // applied.
    if (toolbarColor != -1) {
      // Apply to touch area
      this.toolbarColor = toolbarColor;

      final LinearLayout touch = (LinearLayout) findViewById(R.id.music_controls);
      if (touch != null) {
        touch.setBackgroundColor(this.toolbarColor);
      }
    }

    applyColors(textColor);
  }

  int appId = -1;
  /**
   * pendingType and pendingIndex hold the context menu group and track position of a sound request
   * while a permission prompt or the settings screen is open; -1 means nothing pending.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  /**
   * Track position from the launching intent's AutoPlayTrack extra; -1 means none, and it returns
   * to -1 after the play attempt.
   */
  private int autoPlayTrack = -1;
  private int displayRotation = -1;

  // Play settings
  private PlayerType playbackType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so quick taps replace its text instead of queuing new
   * toasts.
   */
  private Toast toast = null;

  /**
   * Mirror of the title label set by setTrackTitle; compared against the no_track text to decide
   * whether to overwrite or blank the title, and kept across recreation.
   */
  private String statusText;

  // Player stuff
  private TextView timeTotal;
  /**
   * Looked up lazily by setCurrentTime; the blink timer toggles its visibility.
   */
  private TextView timeCurrent;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View trackInfoView;
  private TextView trackTitleView;
  /**
   * Looked up again on each refreshPlayback and cleared in onStop.
   */
  private SeekBar seekBar;
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  /**
   * Set by playerConnection from the binder; null before binding and after onDestroy.
   */
  private AudioService audioService;
  /**
   * serviceBound turns true in onServiceConnected; serviceBinding marks a bind request so onStart
   * does not bind twice and onStop unbinds even before the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Set by cacheConnection; the cache actions in the context menu fall back to intents sent to
   * AudioCacheService while it is null.
   */
  private AudioCacheService cacheService;
  private boolean bindingCache;

  /**
   * Feature switches deciding which context and options menu entries appear; each starts true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean contextShareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Visibility the blink runnable applies on its next tick; it flips after each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created during construction on the main thread, so runnables posted to it run on that thread,
   * where the views may be touched.
   */
  private final Handler handler = new Handler();
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Asks the manager to rebuild the list from the four track resource arrays and to save it to the
   * JSON file afterwards; the answer arrives as PLAYLIST_EXPANDED or ERROR in
   * PlaylistManagerReceiver.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio503770_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio503770/playlist_866499_726603_503770";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    // An empty list carrying the path, source, modes and activity class is registered with the
    // manager before its service is started.
    Audio503770_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503770_track_files);
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503770_track_titles);
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503770_track_descriptions);
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503770_track_types);
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503770_playlist.json");
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Show the refresh indicator
    startRefresh();
  }

  private void refreshAdapter() {
    final RecyclerView recycler = recyclerView;
    if (recycler == null) {
      return;
    }

    // The first call creates the adapter; later calls only swap the list, keeping the existing
    // adapter and its view holders.
    if (recycler.getAdapter()==null) {
      final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio503770);
      recycler.setAdapter(adapter);
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }

    // Restore the list back to the last listed item.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    // listIndex is written by savePreferences on pause and before a refresh; a missing value
    // scrolls to the top.
    if (prefs!=null) {
      int firstVisible = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisible);
      }
    }

    // Autoplay needs both the list and the service; whichever of refreshAdapter and
    // onServiceConnected runs second performs it.
    if (currentPlaylist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        // There is a request to autoplay a specific track.
        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        // The requested track starts only when the service is stopped, or paused on some other
        // playlist, so a session on this list is not interrupted. Example: paused on this same
        // list, nothing plays and the request is dropped.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (playFirstTrack) {
        // Automatically start the first track of the playlist.
        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
          playTrack(0);
        }
      } else {
        // With no pending request, playFirstTrack is left untouched.
        return;
      }

      playFirstTrack = false;
    }
  }

  @Override
  public final void onItemClick(final int position) {
    if (position < 0) {
      return;
    }

    // Same path as the play entries of the context menu.
    playTrack(position);
    analyticsEvent();
    getActivityTitleForAnalytics();
  }

  private void playTrack(int position) {
    if (currentPlaylist != null) {
      // The local index moves first, so the chosen row is marked even when the adapter or service
      // is missing.
      currentPlaylist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is read from the adapter at the same position; a null item sends nothing to the
    // service.
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null) {
      AudioService service = audioService;
      if (service != null) {
        // The service gets this list before the play intent, so TRACK_INDEX indexes into it;
        // autoplay is switched off because the intent itself starts playback.
        service.setPlaylist(currentPlaylist);
        service.startPosition = 0;
        service.setAutoPlay(false);

        Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
        playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);

        startService(playIntent);

        // Force rebind here, we could be switching playlists
        trackTitleView = null;
        // When not yet bound, binding with the play intent leads to onServiceConnected, which
        // refreshes the UI; otherwise the UI is refreshed now.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlayback();
        }
      }
    }
  }

  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
   * getPreferences(), which holds the list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev726603.app866499.AudioActivity", MODE_PRIVATE);
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    // The mode goes to the service, the local list, the icon and the preferences; getRepeatMode
    // reads the preferences first, so that write is what later reads see.
    AudioService service = audioService;
    if (service != null) {
      service.setRepeatMode(mode);
    }

    Playlist playlist = currentPlaylist;
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefEd = prefs.edit();
      if (prefEd != null) {
        prefEd.putString("REPEAT_MODE", mode.name());
        // commit writes before returning, so the stored mode is in place for the next
        // getRepeatMode call.
        prefEd.commit();
      }
    }

    // Menu selections pass null and show no toast; the indicator button passes a message.
    if (msg != null && msg.length()>0) {
      showToast(msg);
    }
  }

  /**
   * The local list is shuffled first. The service's list is shuffled only when
   * hasSameOrder(currentPlaylist) is false, so a list equivalent to the one just shuffled is not shuffled
   * a second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    Playlist playlist = currentPlaylist;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    playlist = audioService != null ? audioService.getPlaylist() : null;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true) {
          playlist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefEd = prefs.edit();
      if (prefEd != null) {
        prefEd.putString("PLAYLIST_MODE", mode.name());
        prefEd.commit();
      }
    }

    if (msg != null && msg.length()>0) {
      showToast(msg);
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode; OFF is
      // used when nothing is stored.
      String playStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(playStr);
    }
    // The fallback chain of local list, then service, then OFF is reached only when no preferences
    // object is available.
    if (mode == null) {
      Playlist playlist = currentPlaylist;
      if (playlist != null) {
        mode = playlist.repeatMode;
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

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Same lookup as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
      String playStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(playStr);
    }

    if (mode == null) {
      Playlist playlist = currentPlaylist;
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else {
        AudioService service = audioService;
        if (service != null) {
          mode = service.getShuffleMode();
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return mode;
  }

  private void savePreferences() {
    if (layoutManager != null) {

      // -1 (no row fully visible, or an empty list) is stored as 0.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs!=null) {
        SharedPreferences.Editor prefEd = prefs.edit();
        if (prefEd != null) {
          prefEd.putInt("listIndex", firstVisible);

          Playlist playlist = currentPlaylist;
          if (playlist != null) {
            // playerState and currentTrack come from the local list; nothing at all is written
            // without a layout manager.
            prefEd.putString("playerState", playlist.playbackState.name());
            prefEd.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefEd.commit();
        }
      }
    }

  }

  @Override
  protected void onStart() {
    super.onStart();

    playbackType = PodcastPreferences.getPlayerType(this);

    // A bind already requested or done is not repeated; the connection callback fills
    // audioService.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent playIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when null, and onStop unregisters and nulls it,
    // so registrations stay paired across start and stop.
    if (audioServiceReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      final AudioServiceReceiver receiver = audioServiceReceiver;
      if (receiver != null) {
        localBroadcastManager.registerReceiver(receiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      final SetRingtoneReceiver receiver = ringtoneReceiver;
      if (receiver != null) {
        localBroadcastManager.registerReceiver(receiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      final PlaylistManagerReceiver receiver = playlistManagerReceiver;
      if (receiver != null) {
        localBroadcastManager.registerReceiver(receiver, intentFilter);
      }
    }

    // Brings the seek bar and buttons in line with whatever the service holds, or resets them when
    // nothing is bound yet.
    refreshPlayback();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.refresh();

      // Status EXPANDED triggers a fresh expand; status SAVED reloads the file with a one-day max
      // age (86,400,000 ms); any other status does nothing.
      PlaylistStatus playlistStatus = Audio503770_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        // Expand again to reset the playlist contents
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        // Reload the expanded and saved version
        loadPlaylist(24*60*60*1000);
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

    // The list position and player state are saved on every pause.
    savePreferences();
    retainingInstance = false;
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

    if (playlistExpandable) {
      // Save the expanded playlist
      if (Audio503770_PlaylistManager.isSavingOrExpanding(this)) {
        // If we're currently saving the playlist, then let that complete so we don't have duplicates
      } else {
        savePlaylist();
      }
    }

    // The cache scan is cancelled with interruption so it stops working on activity fields once
    // the activity is stopped.
    final CacheRefreshTask task = cacheRefreshTask;
    if (task != null) {
      task.cancel(true);
      cacheRefreshTask = null;
    }

    // Unbinds whether the connection arrived or only the bind was requested; clearing both flags
    // lets onStart bind again.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBinding = serviceBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // View references are dropped here and looked up again by later updates.
    trackTitleView = null;

    seekBar = null;

    // Collapses the refresh indicator and forgets any remembered start request.
    stopRefresh();
  }

  @Override
  protected void onDestroy() {
    // A metadata fetch still running is cancelled and dropped together with its pending item.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;

    if (blinkTimer != null) {
      blinkTimer.stop();
    }

    // Cleared before super so later callbacks find no service.
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks recreation for a configuration change; it stays set until the next onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    // The item whose info is being fetched is saved so onCreate treats the fetch as still pending
    // after recreation.
    if (pendingItem != null) {
      state.putParcelable("GettingTrackInfo", pendingItem);
    }
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo",  showingTrackInfo);
    // The info dialog's scroll offset is captured only while it is showing; onPrepareDialog
    // restores it after layout.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);

    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);

    state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);

    state.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // Make any associated properties visible

    if (shareMenuEnabled) {
      // With sharing enabled, the share entry is pinned to the toolbar with its own icon;
      // otherwise it is removed.
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Check to see if the playlist is handling its own loading, such as when using Playlist Manager
    if (needRefreshAction) {
      // Save a ref to the refresh action
      refreshItem = menu.findItem(R.id.refresh);

      // If the current state was expanding before onCreateOptionsMenu, then the menu item
      // was null and startRefresh couldn't do anything. So here we can re-run and now it's not.
      if (startProgressWhenReady) {
        startRefresh();
      }
    } else {
      // Without the refresh action, startRefresh can only record startProgressWhenReady.
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      final SubMenu subMenu = shuffleModeItem.getSubMenu();
      if (subMenu != null) {
        // The checked radio entries are rebuilt from the stored modes each time the menu opens, so
        // they also reflect taps on the indicator buttons.
        MenuItem check = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (check != null) {
          check.setChecked(true);
        }
      }
    }

    final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      final SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
        MenuItem check = null;
        Playlist.RepeatMode repeat = getRepeatMode();
        switch(repeat) {
          case OFF:
            check = subMenu.findItem(R.id.repeat_mode_off);
            break;
          case ALL_TRACKS:
            check = subMenu.findItem(R.id.repeat_mode_all);
            break;
          case ONE_TRACK:
            check = subMenu.findItem(R.id.repeat_mode_single);
            break;
        }
        if (check != null) {
          check.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handled is true only for items consumed here; the rest go to super.
    boolean handled=false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (currentPlaylist !=null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled=true;
        }
        break;
      case R.id.repeat_mode_off:
        if (currentPlaylist !=null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled=true;
        }
        break;
      case R.id.repeat_mode_single:
        if (currentPlaylist !=null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled=true;
        }
        break;
      case R.id.shuffle_mode_off:
        // handled stays false for both shuffle entries, so after the mode is set the item also
        // goes to super.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService!=null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled=true;
        break;
      case R.id.share:
        // The share text is chosen in order: the service's now-playing text plus the remote uri,
        // then a description of the list's current item, then a line naming the app.
        String sharedText = "";
        AudioService service = audioService;
        // First try and get the current playing list description with the current playlist
        if (service!=null && service.isTrackLoaded()) {

          String title = service.getNowPlayingText();
          // The no_track placeholder is never shared as a title.
          if (title != null && title.length()>0 && !title.equals(getString(R.string.no_track))) {
            sharedText = getString(R.string.listening_to, title);
          }

          AudioItem audioItem = service.getCurrentItem();
          if (audioItem != null) {
            // Only remote items add their uri; other items share just the title.
            if (audioItem.isRemote()) {
              if (sharedText.length()>0) {
                sharedText = sharedText + " ";
              }
              sharedText = sharedText + audioItem.uri;
            }
          }
        } else if (currentPlaylist != null) {
          if (currentPlaylist.getCurrentIndex() != -1) {
            AudioItem audioItem = currentPlaylist.getCurrentItem();
            sharedText = describeItem(audioItem);
          }
        }

        // If still nothing, then just refer to the app
        if (sharedText.length() == 0) {
          sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, sharedText);
        startActivity(share);
        handled=true;
        break;
      case R.id.refresh:
        // The list position is saved first so refreshAdapter can scroll back to it when the
        // expanded list arrives.
        savePreferences();

        // Request the loader to do a new load
        expandPlaylist();
        analyticsEvent();
        getActivityTitleForAnalytics();
        handled=true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    Playlist playlist = currentPlaylist;
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // Each entry uses the track position as its item id, which onContextItemSelected reads
        // back as menuPos; the group id selects the action.
        menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only where a phone radio is reported; setRingtone checks again.
      if (ringtoneEnabled && hasPhoneRadio()) {
        menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (contextShareEnabled) {
        menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Group ids double as permission request codes: setRingtoneWithPermission passes the group to
   * requestPermissions and onRequestPermissionsResult switches on the same constants.
   */
  private static final int GROUP_SET_RINGTONE = 1;
  private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
  private static final int GROUP_SET_ALARM_SOUND = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_TRACK_INFO = 6;

  /**
   * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_LOADING = 3;

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    int menuPos = item.getItemId();
    // Items with id -1 carry no track position and are left to super.
    if (menuPos == -1) {
      return super.onContextItemSelected(item);
    }

    switch(item.getGroupId()) {
      case 14: {
        // Play
        playTrack(menuPos);
        analyticsEvent();
        getActivityTitleForAnalytics();
        break;
      }
      case 15: {
        // Play
        playTrack(menuPos);
        analyticsEvent();
        getActivityTitleForAnalytics();
        break;
      }
      case 16: {
        // Pause
        AudioService service = audioService;
        // Pause and stop act only on the row the service is playing in this list; other rows do
        // nothing.
        if (service != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(service.getPlaylist()) && currentPlaylist.isCurrentIndex(menuPos)) {
          service.startPosition = 0;
          service.setAutoPlay(false);

          startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
        }
        break;
      }
      case 17: {
        // Stop
        AudioService service = audioService;
        if (service != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(service.getPlaylist()) && currentPlaylist.isCurrentIndex(menuPos)) {
          service.startPosition = 0;
          service.setAutoPlay(false);

          startService(new Intent(service.getStopAction(), null, this, service.getClass()));
        }
        break;
      }
      case GROUP_TRACK_INFO: {
        final Playlist playlist = currentPlaylist;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(menuPos);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // pendingItem must be set before showDialog: onPrepareDialog reads it to choose and
            // start the metadata task, and shows an error toast when it is null.
            pendingItem = audioItem;
            showDialog(DIALOG_TRACK_INFO_LOADING);
          }
        }
        break;
      }
      case GROUP_SET_RINGTONE: {
        if (ringtoneEnabled) {
          // Write-settings access is checked first; without it the settings screen is requested,
          // and onActivityResult continues through setRingtoneWithPermission.
          if (canWriteSettings()) {
            setRingtoneWithPermission(GROUP_SET_RINGTONE, menuPos);
          } else {
            setRingtoneWithSettingsPermission(GROUP_SET_RINGTONE, menuPos);
          }
        }
        break;
      }
      case GROUP_SET_NOTIFICATION_SOUND: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(GROUP_SET_NOTIFICATION_SOUND, menuPos);
          } else {
            setRingtoneWithSettingsPermission(GROUP_SET_NOTIFICATION_SOUND, menuPos);
          }
        }
        break;
      }
      case GROUP_SET_ALARM_SOUND: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(GROUP_SET_ALARM_SOUND, menuPos);
          } else {
            setRingtoneWithSettingsPermission(GROUP_SET_ALARM_SOUND, menuPos);
          }
        }
        break;
      }
      case GROUP_SHARE: {
        if (contextShareEnabled) {
          Intent share = null;
          if (currentPlaylist != null) {
            final AudioItem audioItem = currentPlaylist.getItem(menuPos);
            if (audioItem != null) {
              // An item with neither title nor uri gives an empty description, replaced by a line
              // naming the app.
              String sharedText = describeItem(audioItem);
              if (sharedText.length()==0) {
                sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
              }

              share = new Intent(Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(Intent.EXTRA_TEXT, sharedText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (share!= null) {
            startActivity(share);
          }
        }
        break;
      }
      case 18: {
        // Reset position to zero
        AudioService service = audioService;
        // For the row the service is on, the player seeks to 0 and the cached progress is cleared;
        // for any other row only the cached progress is cleared, which needs the cache service.
        // The list is redrawn when either happened.
        if (service != null && currentPlaylist != null) {
          boolean playSet = false;
          if (currentPlaylist.isSamePlaylist(service.getPlaylist()) && currentPlaylist.isCurrentIndex(menuPos)) {
            service.startPosition = 0;
            service.setAutoPlay(false);
            service.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(currentPlaylist.getUri(menuPos), 0);
            }
            playSet = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(currentPlaylist.getUri(menuPos), 0);
            playSet = true;
          }

          if (playSet) {
            final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null) {
              recyclerAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 11: {
        // Play with caching
        if (currentPlaylist != null) {
          final AudioItem audioItem = currentPlaylist.getItem(menuPos);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // Register an intent with the cache and tell it to come back here
            int requestCode = IdGenerator.next();
            Playlist playlist = currentPlaylist;
            String trackTitle = audioItem.title;

            // Create an intent to be sent to the service when it has completed caching
            Intent intent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY", null, this, AudioService.class);
            // This intent goes to AudioService once caching finishes; it carries the track index,
            // playlist id, the manager's action prefix, the title when present and a PendingIntent
            // that reloads the saved playlist file.
            intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", menuPos);
            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", playlist.id);
            }
            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX", Audio503770_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              intent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", trackTitle);
            }

            Intent loadIntent = Audio503770_PlaylistManager.createLoadIntent(this, "Audio503770_playlist.json");
            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            // Each PendingIntent gets a fresh request code from IdGenerator; PendingIntents whose
            // intents differ only in extras would otherwise match, and with flags 0 the existing
            // one would be reused with its old extras.
            PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
            if (pending != null) {
              if (cacheService != null) {
                // A bound cache service gets the request directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY true and the pending play intent starts AudioCacheService.
                cacheService.startDownload(audioItem.uri, false, true, pending);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", pending);
                startService(cacheIntent);
              }

              analyticsEvent();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        // Cache
        if (currentPlaylist != null) {
          final AudioItem audioItem = currentPlaylist.getItem(menuPos);
          // Caching applies only to remote tracks that are not live streams; other rows are
          // ignored.
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancel download
        if (currentPlaylist != null && cacheService != null) {
          // Cancelling needs the bound cache service; without it nothing happens.
          final AudioItem audioItem = currentPlaylist.getItem(menuPos);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case 19: {
        // Uncache
        if (currentPlaylist != null) {
          final AudioItem audioItem = currentPlaylist.getItem(menuPos);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteFromCache(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  // This is called by the OS when the user answers the permission dialog. It starts SetRingtoneService if granted.
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case GROUP_SET_RINGTONE: {
        // Only the first result is checked, since each request asks for the single storage
        // permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        } else {
          // Denied access
        }
        break;
      }
      case GROUP_SET_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        } else {
          // Denied access
        }
        break;
      }
      case GROUP_SET_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        } else {
          // Denied access
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Reset for next time
    pendingType = -1;
    pendingIndex = -1;
  }

  private void setRingtoneWithPermission(int group, int trackIndex) {
    // The group and track are stored first because the rationale dialog and the permission result
    // come back later through callbacks that only see these fields.
    pendingType = group;
    pendingIndex = trackIndex;

    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // The rationale shows when the system reports an earlier refusal; OK then requests the
      // permission, while Cancel or dismissing clears the pending values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        // Need to show a dialog first
        showRationale(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
              switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                  // pendingType was set to group above, so the request code is the group
                  // id.
                  ActivityCompat.requestPermissions(Audio503770.this, new String[]{permission}, pendingType);
                  break;
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Reset for next time
                  pendingType = -1;
                  pendingIndex = -1;
                  break;
              }
            }
          },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Reset for next time
                pendingType = -1;
                pendingIndex = -1;
              }
            });
      } else {
        // The group doubles as request code, so onRequestPermissionsResult maps the answer back to
        // the sound type.
        ActivityCompat.requestPermissions(this, new String[]{permission}, group);
      }
    } else {
      // Permission is already granted
      switch(pendingType) {
        // Already granted: the sound is set at once from the stored group, then the pending values
        // are cleared.
        case GROUP_SET_RINGTONE:
          setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case GROUP_SET_NOTIFICATION_SOUND:
          setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case GROUP_SET_ALARM_SOUND:
          setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      // Reset for next time
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * The same click listener serves OK and Cancel; it tells them apart by the button id it
   * receives.
   */
  private void showRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, onClickListener)
          .setNegativeButton(android.R.string.cancel, onClickListener)
          .setOnCancelListener(onCancelListener)
          .create()
          .show();
  }

  private void setRingtoneWithSettingsPermission(int group, int trackIndex) {
    pendingType = group;
    pendingIndex = trackIndex;

    showRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
          case DialogInterface.BUTTON_NEUTRAL:
          default:
            // Reset for next time
            pendingType = -1;
            pendingIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            // Opens the system screen for this package's write-settings access; request code 50 is
            // matched in onActivityResult, which continues while pendingType and pendingIndex are
            // still set.
            final Intent setPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            setPermissionIntent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
            startActivityForResult(setPermissionIntent, 50);
            break;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Reset for next time
        pendingType = -1;
        pendingIndex = -1;
      }
    });
  }

  /**
   * Below API 23 (M) write-settings access needs no runtime grant, so it counts as granted; from M
   * on Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean canWrite = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  // Track info metadata dialog stuff

  MetadataTask metadataTask;
  /**
   * Track whose info dialog is being prepared; set before showDialog(DIALOG_TRACK_INFO_LOADING)
   * and cleared when the result arrives, when opening an asset fails or when the progress dialog
   * is cancelled.
   */
  AudioItem pendingItem;
  /**
   * Uri of the last live stream whose metadata fetch reported an error; isNewHtml compares against
   * it, and it is kept across recreation.
   */
  volatile String lastBadHtml;

  /**
   * Texts for the info dialog, written by onTrackInfoLoaded, read by onPrepareDialog and kept
   * across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Vertical scroll of the info dialog, restored after layout.
   */
  int trackInfoScrollY;

  /**
   * True while the info dialog is up; its OK button and cancel clear it.
   */
  boolean showingTrackInfo;

  void onTrackInfoLoaded(final AudioItem audioItem, final ShoutcastInfo result) {
    // The task and pending item are cleared at once, while the dialog swap is posted to the
    // handler so it runs on the main thread.
    metadataTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_LOADING);

          if (result != null && result != ShoutcastInfo.empty()) {
            String lf = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune"; an empty song title leaves just "Radio".
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + lf + lf + result.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }

            // One line each for status (online when status is non-zero), current and unique
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast =
              getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lf + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lf
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lf
                + getString(R.string.metadata_max_listeners, result.maxListeners) + lf
                + getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are blanked, so onPrepareDialog hides those sections for this
          // dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * False for a null uri or for the uri that last failed, which makes the loading dialog skip the
   * fetch and show the info without stream data.
   */
  private boolean isNewHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch(id) {
      case DIALOG_TRACK_INFO_LOADING: {
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // When a fetch is running, cancelling the progress dialog also cancels the task and
        // removes the dialog, so the next request builds it afresh.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(DIALOG_TRACK_INFO_LOADING);
            }
          }
        });
        break;
      }
      case DIALOG_TRACK_INFO: {
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its children.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              });
        dialog = builder.create();
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch(id) {
      case DIALOG_TRACK_INFO:
        // Each optional section (artist, album, year, stream data, description) shows its heading,
        // divider and text only when its text is non-empty; the title falls back to
        // track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;
          // Set title
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length()>0) {
              textView.setText(trackInfoTitle);
            } else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }
          // Set artist
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          if (trackInfoArtist != null && trackInfoArtist.length()>0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide artist
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
          // Set album
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          if (trackInfoAlbum !=null && trackInfoAlbum.length()>0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide album
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
          // Set year
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          if (trackInfoYear !=null && trackInfoYear.length()>0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide year
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
          // Set cast info
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length()>0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide cast info
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
          // Set description
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          if (trackInfoDescription != null && trackInfoDescription.length()>0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Restore scroll position after layout
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            // Hide description
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
          }
        }
        break;
      case DIALOG_TRACK_INFO_LOADING:
        if (pendingItem != null) {
          final AudioItem audioItem = pendingItem;
          // Live streams go through MetadataFetchTask unless their uri failed before; other items
          // read file metadata, from an asset file descriptor for assets and by uri otherwise.
          if (audioItem.type.isLiveStream()) {
            // Pulling shoutcast or icecast data
            if (isNewHtml(audioItem.uri)) {
              pendingItem = audioItem;

              MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback() {
                @Override
                public void onShoutcastInfo(ShoutcastInfo result) {
                  onTrackInfoLoaded(audioItem, result);
                }

                @Override
                public void onError(String html, int code) {
                  // onError only records the failed uri, so the next request for this stream skips
                  // the fetch.
                  lastBadHtml = audioItem.uri;
                }
              };

              MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
              metadataTask = fetchTask;
              fetchTask.execute(new String[]{audioItem.uri});
            } else {
              onTrackInfoLoaded(audioItem, ShoutcastInfo.empty());
            }
          }
          else {
            // Pulling file metadata
            pendingItem = audioItem;

            TrackInfoCallback listener = new Audio503770TrackInfoCallback(this, audioItem);

            if (audioItem.isAsset()) {
              AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
              metadataTask = assetMetadataTask;
              try {
                final String path = audioItem.uri;
                // Example: list folder "music" and uri "a.mp3" open asset "music/a.mp3"; a null or
                // empty folder opens "a.mp3".
                final String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                String finalPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(finalPath)});
              } catch (IOException e) {
                // When the asset cannot be opened, the pending state is cleared and the progress
                // dialog gives way to an error toast.
                e.printStackTrace();
                metadataTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_TRACK_INFO_LOADING);
                      Toast.makeText(Audio503770.this, R.string.error_unable_to_get_metadata, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            } else {
              StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
              metadataTask = streamInfoTask;
              streamInfoTask.execute(new String[]{audioItem.uri});
            }
          }
        } else {
          // No pending item to fetch; posting the removal lets showDialog finish displaying the
          // dialog before it is taken down.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_TRACK_INFO_LOADING);
                Toast.makeText(Audio503770.this, R.string.error_unable_to_get_metadata, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
    }

  }

  // This sets up and connects to the audio service
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // audioService may end up null here; each later step checks it.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      refreshPlayback();

      // A service paused on this list keeps a steady time label.
      if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.stop();
        }
      }

      if (currentPlaylist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // A non-empty service list with the same identity replaces the local one, so both sides
        // share one Playlist object; a service list for another playlist is left alone, and a
        // missing or empty one is replaced by the local list.
        if (serviceList != null && serviceList.size() != 0) {
          if (currentPlaylist.isSamePlaylist(serviceList)) {
            // Lists match, reuse the service's playlist
            currentPlaylist = serviceList;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          // Service list is missing or empty, use ours
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // Pending autoplay requests run here when the service connects after the list was built;
        // unlike refreshAdapter, this does not check the service's state first.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstTrack = false;
        } else if (playFirstTrack) {
          // Automatically start the first track if instructed
          playTrack(0);
          playFirstTrack = false;
        }
      }

      setShuffleAndRepeatIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only serviceBound is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      bindingCache = true;
      // The shared cache file is selected first, then this screen's own cache file is merged into
      // it.
      cacheService.switchFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio503770_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      bindingCache = false;
      cacheBinding = null;
    }

  };

  /**
   * Each tick applies blinkVisible to the current-time label and then flips it, so the label
   * alternates between shown and hidden; ticks before the label is looked up do nothing.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrent != null) {
        if (blinkVisible) {
          timeCurrent.setVisibility(View.VISIBLE);
        } else {
          timeCurrent.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write-settings screen: if access is now granted and a request is still
    // pending, the flow continues with the storage permission step; otherwise the pending request
    // is dropped.
    if (requestCode == 50) {
      // Retry set ringtone
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingIndex != -1) {
          setRingtoneWithPermission(pendingType, pendingIndex);
        }
      } else {
        // Reset for next time
        pendingType = -1;
        pendingIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none.
   */
  private boolean hasPhoneRadio() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephony==null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void setRingtone(int pos, int ringtoneType) {
    final String state = Environment.getExternalStorageState();
    // Requires mounted external storage; each failed check ends in a toast, naming the requested
    // sound type where the message has room for it.
    if (Environment.MEDIA_MOUNTED.equals(state)) {

      if (currentPlaylist != null) {
        AudioItem audioItem = null;
        if (currentPlaylist.isValidIndex(pos)) {
          audioItem = currentPlaylist.getItem(pos);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            // Currently can't set live streams
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
          }

          else {
            boolean startService=true;
            // Notification and alarm sounds are allowed without a phone radio; only the ringtone
            // type is refused.
            if (!hasPhoneRadio() && ringtoneType==RingtoneManager.TYPE_RINGTONE) {
              // A ringtone was requested, but the device does not have a phone radio.
              startService = false;
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }

            if (startService) {
              // SetRingtoneService gets the item, the list folder and the RingtoneManager type;
              // its outcome comes back as the RINGTONE_SET or ERROR broadcast.
              final Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
              intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        }

        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used by this class map to labels; any other value throws
   * IllegalArgumentException.
   */
  private String getTypeLabel(int ringtoneType) {
    switch(ringtoneType) {
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  /**
   * For example, title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". A title with
   * only an album gives "Song (Album)". A shown uri is appended after a space. Without a title,
   * the uri alone is used. A non-empty result is wrapped in the listening_to string; an empty one
   * is returned as is.
   */
  private String describeItem(AudioItem audioItem) {
    String desc = "";

    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length()>0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length()>0;
        boolean hasAlbum = album != null && album.length()>0;
        boolean hasYear = year!=null && year.length()>0;

        // Example: title "Song" with album "Live" and year "2001" but no artist gives "Song (Live,
        // 2001)"; with only a year it gives "Song (2001)".
        if (hasArtist || hasAlbum || hasYear) {
          title = title + " (";
          if (hasArtist) {
            title = title + artist;
            if (hasAlbum) {
              title = title + ", " + album;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          } else {
            if (hasAlbum) {
              title = title + album;
              if (hasYear) {
                title = title + ", " + year;
              }
            } else if (hasYear) {
              title = title + year;
            }
          }
          title = title + ")";
        }

        if (audioItem.isRemote()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + audioItem.uri;
        }

        desc = title;
      } else {
        if (audioItem.uri != null && audioItem.uri.length()>0) {
          desc = audioItem.uri;
        }
      }
    }

    String sharedText = desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    return sharedText;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        AudioService service = audioService;
        if (service!=null) {
          // Play hands this list to the service and starts at the list's current index; with no
          // local list the index sent is 0.
          service.setPlaylist(currentPlaylist);
          service.startPosition = 0;
          Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
          int currentIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
          playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", currentIndex);
          playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          analyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        AudioService service = audioService;
        if (service != null) {
          startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
        }
      } else if (id == R.id.stop) {
        AudioService service = audioService;
        if (service != null) {
          startService(new Intent(service.getStopAction(), null, this, service.getClass()));
        }
      } else if (id == R.id.prev) {
        AudioService service = audioService;
        // While the service plays this list, prev and next go to the service; otherwise only the
        // local index moves and the rows are redrawn, with nothing played.
        if (isPlaylistActive()) {
          startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
        } else if (currentPlaylist != null) {
          currentPlaylist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        AudioService service = audioService;
        if (isPlaylistActive()) {
          startService(new Intent(service.getNextAction(), null, this, service.getClass()));
        } else if (currentPlaylist != null) {
          currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        final Playlist.ShuffleMode mode = getShuffleMode();
        // SEQUENTIAL turns shuffle on; any other mode turns it off.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        final Playlist.RepeatMode mode = getRepeatMode();
        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the new
        // mode.
        switch(mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  private void startRefresh() {
    MenuItem refreshItem = this.refreshItem;

    // Before the menu exists there is no item to expand, so the request is remembered and
    // onCreateOptionsMenu replays it.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefresh() {
    MenuItem refreshItem = this.refreshItem;
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    // Clears any remembered request, so a later menu creation does not start an indicator for an
    // expand that already ended.
    startProgressWhenReady = false;
  }

  private void refreshPlayback() {
    // Looked up on every call because onStop clears the field; without a seek bar nothing is
    // updated, buttons included.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {

      final AudioService service = audioService;

      if (service!=null && isPlaylistActive()) {

        seekBar.setEnabled(true);

        if (service.isTrackLoaded()) {
          // The bar's range is the track duration, so progress values and seek positions share the
          // units of getCurrentPosition.
          seekBar.setMax(service.getDuration());

          // The title is overwritten only when no label view is cached, no text was set or it
          // still reads no_track, so a title already on screen stays.
          if (trackTitleView == null || statusText==null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(service.getNowPlayingText());
          }

          final int current = service.getCurrentPosition();
          // -1 from the service means no position and shows as 0:00.
          if (current != -1) {
            seekBar.setProgress(current);
            setCurrentTime(TimeFormatter.format(current));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          final int duration = service.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          if (service.isPlaying()) {
            // While playing, progressUpdater is scheduled one second out and reschedules itself.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is installed on each refresh; only user changes with a bound service act:
        // the service seeks while this list is active, and the time label follows the drag.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if ( isPlaylistActive() ) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        });

        setPlayButtonVisible(service.isPlaying());

      } else {
        // No service, or another list playing: the controls are disabled and reset to the no_track
        // state, with the time label blinking.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        setPlayButtonVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        startBlink();

        // Update the adapter
        final RecyclerView recycler = recyclerView;
        final RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
        if (recyclerAdapter != null) {
          recyclerAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Asks the manager to load the saved JSON file, passing maxAgeMillis as the MAX_AGE_MILLISECS
   * extra; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.action.LOAD", null, this, Audio503770_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503770_playlist.json");
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503770.PlaylistManager.action.SAVE", null, this, Audio503770_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503770_playlist.json");
    // The local list is registered as the manager's current playlist just before the SAVE intent
    // is sent.
    Audio503770_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      final AudioService service = audioService;
      if (service != null) {

        if (seekBar != null) {

          int current = service.getCurrentPosition();
          if (current != -1) {
            seekBar.setProgress(current);
            setCurrentTime(TimeFormatter.format(current));
          } else {
            seekBar.setProgress(current);
            setCurrentTime("0:00");
          }

          // The chain ends on the first tick that finds the service not playing; refreshPlayback
          // starts it again.
          if ( service.isPlaying() ) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      // Created once with empty text and reused, so a new message replaces the one on screen.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast!=null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * true (playing, and this list active) shows pause and hides play; false shows play and hides
   * pause. Example: while the service plays another playlist, playing becomes false and the play
   * button shows.
   */
  private void setPlayButtonVisible(boolean playing) {
    playing = playing && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton!=null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton!=null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch(mode) {
        // SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and
        // any other value reset the drawable and use the inactive tint.
        case SHUFFLE:
          imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch(mode) {
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The SRC_IN filter on the next line replaces this one, so primaryColor is the tint that
          // shows.
          view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        // OFF and any unknown mode show the plain repeat icon in the inactive tint; ALL_TRACKS and
        // ONE_TRACK use the active tint.
        case OFF:
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setTotalTime(String time) {
    if (timeTotal == null) {
      timeTotal = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotal!=null) {
      timeTotal.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (timeCurrent == null) {
      timeCurrent = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrent!=null) {
      timeCurrent.setText(time);
    }
  }

  /**
   * statusText is updated even when the view is missing, so the saved state and the no_track
   * comparisons follow what was last requested.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView!=null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Needs timeCurrent already looked up by setCurrentTime; the label is made visible at once so
   * the blink starts from a shown state.
   */
  private void startBlink() {
    if (blinkTimer != null && timeCurrent != null) {
      blinkTimer.start();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both modes come from the preferences, so the icons match getShuffleMode and getRepeatMode
   * after a list swap or a service connection.
   */
  private void setShuffleAndRepeatIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

}
