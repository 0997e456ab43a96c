/*
 * Drives an audio playlist screen: it lists one playlist's tracks in a RecyclerView, lets the user
 * play, pause, stop, skip, shuffle and repeat them through a bound AudioService, and offers
 * per-track actions such as setting a track as a ringtone, sharing it or showing its metadata. The
 * playlist is either built at once from resource arrays or, when those arrays call for expansion,
 * loaded or expanded by Audio503801_PlaylistManager, which returns the result through a static
 * field and a local broadcast. onStart binds the service and registers three local receivers, and
 * onStop saves, unbinds and unregisters them, so broadcasts reach this screen only between those
 * two calls. Once onServiceConnected finds that both describe the same playlist, activity and
 * service share one playlist object, and the controls, indicators and row icons are redrawn from
 * service broadcasts and a one-second progress poll.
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
 * Acts as its own click listener for the control buttons, its own row-tap listener and its own row
 * context-menu builder, which is why refreshAdapter passes this three times to PlaylistAdapter.
 * Each of these handlers ends in playTrack, in a service intent or in one of the preference-backed
 * mode setters below.
 */
public class Audio503801 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Bundle keys: onSaveInstanceState writes each of these and onCreate reads them back, so a key
   * renamed in one place but not the other restores null, false or 0.
   */
  private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
  private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private final static String TRACK_INFO_YEAR = "TrackInfoYear";
  private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private final static String BAD_7_HTML = "LastBad7Html";
  private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
  private final static String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private final static String STATUS_TEXT = "StatusText";

  /**
   * Ids for the two managed dialogs; showDialog and removeDialog take them, and onCreateDialog and
   * onPrepareDialog switch on them, so the two values must stay distinct.
   */
  private final static int TRACK_INFO_DIALOG_ID = 2;
  private final static int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
  
  private final static boolean handleCustomWindowColor = false;
  private final static boolean detailActivity = false;

  private static boolean sEnabled = true;
  /**
   * Shared by every instance because it is static; isParentReachable only delegates to it with
   * this activity and the literal "material".
   */
  private static MivorioActivity.ActivityHelper sParentHelper = new MivorioActivity.ActivityHelper();

  @Override
  protected boolean isParentReachable() {
    return sParentHelper.isParentReachable(this, "material");
   }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio503801_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return handleCustomWindowColor;
  }

  @Override
  protected boolean isDetailActivity() {
    return detailActivity;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /* ---------------------------------------------------------------------------
   * Android flow
   */

  private static String getEventName() {
    // Lowercases the analytics type, giving "audio_event"; it uses no instance state, so it can be
    // static.
    return "Audio".toLowerCase() + "_event";
  }

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Wires the controls, builds or requests the playlist and restores dialog and menu state. The
   * order matters: localBroadcastManager must exist before onStart registers receivers with it,
   * the buttons and recycler must be found before refreshAdapter runs, and the bundle must be read
   * before the playlist branch, because a restored track-info state changes how old a saved
   * playlist may be.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio503801_activity_title);

    // Inflates the control bar in place of the stub; -1 leaves the inflated root with the id from
    // its own layout instead of assigning a new one. If inflation yields nothing, the stub is
    // hidden so it takes no space.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(-1);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // The buttons are cached in fields so updatePlayButtons can toggle them without new lookups;
    // the null checks keep any button already found.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    // The layout must contain this RecyclerView: the result is used unchecked here, and playTrack,
    // refreshPlayerState and the receivers dereference it later. A fixed size lets the list skip
    // re-measuring itself when rows change.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means the app id has not been resolved yet.
    if (appId == -1) {
      appId = AppInfo.getAppId(this);
    }

    // Becomes true when a track-info fetch was running at save time; together with
    // showingTrackInfo it switches the playlist load below to a maximum age of 0.
    boolean showTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(BAD_7_HTML);
      // A non-null item means the progress dialog was open. The framework recreates managed
      // dialogs when it restores state, and onPrepareDialog for the progress dialog then starts a
      // fresh fetch from this item.
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingTrackInfoItem != null) {
        showTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

      // The saved status text goes back into the title view now, before the service connects and
      // refreshPlayerState decides whether to replace it.
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
    }

    Intent intent = getIntent();
    // The AutoPlayTrack extra is read only on a first creation, because on recreation the same
    // intent is still attached and would start the track again. -1 means no track; refreshAdapter
    // or onServiceConnected consume the index and reset it to -1.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Nothing in this method sets playFirstPending, so neither refreshAdapter nor
    // onServiceConnected starts track 0 unless it is set later.
    playFirstPending = false;

    // While the manager is idle, the resource arrays decide the route. An expandable playlist is
    // loaded asynchronously and arrives through PlaylistManagerReceiver; any other playlist is
    // built right here from the arrays, so it is ready before the service connects.
    if (!Audio503801_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio503801_track_types ,
          R.array.Audio503801_track_files);

      if (playlistExpandable) {
        // Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when
        // this flag is false.
        needRefreshAction = true;
        // Load the saved playlist regardless of its age when restoring or showing track info,
        // otherwise accept one up to 24 hours old.
        long maxAgeMillisecs = (showingTrackInfo || showTrackInfo) ? 0 : 86400000L;
        loadPlaylist(maxAgeMillisecs);
      } else {
        // expandPlaylist uses the same path literal, so both routes describe the playlist under
        // one path.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio503801/playlist_866499_726603_503801";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
            R.array.Audio503801_track_files,
            R.array.Audio503801_track_titles, R.array.Audio503801_track_descriptions,
            R.array.Audio503801_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Both modes come from the stored preferences; playlist and audioService are still null
        // here, so the fallback branches, if reached, would end at SEQUENTIAL and OFF.
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.activityClassName = getClass().getName();
        playlist = trackBuilder.build();
        // audioService is still null, so refreshAdapter only attaches the adapter and restores the
        // scroll position; the autoplay step runs later from onServiceConnected.
        refreshAdapter();
      }
    } else {
      // Playlist manager is loading or expanding our playlist
      if (savedInstanceState == null) {
        // Only a fresh start computes the flags here; after recreation both already came from the
        // bundle.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio503801_track_types ,
            R.array.Audio503801_track_files);
        needRefreshAction = playlistExpandable;
      }

      // An expansion already under way shows the refresh progress; if the menu item does not exist
      // yet, expandRefreshAction only sets startProgressWhenReady for onCreateOptionsMenu to act
      // on.
      if (Audio503801_PlaylistManager.isExpanding(this)) {
        expandRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout);

    // Records the display rotation at creation; getDefaultDisplay can return null, which leaves
    // rotation at -1.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 asks onInitialToolbarColorReady to take the text color from the toolbar theme, since no
    // swatch is known yet.
    onInitialToolbarColorReady(-1);
  }

  /* Colors derived from the toolbar theme or swatch */
  private int primaryColor = -536870913;
  /**
   * Both colors keep their initial value until onInitialToolbarColorReady runs; the shuffle and
   * repeat indicators use primaryColor when active and secondaryColor when inactive.
   */
  private int secondaryColor = -536870913;
  private int controlsBackgroundColor;

  /**
   * A toolbarColor of -1 means no swatch color, so the controls keep their background; textColor
   * is passed on unchanged, and there -1 again falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    if (toolbarColor != -1) {
      controlsBackgroundColor = toolbarColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(controlsBackgroundColor);
      }
    }
    onInitialToolbarColorReady(textColor);
  }

  /* Tints the music controls with the given text color, or the toolbar theme's if -1 */
  private void onInitialToolbarColorReady(int textColor) {

    // If the toolbar theme attribute does not resolve, primaryColor keeps the value it held
    // before, which on the first call is its field initializer.
    if (textColor == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      primaryColor = textColor;
    }
    // The secondary color starts equal to the primary one and is replaced by the theme's inactive
    // shade when a toolbar theme exists; without a theme, active and inactive indicators look the
    // same.
    secondaryColor = primaryColor;

    // Get secondary color for themes that support it.
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
    }

    // Each lookup is null-checked because the control bar comes from a stub that may not have been
    // inflated.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryColor);
    }
  }

  /**
   * -1 marks the id as unresolved; onCreate fills it, and both share paths pass it to
   * AppInfo.getAppName for their fallback text.
   */
  int appId = -1;

  /**
   * Binds the player service and registers the three local receivers. bindRequested guards the gap
   * between bindService and onServiceConnected, so a second onStart in that gap does not bind
   * twice; onStop clears both flags and nulls each receiver, so each start registers each receiver
   * once.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev726603.app866499.audio.action.START", null, this, AudioService.class);
      // The bind intent carries player type 0, the same value the play intents send.
      intent.putExtra(PLAYER_TYPE, 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // These five actions are the ones AudioServiceReceiver compares against; an action added
      // here needs a branch there.
      IntentFilter audioIntentFilter = new IntentFilter(STATE_CHANGED);
      audioIntentFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
      audioIntentFilter.addAction(POSITION_CHANGED);
      audioIntentFilter.addAction(TRACK_CHANGED);
      audioIntentFilter.addAction(ERROR);
      audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
      ringtoneIntentFilter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
      ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
      }
    }
    if (playlistReceiver == null) {
      // The five manager broadcasts handled by PlaylistManagerReceiver; LOADED and EXPANDED
      // deliver the playlist through Audio503801_PlaylistManager.getCurrentPlaylist rather than in
      // the intent.
      IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistIntentFilter.addAction("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistIntentFilter.addAction("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistIntentFilter.addAction("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistIntentFilter.addAction("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.ERROR");
      playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
      }
    }

    // If the service is already bound, refresh now
    refreshPlayerState();
  }

  /**
   * Only expandable playlists are revisited when the activity returns from being stopped: an
   * EXPANDED status re-runs expansion, and a SAVED status reloads the file if it is at most 24 ×
   * 60 × 60 × 1000 = 86,400,000 ms old. Any other status leaves the current playlist alone.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.refresh();

      PlaylistStatus status = Audio503801_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // 24 hr = 86400000
        loadPlaylist(86400000L);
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

    // Stores the list scroll position and the playback state each time the screen loses focus, so
    // refreshAdapter can scroll back to listIndex later.
    savePlaybackState();

    // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
    // framework retains state across a configuration change.
    retainingConfig = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // A save is requested only for expandable playlists and only while the manager is neither
    // saving nor expanding.
    if (playlistExpandable && !Audio503801_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding is valid even when only bindRequested is set, because bindService was already
    // called; both flags are reset so the next onStart binds again. audioService itself stays set
    // until onDestroy.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropped so they are looked up again after the next start; refreshPlayerState also finds the
    // seek bar again on every call.
    titleView = null;
    seekBar = null;

    collapseRefreshAction();
  }

  @Override
  protected void onDestroy() {
    // Cancels any running metadata fetch and stops the blink timer before the activity goes away.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    if (blinkHelper != null) {
      blinkHelper.stop();
    }
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The pending item is written only while a fetch is running; onCreate reads its presence as
    // the sign that the progress dialog must be resumed.
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
    }
    savedInstanceState.putString(BAD_7_HTML, lastBadHtml);
    savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown; otherwise the key is
    // not written and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

    savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
    savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

    savedInstanceState.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /* End of Android flow
   * --------------------------------------------------------------------------- */

  /* Playlist ---------------------------------------------------- */

  private void expandPlaylist() {
    // Asks the manager service to rebuild the playlist from the four resource arrays. The empty
    // playlist built here carries only the path, the modes and the activity name, and it is handed
    // over through the static setCurrentPlaylist before startService is called. The manager is
    // told to save to the JSON file after expanding, and its PLAYLIST_EXPANDED or expansion ERROR
    // broadcast collapses the refresh progress started at the end.
    Intent expandIntent = new Intent("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Audio503801_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audio503801/playlist_866499_726603_503801";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    Audio503801_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio503801_track_files);
    expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio503801_track_titles);
    expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio503801_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio503801_track_types);
    expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503801_playlist.json");
    expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    expandRefreshAction();
  }

  /* end ----------------------------------------------------------------- */

  private void refreshAdapter() {
    // Creates the adapter on the first call and afterwards only swaps in the current playlist,
    // then scrolls to the listIndex saved by savePlaybackState, 0 if none. Once both a playlist
    // and a bound service exist, it starts a pending track: autoPlayTrack if set, otherwise track
    // 0 when playFirstPending is set.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter =
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503801);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist == null || audioService == null) {
      return;
    }
    if (autoPlayTrack >= 0) {
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      // && binds tighter than ||, so a stopped service always qualifies and a paused one only when
      // it holds another playlist. Example: autoPlayTrack 3 with the service paused on this same
      // playlist plays nothing, yet the index is still consumed below.
      if (audioService.isStopped() || audioService.isPaused() &&
          !samePlaylist) {
        playTrack(autoPlayTrack);
      }
      // Reset whether or not playback started, so the requested track is tried at most once per
      // launch.
      autoPlayTrack = -1;
    } else {
      if (!playFirstPending) {
        return;
      }
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || audioService.isPaused() &&
          !samePlaylist) {
        playTrack(0);
      }
    }
    playFirstPending = false;
  }

  /* On item click interface implementation --------------------------------------------------- */

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
    // ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /* end ---------------------------------------------------------- */

  private void playTrack(int position) {
    // Moves the local playlist's index first, so the selection changes even if nothing plays. The
    // item is fetched through the adapter only to confirm the position exists. With a service, the
    // playlist is handed over with start position 0 and autoplay off, then a play intent carrying
    // TRACK_INDEX is sent; if the service is not bound, the same intent is used to bind it.
    // Without a service nothing is sent.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // recyclerView must already exist; this is not checked.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      playIntent.putExtra(TRACK_INDEX, position);
      startService(playIntent);
      // Forces setTrackTitle to look the title view up again.
      titleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        // Already bound: the seek bar and buttons are redrawn now instead of waiting for a state
        // broadcast.
        refreshPlayerState();
      }
    }
  }

  /**
   * Repeat and shuffle modes live in this named preferences file under REPEAT_MODE and
   * PLAYLIST_MODE, while the list position and playback state use the activity's own
   * getPreferences file; the two stores must not be mixed up.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev726603.app866499.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service, the local playlist and the indicator, then persists its enum
   * name with a synchronous commit so getRepeatMode reads it back at once. A null or empty
   * toastMsg shows nothing, which is how the options menu changes the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * Sets the mode on the local playlist and on the service's playlist, shuffling when SHUFFLE is
   * chosen. The service copy is shuffled again only if hasSameOrder reports an order different
   * from the local playlist, or if there is no local playlist. For SEQUENTIAL only the mode fields
   * change; no reordering call is made here.
   */
  private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMsg) {
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        if ((playlist != null && !servicePlaylist.hasSameOrder(playlist)) || playlist == null) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(playlistMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", playlistMode.name());
        edit.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * The stored preference comes first: the name defaults to "OFF" when absent, and
   * Playlist.RepeatMode.valueOf throws IllegalArgumentException for a name that is not a constant.
   * Only if no mode results does it fall back to the playlist, then the service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode for the shuffle mode, defaulting to "SEQUENTIAL"; the options
   * menu, the shuffle button and the load receivers all read the mode through here, so the stored
   * preference decides it.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String playlistModeName = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
    }
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else {
        playlistMode = audioService != null ? audioService.getShuffleMode() :
            Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  
  /* end --------------------------------------------------------------------------- */

  private void savePlaybackState() {

    // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
    // with an empty list, so 0 is stored instead. The playback state name and current index are
    // written only when a playlist exists, and everything goes out in one synchronous commit.
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      listIndex = listIndex == -1 ? 0 : listIndex;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", listIndex);
          if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }

  }

  /* Playlist options menu */

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing enabled, the share item is pinned to the toolbar with its icon; otherwise it is
    // removed from the menu.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needRefreshAction is set, and its reference lets
    // expandRefreshAction and collapseRefreshAction animate it. A progress start deferred while
    // the menu did not exist, recorded in startProgressWhenReady, is carried out now. Without the
    // item the reference is cleared, so later calls only set the flag.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        expandRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu opens, so the radio checks follow the stored modes even after the
    // control-bar buttons changed them. SEQUENTIAL checks the off item and any other shuffle mode
    // the on item; repeat checks off unless the mode is ONE_TRACK or ALL_TRACKS.
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null) {
      SubMenu submenu = shuffle.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        int checkedItemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = submenu.findItem(checkedItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null) {
      SubMenu submenu = repeat.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedItemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = submenu.findItem(checkedItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Shuffle choices apply the mode but leave handled false, so the item is then also passed to
    // the superclass. Repeat choices change nothing and count as unhandled when there is no
    // playlist.
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share:
        // The share text comes from the service when it has a track loaded: the now-playing text
        // wrapped in listening_to unless it is empty or equals no_track, plus the URI for remote
        // items. Otherwise the local playlist's current item is formatted by buildShareText. An
        // empty result is replaced below by listening_to with the app name.
        String title = "";
        if (audioService != null && audioService.isTrackLoaded()) {
          title = audioService.getNowPlayingText();
          title = (title != null && title.length() > 0) && !title.equals(getString(R.string.no_track)) ?
              getString(R.string.listening_to, title) : "";
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            // Adds a separating space only when text precedes the URI; for empty text the empty
            // string itself is appended.
            title += title.length() > 0 ? " " : title;
            title += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          title = buildShareText(currentItem);
        }

        String toDisplay =  title;
        if (toDisplay.length() == 0) {
          toDisplay = getString(R.string.listening_to, AppInfo.getAppName(this, appId) );
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, toDisplay);
        startActivity(intent);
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
      case R.id.refresh:
        // The scroll position is saved first so refreshAdapter can scroll back to it once the
        // expanded playlist arrives.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
    }
    // Anything not handled here, including the shuffle items, goes to the superclass.
    return handled ? handled : super.onOptionsItemSelected(item);
  }

  /* end ----------------------------------------------------------------------- */

  private boolean isPlayingThisPlaylist() {
    // True only when the service is bound and its playlist isSamePlaylist as the local one; the
    // controls, receivers and seek bar use this to ignore a service that is playing some other
    // playlist.
    boolean result = false;
    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
      result = true;
    }
    return result;
  }

  /* Playlist context menu ---------------------------------------- */

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry's item id is the row position and its group id the action; onContextItemSelected
    // reads both back. Invalid positions get no menu. Track info is offered only for a real item,
    // and the ringtone entry also needs telephony, which hasPhoneService denies only for
    // PHONE_TYPE_NONE.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (canSetRingtone && hasPhoneService()) {
      menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (canSetNotificationSound) {
      menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0,
          R.string.audio_context_menu_notification_sound);
    }
    if (canSetAlarmSound) {
      menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (canShare) {
      menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row position; an id of -1 is passed straight to the superclass,
    // while position 0 is a valid row.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case RINGTONE_GROUP_ID:
        if (canSetRingtone) {
          // Changing a system sound needs the write-settings permission; without it the user is
          // asked first, and onActivityResult resumes through requestSetSound with the same code
          // and position.
          if (canWriteSettings()) {
            requestSetSound(RINGTONE_REQUEST_CODE, position);
          } else {
            requestWriteSettings(RINGTONE_REQUEST_CODE, position);
          }
        }
        break;
      case NOTIFICATION_SOUND_GROUP_ID:
        if (canSetNotificationSound) {
          if (canWriteSettings()) {
            requestSetSound(NOTIFICATION_REQUEST_CODE, position);
          } else {
            requestWriteSettings(NOTIFICATION_REQUEST_CODE, position);
          }
        }
        break;
      case ALARM_SOUND_GROUP_ID:
        if (canSetAlarmSound) {
          if (canWriteSettings()) {
            requestSetSound(ALARM_REQUEST_CODE, position);
          } else {
            requestWriteSettings(ALARM_REQUEST_CODE, position);
          }
        }
        break;
      case SHARE_GROUP_ID:
        if (canShare) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String title = buildShareText(audioItem);
              if (title.length() == 0) {
                title = getString(R.string.listening_to, AppInfo.getAppName(this, appId) );
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, title);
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
        break;
      case TRACK_INFO_GROUP_ID:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // The item must be stored before showDialog, because onPrepareDialog for the progress
            // dialog reads pendingTrackInfoItem to start the matching fetch.
            pendingTrackInfoItem = audioItem;
            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
          }
        }
        break;
      case DOWNLOAD_AUDIO_ITEM_GROUP_ID:
        // Download the item and play it once downloaded
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // Two PendingIntents are built, each with a fresh request code from IdGenerator; the
            // system shares PendingIntents whose request codes and intents are equal, so distinct
            // codes keep one download's extras from replacing another's. The play intent carries
            // the track index, player type, playlist id, the manager's action prefix, the title
            // when non-empty, and a nested PendingIntent that reloads the playlist JSON.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String audioTitle = audioItem.title;
            Intent autoPlayPlayIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY", null, this,
                AudioService.class);
            autoPlayPlayIntent.putExtra(TRACK_INDEX, position);
            autoPlayPlayIntent.putExtra(PLAYER_TYPE, 0);
            if (currentPlaylist != null) {
              autoPlayPlayIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            autoPlayPlayIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX",
                Audio503801_PlaylistManager.getActionPrefix());
            if (audioTitle != null && !audioTitle.isEmpty()) {
              autoPlayPlayIntent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", audioTitle);
            }
            Intent plIntent = Audio503801_PlaylistManager.createLoadIntent(this,
                "Audio503801_playlist.json");
            autoPlayPlayIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), plIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                autoPlayPlayIntent, 0);
            if (autoPlayIntent != null) {
              // A bound cache service takes the download directly; otherwise the same request goes
              // to AudioCacheService as a DOWNLOAD intent with autoplay set.
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", autoPlayIntent);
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
        break;
      case QUEUE_AUDIO_ITEM_GROUP_ID:
        // Download the item without playing it
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // The same two routes as the download above, but with autoplay false and no play
            // intent.
            if (cacheService != null) {
              cacheService.download(audioItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case CLEAR_AUDIO_ITEM_CACHE_GROUP_ID:
        // Cancelling needs the bound cache service; there is no intent route for it.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Play and resume both go through playTrack, which sends the service a play intent for this
      // position.
      case PLAY_AUDIO_ITEM_GROUP_ID:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case RESUME_AUDIO_ITEM_GROUP_ID:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case PAUSE_AUDIO_ITEM_GROUP_ID:
        // Pause only if this is the item currently playing
        if (audioService != null && playlist != null) {
          boolean pause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (pause) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent audioPauseIntent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
            startService(audioPauseIntent);
          }
        }
        break;
      case STOP_AUDIO_ITEM_GROUP_ID:
        // Stop only if this is the item currently playing
        if (audioService != null && playlist != null) {
          boolean stop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (stop) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent audioStopIntent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(audioStopIntent);
          }
        }
        break;
      case RESTART_AUDIO_ITEM_GROUP_ID:
        // Rewind the item to its start, seeking the player too if it is the current item
        if (audioService != null && playlist != null) {
          boolean restarted = false;
          // When the item is not the current one and the cache service is not bound, nothing is
          // reset and the rows are not redrawn.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(position), 0);
            }
            restarted = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(position), 0);
            restarted = true;
          }
          // Redraws the rows so this item's reset progress shows.
          if (restarted) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case DELETE_AUDIO_ITEM_GROUP_ID:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Deletion uses the bound cache service if present, else a DELETE intent to
            // AudioCacheService.
            if (cacheService != null) {
              cacheService.deleteFromCache(audioItem.uri);
            } else {
              Intent removeIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              removeIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
              startService(removeIntent);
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
   * Records the sound type and row in pendingRequestCode and pendingTrackIndex, which must survive
   * the asynchronous permission flow. Without storage permission a rationale dialog may come
   * first, and the grant arrives in onRequestPermissionsResult under the same request code;
   * declining or cancelling clears both fields. With the permission already granted, the switch
   * runs at once on the values just stored, codes 1, 2 and 3 mapping to ringtone, notification and
   * alarm, and then clears them.
   */
  private void requestSetSound(int requestCode, int pos) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = pos;
    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    // Uses pendingRequestCode rather than a captured argument, so the request
                    // reflects whatever is pending when the user taps OK.
                    ActivityCompat.requestPermissions(Audio503801.this, new String[]{permission},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            };
        showPermissionDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (pendingRequestCode) {
        case RINGTONE_REQUEST_CODE:
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_REQUEST_CODE:
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_REQUEST_CODE:
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by which; the cancel listener covers
    // back presses and outside taps, so each way out of the dialog either continues or clears the
    // pending request.
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // An empty grantResults array means the request was interrupted, so nothing is set. Both
    // pending fields are cleared afterwards on every path, including codes handed to the
    // superclass.
    switch (requestCode) {
      case RINGTONE_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_REQUEST_CODE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Stores the pending request, then explains why the write-settings screen is needed. OK opens
   * the system screen for this package with request code 50, whose return reaches
   * onActivityResult; declining or cancelling clears the pending request.
   */
  private void requestWriteSettings(int requestCode, int pos) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = pos;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(message, listener, cancelListener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result code from the settings screen is ignored and the permission is checked again
    // directly. If granted and a request is still pending, requestSetSound runs, which then
    // handles storage permission; otherwise the pending request is dropped.
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestSetSound(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;  // Always true before Marshmallow.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /* End Playlist context menu ---------------------------------------------------------- */

  /* Track info ---------------------------------------------------------------------- */

  MetadataTask trackInfoTask;
  /**
   * Track-info fields: fillTrackInfo or the TrackInfoCallback fill them, onPrepareDialog renders
   * them, and onSaveInstanceState stores them so a recreated dialog shows the same text.
   * trackInfoScrollY is reset to 0 for new info and reapplied after layout.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  // Url of the last stream whose status page could not be read
  volatile String lastBadHtml;
  /**
   * Non-null only while a metadata fetch is running; the bundle and onCreate use it to resume that
   * fetch.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Set when the info dialog opens and cleared by OK or cancel; onPrepareDialog fills the dialog
   * only while it is true.
   */
  boolean showingTrackInfo;
  private View trackInfoView;

  /**
   * Clears the fetch state at once, then posts the dialog work to mainHandler, which was created
   * on the thread that constructed the activity, so the dialog calls run on that thread whichever
   * thread delivered the result.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
          isNotLastBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Returns false for a null url or for the url whose fetch last failed, so that stream skips the
   * network request. Example: with lastBadHtml set to url A, A gives false and any other non-null
   * url gives true.
   */
  private boolean isNotLastBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
    // Compared by reference with ShoutcastInfo.empty(), so only that instance counts as no info. A
    // non-empty song title is appended after two line separators; with the separator \n, item
    // title Radio and song Tune give Radio, a blank line, then Tune.
    if (info != null && info != ShoutcastInfo.empty()) {
      String property = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + property + property + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // The status block lists online or offline (a nonzero status means online), current and
      // unique listeners, peak, maximum and bitrate, one per line.
      trackInfoShoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(property)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(info.peakListeners))).append(property)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(info.maxListeners))).append(property)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(info.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // This path fills no artist, album or year, so they are emptied, which makes onPrepareDialog
    // hide their sections; the description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The info dialog's view is kept in trackInfoView because onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset. Cancelling the progress dialog cancels a running
   * fetch and removes the dialog; with no task running, the cancel only closes it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG_ID:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case TRACK_INFO_PROGRESS_DIALOG_ID: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Called on every showDialog and when the framework restores a managed dialog. For the info
   * dialog, each section's heading, divider and text are shown together only when its text is
   * non-empty and hidden together otherwise; the title falls back to track_has_no_title.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG_ID) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The ScrollView is looked up only inside the description branch, so the saved offset
            // is reapplied only when there is a description.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the scroll position once the dialog is laid out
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
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
      // Starts the fetch that fits the item. Live streams use MetadataFetchTask unless the url
      // failed before, in which case the info dialog opens at once with empty stream info; onError
      // only records the url. Assets are read through a file descriptor and other items through
      // StreamInfoTask, both reporting to streamListener.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNotLastBadHtml(item.uri)) {
            pendingTrackInfoItem = item;
            MetadataFetchTask.DownloadCallback shoutcastListener = new MetadataFetchTask.DownloadCallback() {
              @Override
              public void onShoutcastInfo(ShoutcastInfo info) {
                showTrackInfo(item, info);
              }

              @Override
              public void onError(String html, int code) {
                lastBadHtml = item.uri;
              }
            };
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        pendingTrackInfoItem = item;
        // Shared by the asset and stream fetches: it clears the fetch state, removes the progress
        // dialog and fills every field before showing the info dialog. The title falls back to the
        // item's own title when the tags give none.
        TrackInfoCallback streamListener = new TrackInfoCallback() {
          @Override
          public void onTrackInfo(TrackInfo info) {
            // Without readable tags, only the item's own title and description are shown.
            String title = info != null ? info.title : null;
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            trackInfoAlbum = info != null ? info.album : "";
            trackInfoArtist = info != null ? info.artist : "";
            trackInfoYear = info != null ? info.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG_ID);
          }
        };
        // The asset path gets the playlist folder as a prefix when the folder is non-empty: folder
        // music and uri a.mp3 give music/a.mp3. openFd throws for assets it cannot map, such as
        // compressed ones, and the catch then shows the item's basic info.
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(streamListener);
          trackInfoTask = assetTask;
          try {
            String file = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (mainHandler != null) {
              // Fall back to the basic item info
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                  fillTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG_ID);
                }
              });
            }
            return;
          }
        }
        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
        trackInfoTask = streamTask;
        streamTask.execute(new String[]{item.uri});
        return;
      }
      // With no pending item there is nothing to fetch, so the progress dialog is removed.
      if (mainHandler != null) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
          }
        });
      }
    }
  }

  /* end track info ------------------------------------------------------------------ */

  private void showToast(String text) {
    // One Toast is created and then reused with new text for each message.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /*---------------------------------------------------------------------*/

  private String statusText;

  /**
   * statusText keeps the shown text for the bundle and for comparisons with no_track elsewhere;
   * the view is looked up lazily because onStop and playTrack clear it.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /* Data that may be saved in InstanceState ----------------------------- */

  private int pendingRequestCode = -1;
  /**
   * -1 in both pending fields means no sound request is waiting; only the permission handlers set
   * and clear them, and they are not saved in the bundle.
   */
  private int pendingTrackIndex = -1;
  /**
   * -1 until onCreate reads the display rotation.
   */
  private int rotation = -1;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * A track index to play once the playlist and the service are both ready, -1 for none.
   */
  private int autoPlayTrack = -1;
  /**
   * Set when refresh progress was requested before the menu existed; onCreateOptionsMenu then
   * starts the progress, and expandRefreshAction or collapseRefreshAction clear the flag.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  private boolean playlistExpandable;
  private Playlist playlist;
  private CacheBinding playlistLoader;
  private CacheSyncTask cacheTask;
  /**
   * When set, the first moment that both playlist and service are ready plays track 0; it is
   * cleared once consumed.
   */
  private boolean playFirstPending;
  private boolean retainingConfig;

  /**
   * Stops the pause blinking and leaves the time visible; skipped while the time view has not been
   * looked up.
   */
  private void stopBlink() {
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // End data that may be saved in Instance State --------------------------

  // Request codes for setting sounds
  private final static int RINGTONE_REQUEST_CODE = 1;
  /**
   * Request codes shared by requestPermissions and the pending state; they must differ from each
   * other and from 50, the write-settings code, because the result handlers switch on them.
   */
  private final static int NOTIFICATION_REQUEST_CODE = 2;
  private final static int ALARM_REQUEST_CODE = 3;
  private final static int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

  /**
   * Group ids of the row context menu, matched in onContextItemSelected; each value must be
   * unique, because the group alone selects the action.
   */
  private final static int TRACK_INFO_GROUP_ID = 6;
  private final static int RINGTONE_GROUP_ID = 1;
  private final static int NOTIFICATION_SOUND_GROUP_ID = 2;
  private final static int ALARM_SOUND_GROUP_ID = 3;
  private final static int SHARE_GROUP_ID = 4;

  private final static int DOWNLOAD_AUDIO_ITEM_GROUP_ID = 11;
  private final static int QUEUE_AUDIO_ITEM_GROUP_ID = 12;
  private final static int CLEAR_AUDIO_ITEM_CACHE_GROUP_ID = 13;
  private final static int PLAY_AUDIO_ITEM_GROUP_ID = 14;
  private final static int RESUME_AUDIO_ITEM_GROUP_ID = 15;
  private final static int PAUSE_AUDIO_ITEM_GROUP_ID = 16;
  private final static int STOP_AUDIO_ITEM_GROUP_ID = 17;
  private final static int RESTART_AUDIO_ITEM_GROUP_ID = 18;
  private final static int DELETE_AUDIO_ITEM_GROUP_ID = 19;

  /**
   * These extra and action strings must match what AudioService sends and reads; with a mismatch,
   * broadcasts are not matched and extras read back as their defaults.
   */
  private static final String STATE = "com.mivorio.dev726603.app866499.extra.STATE";
  private static final String PLAYER_TYPE = "com.mivorio.dev726603.app866499.extra.PLAYER_TYPE";
  private static final String TRACK_INDEX = "com.mivorio.dev726603.app866499.extra.TRACK_INDEX";
  private static final String SEEK_POSITION = "com.mivorio.dev726603.app866499.extra.SEEK_POSITION";
  private static final String NOW_PLAYING_TEXT = "com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT";
  private static final String ERROR_MESSAGE = "com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE";
  private static final String STATE_CHANGED = "com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED";
  private static final String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String POSITION_CHANGED = "com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED";
  private static final String TRACK_CHANGED = "com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED";
  private static final String ERROR = "com.mivorio.dev726603.app866499.broadcast.ERROR";

  // End audio service constants

  // Audio service connection stuff
  private boolean serviceBound = false;
  /**
   * serviceBound turns true in onServiceConnected and bindRequested right before bindService;
   * onStop checks both.
   */
  private boolean bindRequested = false;
  /**
   * Capability flags that gate the context-menu entries and their handlers; all start true.
   */
  private boolean canSetRingtone = true;
  private boolean canSetNotificationSound = true;
  private boolean canSetAlarmSound = true;
  private boolean canShare = true;
  private boolean showShareAction = true;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private Toast toast = null;
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Defines callbacks for service binding, passed to bindService()
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Once bound, the controls are redrawn, and blinking starts if the service is paused on this
      // playlist. The playlists are then reconciled: a service without tracks receives ours, and
      // for a service holding the same playlist its instance is adopted, so activity and service
      // share one object from then on. A pending autoPlayTrack or playFirstPending is played last,
      // and the indicators are refreshed from the stored modes.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      refreshPlayerState();

      if (audioService == null || !isPlayingThisPlaylist()) {
        // Nothing
      } else if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // The service has no playlist yet, give it ours
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        } else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }

      // Refresh the shuffle and repeat indicators
      updateShuffleIndicator(getPlaylistMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };
  /**
   * Switches the cache service to its shared file and merges this activity's own cache file into
   * it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      cacheService.switchFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio503801" + "_" + "cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      playlistLoader = null;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Broadcasts are ignored unless the service is playing this activity's playlist. A state change
   * sets the title, buttons, seek bar and blinking for that state, then redraws the rows so their
   * icons match.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if (STATE_CHANGED.equals(action)) {
        String name = intent.getStringExtra(STATE);
        intent.getIntExtra(PLAYER_TYPE, 0);
        // valueOf needs the STATE extra to name an AudioService.PlaybackState constant; a missing
        // or unknown name throws.
        switch (AudioService.PlaybackState.valueOf(name)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopped looks the seek bar up itself if needed, resets it, and clears the title unless
          // it already reads no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Pausing starts the time blink; Preparing, Stopped and Playing stop it.
          case Paused:
            updatePlayButtons(false);
            if (blinkHelper != null) {
              blinkHelper.start();
            }
            break;
          case Playing:
            refreshPlayerState();
            updatePlayButtons(true);
            stopBlink();
            break;
        }

        // Notify the adapter that something has changed
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if (POSITION_CHANGED.equals(action)) {
        // Position updates apply only once refreshPlayerState has found the seek bar.
        if (seekBar != null) {
          int currentPosition = intent.getIntExtra(SEEK_POSITION, 0);
          seekBar.setProgress(currentPosition);
          setCurrentTime(TimeFormatter.format(currentPosition));
        }
      } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        String s = intent.getStringExtra(NOW_PLAYING_TEXT);
        // Empty text shows no_track. While the service is stopped, any other text is blanked
        // unless the title currently reads no_track; for example, a stopped service announcing
        // Song X while the title shows Old Song leaves an empty title.
        if (s == null || s.length() == 0) {
          s = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            s = "";
          }
        }
        setTrackTitle(s);
      } else if (TRACK_CHANGED.equals(action)) {
      } else if (ERROR.equals(action)) {
        // The error text replaces the track title; a broadcast without a message changes nothing.
        String s = intent.getStringExtra(ERROR_MESSAGE);
        if (s != null) {
          setTrackTitle(s);
        }
      }
    }
  }

  /**
   * True only when the cache service is bound, the path is non-empty and the service's local path
   * for it exists on disk.
   */
  private boolean isCacheFilePresent(String path) {
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getLocalPath(path)).exists();
  }

  /**
   * Reconciles cache records with the files on disk and with the player's state for each item of
   * the playlist, off the main thread, reading the activity's fields directly. The loop stops
   * early once cancelled, and onPostExecute redraws the rows only if something changed and the
   * task was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio503801 activity;

    @Override
    protected final Boolean doInBackground(Void... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean modified = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        // removeRecordWhenFileDisappeared follows whether caching is on; when it is off, no file
        // counts as present, so every downloaded record loses its flag.
        boolean removeRecordWhenFileDisappeared = CacheSettings.isCacheEnabled();
        boolean checkForQueued = CacheSettings.isAutoDownload();

        if (activity.audioService != null) {
          boolean playlistStarting = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem audioItem = playlistStarting ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          modified = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String file = item.uri;
              boolean isCurrentItem = item.isSameTrack(audioItem);
              // A record flagged downloaded loses the flag unless caching is on and the file
              // exists. A record in DOWNLOADED state without the flag regains it when the file
              // exists, or drops to NONE. Example: caching on, flag set, file deleted: the flag is
              // cleared and modified becomes true.
              if (activity.cacheService.hasItem(file)) {
                // Check whether the cached file still exists
                CacheItem cacheItem = activity.cacheService.getCacheItem(file);
                if (cacheItem.downloaded) {
                  if (!(removeRecordWhenFileDisappeared && activity.isCacheFilePresent(cacheItem.fileName))) {
                    activity.cacheService.setDownloadedFlag(file, false);
                    modified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (removeRecordWhenFileDisappeared && activity.isCacheFilePresent(cacheItem.fileName)) {
                    activity.cacheService.setDownloadedFlag(file, true);
                  } else {
                    activity.cacheService.setStatus(file, CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued remote non-live items are resubmitted when auto-download is on. Items
                // marked PLAYING or STREAMING that are not the service's current item of this
                // playlist are reset to STOPPED.
                if (checkForQueued && state == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playlistStarting || !isCurrentItem)) {
                  activity.cacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }

              // Mark the current item with the player's state
              if (playlistStarting && isCurrentItem) {
                // The current item gets STREAMING or PLAYING while the service plays, PAUSED while
                // it is paused, and otherwise is left as it is through continue, which also skips
                // setting modified.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.cacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                }
                modified = true;
              }
            }
          }
        } else {
          // Without a service only the file checks run; no playback state is touched.
          int size = activity.playlist.size();
          modified = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String file = item.uri;
              if (activity.cacheService.hasItem(file)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(file);
                if (cacheItem.downloaded) {
                  if (removeRecordWhenFileDisappeared && activity.isCacheFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setDownloadedFlag(file, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (removeRecordWhenFileDisappeared && activity.isCacheFilePresent(cacheItem.fileName)) {
                    activity.cacheService.setDownloadedFlag(file, true);
                  } else {
                    activity.cacheService.setStatus(file, CacheItem.CacheState.NONE);
                  }
                }
                modified = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      return new Boolean(modified);
    }

    @Override
    protected final void onPostExecute(final Boolean modified) {
      // Skips the redraw when the task was cancelled, when nothing changed, or when the list view
      // is gone.
      if (!isCancelled() && modified && activity.recyclerView != null) {
        // Notify the adapter that something has changed
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  // end Audio service connection stuff

  // Blink ---------------------------------------------------
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity; showTrackInfo and the asset fallback post
   * their dialog work through it.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Each tick toggles the time view; blinkVisible starts false, so the first tick hides the time
   * and the next shows it. Nothing happens while the view has not been looked up.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(
      new Runnable() {
        @Override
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
      }
  );
  // end blink ---------------------------------------------------

  /*---------------------------------------------------------------------*/
  private void refreshPlayerState() {
    // Looks the seek bar up again on every call and does nothing without one. If the service is
    // absent or playing another playlist, the whole control bar is reset to idle: seeking
    // disabled, both times 0:00, the no_track title and no blinking.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService == null || !isPlayingThisPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));

      // Stop blinking the current time view
      stopBlink();

      // Update the PlaylistAdapter so that play/pause/etc. icons are displayed correctly
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }

      return;
    }

    seekBar.setEnabled(true);
    // For a loaded track the seek range is getDuration(), so seek progress and getCurrentPosition
    // share units; a position or duration of -1 shows 0:00. The title is replaced only when no
    // real one has been set yet.
    if (audioService.isTrackLoaded()) {
      seekBar.setMax(audioService.getDuration());

      // Set the current track title if it wasn't set by a broadcast
      if (titleView == null || statusText == null ||
          statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      int currentPos = audioService.getCurrentPosition();
      if (currentPos != -1) {
        seekBar.setProgress(currentPos);
        setCurrentTime(TimeFormatter.format(currentPos));
      } else {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      int duration = audioService.getDuration();
      if (duration != -1) {
        setTotalTime(TimeFormatter.format(duration));
      } else {
        setTotalTime("0:00");
      }

      if (audioService.isPlaying()) {
        // If the music is playing then start the UI updater
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }

    // A new listener replaces the old one on every call. Only user drags seek, and only while this
    // playlist is playing; the time label follows the drag either way.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
        if (!fromUser || audioService == null) {
          return;
        }
        if (isPlayingThisPlaylist()) {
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

    // Update the play/pause button icons
    updatePlayButtons(audioService.isPlaying());

  }

  /**
   * Reschedules itself every 1000 ms while the service reports playing and stops once it does not.
   * A position of -1 goes straight to setProgress, which clamps it into the bar's range, while the
   * label shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int currentPos = audioService.getCurrentPosition();
        if (currentPos != -1) {
          seekBar.setProgress(currentPos);
          setCurrentTime(TimeFormatter.format(currentPos));
        } else {
          seekBar.setProgress(currentPos);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          // Check again in 1 second
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Asks the manager to load the playlist JSON if it is no older than maxAgeMillis. The answer is
   * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which PlaylistManagerReceiver starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.action.LOAD", null, this,
        Audio503801_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503801_playlist.json");
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The playlist goes to the manager through the static setCurrentPlaylist before startService is
   * called; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.action.SAVE", null, this,
        Audio503801_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503801_playlist.json");
    Audio503801_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void updatePlayButtons(boolean isPlaying) {
    // The pause button shows only when the caller says playing and the service is playing this
    // playlist; otherwise play shows. Example: isPlaying true while the service plays another
    // playlist still shows play.
    boolean isPlaying2 = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying2) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying2) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * SHUFFLE keeps the current icon and tints it with primaryColor; SEQUENTIAL and any other mode
   * reset the icon and tint it with secondaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle == null) {
      return;
    }
    switch (playlistMode) {
      case SEQUENTIAL:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffle.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
    }

  }

  /**
   * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS both use the plain repeat icon and
   * differ by tint, secondaryColor for off and primaryColor for all tracks.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat == null) {
      return;
    }
    switch (repeatMode) {
      case OFF:
        repeat.setImageDrawable((getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp)));
        repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: {
        repeat.setImageDrawable((getResources()
            .getDrawable(R.drawable.ic_repeat_one_black_24dp)));
        repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      case ALL_TRACKS: {
        repeat.setImageDrawable((getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp)));
        repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
        repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
      default:
        repeat.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  // ---------------------------------------------------------------------
  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
    // none.
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    }
    return false;
  }

  /**
   * The checks run in order, and each failure ends with a toast: external storage mounted, a
   * playlist present, a valid index, not a live stream, and for ringtones a phone. The work itself
   * goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsSound(int pos, int type) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else {
      AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
      if (item == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else {
        if (item.type.isLiveStream()) {
          String soundType = getSoundTypeName(type);
          String message = getString(R.string.unable_to_set_live_stream, soundType);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
      }
    }
  }

  /**
   * Only the three RingtoneManager types that setAsSound handles are valid; anything else throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
  }

  /**
   * For example, title "Song", artist "Band" and album "Live" give "Song (Band, Live)", then a
   * space and the url if it is shareable, all wrapped in listening_to. With no title, the url
   * alone is used. An empty result is returned as is, unwrapped.
   */
  private String buildShareText(AudioItem item) {
    String url;
    String title = "";

    if (item != null) {
      String temp = item.title;
      if (temp != null && temp.length() > 0) {
        title = temp;
        temp = item.artist;
        String artist = temp;
        boolean hasArtist = artist != null && artist.length() > 0;
        temp = item.album;
        String album = temp;
        boolean hasAlbum = album != null && album.length() > 0;
        temp = item.year;
        String year = temp;
        boolean hasYear = year != null && year.length() > 0;
        // Only the present parts go inside the parentheses, comma-separated in artist, album, year
        // order; artist Band with year 1999 and no album gives Song (Band, 1999), and a year alone
        // gives Song (1999).
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (item.isRemote()) {
          title += title.length() > 0 ? " " : title;
          title += item.uri;
        }
      } else {
        // With no title the URI alone is used, and a null or empty URI leaves the text empty.
        temp = item.uri;
        url = temp;
        if (url != null && url.length() > 0) {
          title = item.uri;
        }
      }
    }
    // Only non-empty text is wrapped, so callers can test the length to choose their own fallback.
    String result = title.length() > 0 ? getString(R.string.listening_to, title) : title;
    return result;
  }

  /*--------------------------------------------------------------*/

  @Override
  public void onClick(View v) {
    // Handles the control bar. Play hands the local playlist to the service and starts its current
    // index, or 0 without a playlist; pause and stop only send intents. Prev and next go to the
    // service when it plays this playlist; otherwise they move only the local index and redraw the
    // rows, without starting playback.
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        startIntent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        startIntent.putExtra(PLAYER_TYPE, 0);
        startService(startIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
      return;
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
        startService(pauseIntent);
      }
      return;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(stopIntent);
      }
      return;
    } else if (id == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
            audioService.getClass());
        startService(prevIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return;
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
            audioService.getClass());
        startService(nextIntent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return;
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between the two modes with a toast; the repeat button cycles
      // OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      return;
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
      }
      return;
    }
  }

  /**
   * If the refresh item exists, its action view is expanded now; otherwise the request is stored
   * in startProgressWhenReady, and onCreateOptionsMenu expands it once the item exists.
   */
  private void expandRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the progress view and drops any deferred start.
   */
  private void collapseRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /* Hands the loaded playlist to the service, keeping the service's current track selected */
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // With no service playlist, the loaded one is handed over as it is. Otherwise, if the
    // service's playlist does not match the activity's and is not the same playlist as the loaded
    // one, the method returns without handing anything over. For the same playlist, the loaded
    // copy gets the service's current index, searched by item and then by URI when that index is
    // -1 or points at a different item than the one playing. Example: the service's index is -1
    // while it plays uri x, and the loaded list holds x at 2, so index 2 is selected.
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = loadedPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = loadedPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        // The loaded playlist takes over the service's playback state before it replaces the
        // service's playlist.
        loadedPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's playlist while keeping the stored repeat and
   * shuffle modes, sync it to the service and redraw the list and indicators. isCurrent is
   * computed before playlist is replaced, so it compares the service with the previous playlist.
   * Only LOADED saves the playlist again and refreshes the player state; EXPANDED collapses the
   * refresh progress even when no playlist came back. NOT_LOADED falls back to expansion, and
   * among the errors only an expansion error collapses the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isCurrent = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode previousRepeat = getRepeatMode();
        Playlist.ShuffleMode previousShuffle = getPlaylistMode();
        Playlist loadedPlaylist = Audio503801_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = previousRepeat;
          playlist.shuffleMode = previousShuffle;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlayerState();
          if (audioService == null || !isPlayingThisPlaylist()) {
          } else if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
        }

      } else if ("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isCurrent = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode previousRepeat = getRepeatMode();
        Playlist.ShuffleMode previousShuffle = getPlaylistMode();
        Playlist loadedPlaylist = Audio503801_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = previousRepeat;
          playlist.shuffleMode = previousShuffle;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        collapseRefreshAction();
      } else if ("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev726603.app866499.Audio503801.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a status string that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              collapseRefreshAction();
              break;
          }
        }
      }
    }
  }

}
