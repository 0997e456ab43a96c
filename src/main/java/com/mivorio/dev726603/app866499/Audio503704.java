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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and, through PlaylistAdapter, its
 * own row-click and row-context-menu listener, so one instance is passed three times when the
 * adapter is created.
 */
public class Audio503704 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static helper shared by every instance of the activity; here it only answers
     * isParentReachable with the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Toolbar background colour last reported by onToolbarSwatchReady, also painted behind the
     * music controls.
     */
    private int swatchColor;

    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, including the no_track placeholder; several handlers
     * compare it with that placeholder to decide whether to overwrite the title, and it is saved
     * under "StatusText" so the title survives recreation.
     */
    private String statusText;

    /**
     * -1 means not yet known; onCreate fills it once from AppInfo.getAppId and the share actions
     * use it to look up the app name for their fallback text.
     */
    private int themeIndex = -1;

    /**
     * Holds the uri of the last live stream whose metadata fetch reported an error; hasNewMetadata
     * compares against it so the same stream is not fetched again until a different one fails.
     */
    volatile String lastBadHtml;

    /**
     * Track whose info is being gathered while progress dialog 3 is up; onPrepareDialog reads it
     * to start the fetch, and a non-null value restored from the Bundle makes onCreate request an
     * immediate playlist reload.
     */
    AudioItem pendingTrackItem;

    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Content view of info dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are the texts dialog 2 displays; each section of the dialog is hidden
     * when its string is null or empty, and all of them are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured on save and reapplied when the
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it; onCreate
     * uses it to force a reload with a max age of zero.
     */
    boolean showingTrackInfo;

    /**
     * Intent extra carrying a row index to start playing once the service and playlist are ready;
     * read only on a fresh start.
     */
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Sound type waiting on a permission step (1 ringtone, 2 notification, 3 alarm) and the row it
     * applies to; -1 in either means nothing is pending, and every deny, cancel or completed
     * result resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemId = -1;

    private static boolean enabled = true;
    /**
     * Row to auto-play, taken from the launch intent; whichever of onServiceConnected or
     * refreshAdapter sees it first with a playlist and service present consumes it and sets it
     * back to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true the first row is played once the service and playlist are both available; onCreate
     * forces it false.
     */
    private boolean playFirstOnConnect;
    /**
     * True when the track list is handled by the playlist manager service; it drives the load in
     * onCreate, the reload in onRestart and the save in onStop, and is carried across recreation
     * in the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to start the refresh animation made before the refresh menu item
     * existed; onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheStateHandler;
    /**
     * Set while the framework collects a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether the refresh menu item is kept in the options menu; true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names for the parent lookup come from the activity_000_classes string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected RecyclerView recyclerView;

    private SeekBar seekBar;

    /**
     * Playlist shown in the list; it may be replaced wholesale by the service's instance or by one
     * the playlist manager loaded, so code that caches a reference to it can go stale.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast created on first use by showToast and reused, so each new message updates the
     * same toast.
     */
    private Toast statusToast = null;

    /**
     * serviceBound turns true only inside onServiceConnected, while bindRequested marks a bind in
     * flight; onStart binds only when both are false, and onStop unbinds and clears both when
     * either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Connection to AudioService; on connect it stores the service, refreshes the controls, then
     * reconciles the activity's playlist with the service's before honouring any pending
     * auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be the in-process ServiceBinder holding a reference to the service;
            // a binder of another type makes this cast throw.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            Audio503704.this.audioService = (AudioService) serviceBinder.serviceRef.get();
            Audio503704.this.serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so they reflect the
            // service's playlist as it stood at connect time.
            Audio503704.this.refreshPlaybackUi();

            // Stop the time blinking while the service is paused on this playlist.
            if (Audio503704.this.audioService != null && Audio503704.this.isServiceOnPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.stop();
                    }
                }
            }

            // Three outcomes: a service with no tracks is given the activity's playlist without
            // auto-play; a service already on the same playlist has its instance adopted, so the
            // activity and adapter share its current index and state; a service on a different
            // playlist is left untouched.
            if (Audio503704.this.playlist != null && Audio503704.this.audioService != null) {
                Playlist servicePlaylist = Audio503704.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio503704.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio503704.this.playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play index wins over playFirstOnConnect, and both are cleared
                // afterwards so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

            // Indicators come from the stored preferences rather than from either playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference is kept until onDestroy drops it.
            Audio503704.this.serviceBound = false;
        }
    };

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private boolean progressBlinkOn = false;

    /**
     * Blinks the current-time text: each tick flips progressBlinkOn and applies it, so starting
     * from false the first tick hides the text, the next shows it, and so on at the timer's
     * interval.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
            new Runnable() {
                public void run() {
                    // Ticks that arrive before the time view has been looked up do nothing and
                    // leave the phase unchanged.
                    if (currentTimeView != null) {
                        if (progressBlinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        progressBlinkOn = !progressBlinkOn;
                    }
                }
            }
    );

    /**
     * Placeholder tints used until applyThemeColors replaces them; they stay in effect when the
     * toolbar theme attribute resolves to 0.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Created during construction on the main thread, so runnables posted from metadata callbacks
     * run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 means the default display was not available.
     */
    private int initialRotation = -1;

    @Override
    protected void setContentView() {
        // Supplies the layout the base activity inflates.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503704_activity_title);

        // The controls live in a ViewStub; setInflatedId(View.NO_ID) lets the inflated root keep
        // the id from the music_controls layout, and a null inflation hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);

            View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached lazily here and in setPlayingState, so whichever runs first finds
        // them.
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

        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }

        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        ImageButton buttonStop = (ImageButton) findViewById(R.id.stop);
        if (buttonStop != null) {
            buttonStop.setOnClickListener(this);
        }

        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }

        ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        // The list keeps a fixed size, and layoutManager is stored so savePlaybackState and
        // refreshAdapter can read and restore the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppId(this);
        }

        // Becomes true when a track-info request was pending at save time, which forces the
        // playlist to be reloaded immediately below.
        boolean needRefresh = false;

        // Restores exactly the keys written by onSaveInstanceState; missing keys give false, null
        // or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needRefresh = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-showing the saved title also restores statusText, which later title logic
            // compares against no_track.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is taken from the launch intent only on a fresh start, so recreating the
        // activity after rotation does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Playback never starts at row 0 on its own; only an explicit auto-play index starts it.
        playFirstOnConnect = false;

        // If the manager is already loading or expanding, no new request is made and the activity
        // waits for its broadcast instead.
        boolean loadingOrExpanding = Audio503704_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio503704_track_types,
                    R.array.Audio503704_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a cached playlist up to one day old is accepted; when the info dialog
                // is showing or was pending, the max age drops to 0 so the manager reloads at
                // once.
                long maxAge = DateUtils.DAY_IN_MILLIS; // One day
                if (Audio503704.this.showingTrackInfo || needRefresh) {
                    maxAge = 0; // Refresh now
                }
                requestPlaylistLoad(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays with the stored shuffle and repeat modes and is bound to the adapter
                // straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio503704/playlist_866499_726603_503704";
                builder = builder.addTracks(
                        this,
                        R.array.Audio503704_track_files,
                        R.array.Audio503704_track_titles,
                        R.array.Audio503704_track_descriptions,
                        R.array.Audio503704_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start with the manager busy the flags are recomputed; on recreation the
            // values restored from the Bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio503704_track_types,
                        R.array.Audio503704_track_files);
            }

            // The animation may only be recorded as pending here, since the options menu usually
            // does not exist yet.
            if (Audio503704_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // Passing -1 makes the tints come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets primaryColor, which tints play, pause, previous, next, the title and both times, and
     * secondaryColor, an inactive variant used for shuffle and repeat; titleColor -1 means take
     * the text colour from the toolbar theme. As an ARGB int, -1 is also opaque white, so that
     * colour is handled as "use the theme".
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = titleColor;
        }
        // secondaryColor falls back to primaryColor when the theme attribute resolves to 0.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar colour of -1 leaves the controls background unchanged; the text colour is
        // applied in either case.
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503704_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onStart() {
        // Each start binds the service if needed, registers the three local receivers and
        // refreshes the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending. Both
        // flags are reset in onStop whenever a bind was requested.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev726603.app866499.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is sent as an extra, independent of the playerType read above.
            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so a start-stop cycle never leaves two registrations.
        if (audioServiceReceiver == null) {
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

        // Listens for SetRingtoneService results.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for every playlist manager outcome: loaded, not loaded, saved, expanded and
        // error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service is usually not connected yet at this point, so this first refresh shows the
        // stopped, no-track state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist is revisited after the activity comes back from stopped: an
        // EXPANDED status triggers a fresh expansion, and a SAVED one a load that accepts data up
        // to 86,400,000 ms (24 x 3600 x 1000, one day) old.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio503704_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 3600 * 1000; // One day
                requestPlaylistLoad(maxAge);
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
        // Records the scroll position and playlist state on every pause; retainingInstance is
        // cleared after that.
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same layout used in onCreate once the base class signals a
        // delayed load.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        // Undoes onStart in order: saves an expandable playlist unless the manager is already
        // saving or expanding, cancels the cache sync task, unbinds the service, unregisters the
        // receivers and drops cached views.
        super.onStop();

        if (playlistExpandable) {
            boolean saving = Audio503704_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                requestPlaylistSave();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also called when only a bind was requested, since bindService already
        // registered the connection.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes the next setTrackTitle and refreshPlaybackUi look the views up
        // again; a null title view also lets refreshPlaybackUi overwrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapsing the refresh item also clears any pending animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A metadata task still running is cancelled so its callback does not post dialog work to
        // a destroyed activity, and the blinker is stopped so its runnable no longer touches the
        // time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every field that onCreate restores, under the same keys.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise only
        // the stored texts are saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Adds nothing to the default restore; onCreate reads the Bundle itself.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays: a new, empty
     * playlist shell with the stored modes is handed over through the static setCurrentPlaylist,
     * the resource ids travel as extras, and SAVE_AFTER_EXPANDING has the manager save the result.
     * The outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio503704_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio503704/playlist_866499_726603_503704";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();

        // The shell must be set before the service starts, since the intent carries only resource
        // ids and a file name, not the playlist.
        Audio503704_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio503704_track_files);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio503704_track_titles);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio503704_track_descriptions);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio503704_track_types);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503704_playlist.json");
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * activity-private file that savePlaybackState and refreshAdapter use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev726603.app866499.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, then the local playlist, then the indicator, then
     * stores it; commit writes synchronously, so a following loadRepeatMode already sees the new
     * value. A toast appears only for a non-empty label, and the menu handlers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String label) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
     * reshuffled only when hasSameOrder reports false, or when there is no local playlist. The
     * mode is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String label) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The local list is reordered at once; the service's list is handled below against it.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // servicePlaylist may be the very object held in playlist when onServiceConnected adopted
        // it, so its shuffle may already have happened just above.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    boolean sameTracks =
                            servicePlaylist.hasSameOrder(playlist);
                    if (!sameTracks) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The button handler passes a label and gets a toast; the menu passes null and does not.
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF; Enum.valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode constant. The fallback chain to the playlist, then the
     * service, then OFF applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as loadRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, which refreshAdapter scrolls back to,
     * together with the playlist's state name and current index; -1 from the layout manager, for
     * example an empty list, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar when the share action is enabled and removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept only when the playlist can be expanded; its reference lets
        // start and stop of the animation reach it, and a request recorded before the menu existed
        // is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                MenuItem selItem = subMenu.findItem(id);
                if (selItem != null) selItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selItem = subMenu.findItem(id);
                if (selItem != null) selItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case sets handled when it consumed the item; the return falls back to the base
        // class otherwise.
        boolean handled = false;
        switch (item.getItemId()) {
            // There is no jump to the current track; the item only shows the no_current_track
            // toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Saves the scroll position before expanding so refreshAdapter can restore it once
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            // Repeat items act only with a playlist; otherwise handled stays false and the base
            // class gets the item.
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
            case R.id.share: {
                String shareText = "";
                // With a loaded track the text is the formatted now-playing text, unless it equals
                // no_track, followed by the uri for remote items; the uri sits outside the
                // listening_to format here, whereas buildShareText puts it inside.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += track.uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        shareText = buildShareText(track);
                    }
                }
                // When nothing could be described, the app name from themeIndex fills the
                // listening_to text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
            }
            break;
            // The shuffle cases leave handled false, so the base class also receives these items
            // and decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a started-service intent carrying its own stop
                    // action.
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected, a playlist exists and the service is on the same
     * playlist; controls, seeking and broadcasts all pass through this check.
     */
    private boolean isServiceOnPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        if (playlist != null && playlist.isValidIndex(viewId)) {
            AudioItem item = playlist.getItem(viewId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report telephony.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, viewId, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, viewId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, viewId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        int id = menuItem.getItemId();
        if (id != -1) {
            Intent intent = null;

            int soundMenuId = menuItem.getGroupId();
            switch (soundMenuId) {
                // Sound groups 1 to 3 first need WRITE_SETTINGS; once it is held they move on to
                // the storage permission, otherwise the user is sent to the system settings screen
                // and onActivityResult resumes the sequence.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                // Share builds text for the chosen row rather than the playing track, with the
                // same app-name fallback as the options menu.
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String shareText = buildShareText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this,
                                                    themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        handled = true;
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the row and opens progress dialog 3; onPrepareDialog for that id starts
                // the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(3);
                            handled = true;
                        }
                    }
                    break;
                // Queues a download that starts playback when it finishes: a PLAY intent for this
                // row is wrapped in a PendingIntent, as is a playlist load intent the service can
                // fire, and either the bound cache service or a started AudioCacheService receives
                // it. Local items and live streams are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (item.isRemote()) {
                                if (!item.type.isLiveStream()) {
                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator; PendingIntents with equal intents and request
                                    // codes are treated as the same one by the platform, so
                                    // distinct codes keep each one's extras apart.
                                    int requestCode = IdGenerator.next();
                                    Playlist localPlaylist = playlist;
                                    String episodeTitle = item.title;
                                    intent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                    intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", id);
                                    intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                                    if (localPlaylist != null) {
                                        intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID",
                                                localPlaylist.id);
                                    }
                                    intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio503704_PlaylistManager.getActionPrefix());
                                    if (episodeTitle != null && !episodeTitle.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", episodeTitle);
                                    }

                                    Intent loadIntent = Audio503704_PlaylistManager.createLoadIntent(this, "Audio503704_playlist.json");
                                    intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (pendingIntent != null) {
                                        // The bound cache service is called directly when
                                        // available; otherwise the same request goes out as a
                                        // DOWNLOAD intent with AUTOPLAY true.
                                        if (cacheService != null) {
                                            cacheService.startDownload(item.uri,
                                                    false, true,
                                                    pendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Plain download with no playback afterwards, again only for remote items that are
                // not live streams.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (item.isRemote()) {
                                if (!item.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(item.uri);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service; without one the selection
                // has no effect.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and restart apply only when the row is the current track of the
                // service's own playlist; auto-play is cleared first so the service does not
                // resume on its own.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(id);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(id);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the current track the service seeks to 0 and the stored progress is reset;
                // for any other row only the stored progress is reset, which needs the cache
                // service. The rows are redrawn only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(id);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service or, failing that, a DELETE
                // intent to AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * The sound type doubles as the permission request code, so onRequestPermissionsResult cases 1
     * to 3 map back to the same sound, with the row taken from pendingItemId. With storage already
     * granted the sound is set at once and the pending pair cleared.
     */
    private void checkStoragePermissionAndSet(int type, final int id) {
        pendingPermissionRequest = type;
        pendingItemId = id;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, a dialog explains first and its OK button issues the same
            // request; Cancel, back or any other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingItemId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio503704.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }


        } else {
            // Sound types map to RingtoneManager constants: 1 ringtone, 2 notification, 3 alarm.
            switch (type) {
                case 1:
                    setItemSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemSound(id, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back-press and outside touches.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio503704.this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                    setItemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                    setItemSound(pendingItemId,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                    setItemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemId = -1;
    }

    /**
     * Records the pending sound and row, then explains the need; OK opens the system
     * write-settings screen for this app's package with request code 50, which onActivityResult
     * picks up.
     */
    private void requestWriteSettingsPermission(final int type,
                                                final int id) {
        pendingPermissionRequest = type;
        pendingItemId = id;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Below API 23 (Marshmallow) there is no runtime write-settings grant, so the answer is true;
     * from 23 on it comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Clears the task and pending item at once, then on the main thread removes progress dialog 3,
     * fills the dialog 2 fields from the Shoutcast data and shows the dialog. Example: item
     * "Radio" with song "Tune" gives a title of "Radio", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog(3);

                            // An info object that is the same reference as ShoutcastInfo.empty()
                            // is handled like null: title only and no Shoutcast section.
                            if (info != null && info != ShoutcastInfo.empty()) {
                                String lineSeparator =
                                        System.getProperty("line.separator");
                                String blankLine = lineSeparator + lineSeparator;
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + blankLine + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }

                                int statusId = R.string.metadata_status_online;
                                // A status of 0 is shown as offline and every other value as
                                // online, followed by current and unique listeners, peak, maximum
                                // and bitrate, each on its own line.
                                if (info.status == 0) {
                                    statusId = R.string.metadata_status_offline;
                                }
                                trackInfoShoutcast = getString(statusId) + lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Stream results carry no artist, album or year, so those sections are
                            // blanked and hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);

                            Audio503704.this.hasNewMetadata(item.uri);
                        }
                    });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. Example: after stream u fails, a
     * second request for u returns false and the dialog shows without a fetch; a null url also
     * gives false.
     */
    private boolean hasNewMetadata(String url) {
        boolean newMetadata = false;

        if (url != null) {
            newMetadata = !url.equals(lastBadHtml);
        }

        return newMetadata;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so a
                                // later save records it as closed.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next request builds a fresh one; with no task running the cancel leaves those
                // fields alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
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

                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        // Scrolling is posted so it runs after layout; calling scrollTo before the
                        // text is measured would have nothing to scroll.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
        } else if (id == 3) {
            // For id 3 the fetch is chosen by item kind: a live stream gets a Shoutcast metadata
            // fetch unless it failed before; an asset is read through AssetMetadataTask; anything
            // else goes to StreamInfoTask by uri.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                final boolean streaming = item.type.isLiveStream();

                // A stream whose last fetch failed is shown straight away with empty Shoutcast
                // data.
                if (streaming) {
                    final boolean newMetadata = hasNewMetadata(item.uri);
                    if (newMetadata) {
                        pendingTrackItem = item;
                        MetadataFetchTask.DownloadCallback callback =
                                new MetadataFetchTask.DownloadCallback() {
                                    @Override
                                    public void onShoutcastInfo(
                                            final ShoutcastInfo info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onError(String html, int code) {
                                        // Recording the uri makes later requests for this stream
                                        // skip the network.
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item,
                                                ShoutcastInfo.empty());
                                    }
                                };

                        trackInfoTask = new MetadataFetchTask(callback);
                        trackInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info != null) {
                                trackMetadataReceived(info.title, info.artist, info.album, info.year);
                            } else {
                                trackMetadataNotAvailable();
                            }
                        }

                        // A result with an empty title keeps the playlist item's title; artist,
                        // album and year are shown as returned, and the Shoutcast section is
                        // cleared.
                        public void trackMetadataReceived(final String title,
                                                          final String artist,
                                                          final String album,
                                                          final String year) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (title != null && title.length() > 0) {
                                            trackInfoTitle = title;
                                        } else {
                                            trackInfoTitle = item.title;
                                        }
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void trackMetadataNotAvailable() {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };

                    // Asset paths get the playlist folder as a prefix when one is set: folder
                    // "music" with uri "a.mp3" opens "music/a.mp3". Starting a task returns at
                    // once; only an IOException from openFd falls through.
                    if (item.isAsset()) {
                        trackInfoTask = new AssetMetadataTask(callback);
                        try {
                            String url = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                url = playlist.folder + "/" + url;
                            }
                            trackInfoTask.execute(getAssets().openFd(url));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        trackInfoTask = new StreamInfoTask(callback);
                        trackInfoTask.execute(item.uri);
                        return;
                    }
                    // Reached only when the asset could not be opened: the pending state is
                    // cleared and a no_track_info toast replaces the progress dialog.
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio503704.this,
                                        R.string.no_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            } else {
                // With no pending item the progress dialog is removed and the same no_track_info
                // toast is shown.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio503704.this,
                                            R.string.no_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingItemId != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequest,
                            pendingItemId);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise a device whose phone type
     * is PHONE_TYPE_NONE reports no phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and for ringtones a phone service. Then SetRingtoneService gets the item, the playlist
     * folder and the RingtoneManager type; each failed check shows its own toast.
     */
    private void setItemSound(int id, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Builds the share line. For title "Song", artist "A", no album, year "1999" and a url, the
     * text is "Song (A, 1999) url". With no title it is just the url. A non-empty result passes
     * through the listening_to format; an empty one is returned as is.
     */
    private String buildShareText(AudioItem trackInfo) {
        String text = "";
        if (trackInfo != null) {
            String title = trackInfo.title;
            if (title != null && title.length() > 0) {
                String artist = trackInfo.artist;
                String album = trackInfo.album;
                String year = trackInfo.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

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

                text = title;
                // The url is added only for remote items, so a local asset titled "Song" with no
                // tags yields just "Song" before formatting.
                if (trackInfo.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackInfo.uri;
                }
            } else {
                String inText = "";
                String url = trackInfo.uri;
                if (url != null && url.length() > 0) {
                    inText = trackInfo.uri;
                }
                text = inText;
            }
        }

        text = text.length() > 0 ? getString(R.string.listening_to, text) : text;

        return text;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServiceOnPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.next) {
                if (isServiceOnPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshMenuItem;
    /**
     * Shared by savePlaybackState and refreshAdapter for reading and restoring the scroll
     * position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a request that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved listIndex. With a service present, a pending auto-play row or row 0 starts only when
     * the service is stopped, or paused on another playlist. Example: index 3 pending and the
     * service paused on this playlist plays nothing, yet the index is still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio503704));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (playlist != null && audioService != null) {
                boolean sameAsService;
                if (autoPlayTrackIndex >= 0) {
                    sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameAsService)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (playFirstOnConnect) {
                    sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !sameAsService)) {
                        playTrackAt(0);
                    }
                } else {
                    // With nothing pending there is nothing to clear, so the method leaves early.
                    return;
                }
                playFirstOnConnect = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, reads the item through the adapter, and only with a connected
     * service sends PLAY for that row; without an adapter item or service nothing is played.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackInfo = (adapter != null) ?
                adapter.getItem(position) : null;

        if (trackInfo != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view lets refreshPlaybackUi replace the title with the
                // new track's text.
                trackTitleView = null;
                // If the connection was lost, the same PLAY intent is reused to bind again and
                // onServiceConnected refreshes the controls; otherwise they are refreshed here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent,
                            audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the service state.
     */
    private void refreshPlaybackUi() {
        // Looked up each time because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceOnPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, no title was ever set,
                    // or it still shows no_track, so an error message or stream text already on
                    // screen is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as 0:00 with the bar at 0, and
                    // likewise a duration of -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater is scheduled one second out and keeps
                        // rescheduling itself.
                        seekBar.postDelayed(progressUpdater, 1 * 1000); // 1 sec.
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                // Only drags by the user seek, and only while the service is on
                                // this playlist; the time text follows the thumb in either case.
                                if (fromUser && audioService != null) {
                                    if (isServiceOnPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                setPlayingState(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingState(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the bar and current time once a second while the service plays; it stops rescheduling
     * when playback stops or pauses, or when onStop has dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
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
                        seekBar.postDelayed(progressUpdater, 1 * 1000); // 1 sec.
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved playlist file, accepting it only if it is younger than
     * maxAge milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts an expansion.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.action.LOAD",
                null,
                this,
                Audio503704_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME",
                "Audio503704_playlist.json");
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The playlist to save is handed over through the static setter before the service starts,
     * since the intent carries only the file name.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.action.SAVE",
                null,
                this,
                Audio503704_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME",
                "Audio503704_playlist.json");

        Audio503704_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayingState(boolean playing) {
        // Play state counts only when the service is on this playlist; the play and pause buttons
        // are always opposite, one visible and one gone.
        playing = playing && isServiceOnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current icon with primaryColor and leaves the drawable unchanged;
     * every other mode reloads the shuffle icon and tints it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Drawable drawable;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    drawable = this.getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp);

                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE: {
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
                default:
                    drawable = this.getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp);

                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in primaryColor; ALL_TRACKS and OFF share the plain
     * repeat icon and differ only in tint, primary versus secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Drawable drawable;
            switch (repeatMode) {
                case OFF:
                    drawable = this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = this.getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);

                    int colorBlue = ThemeUtils.getColor(this,
                            R.attr.colorPrimary);

                    // The second setColorFilter call replaces the first, so the primaryColor tint
                    // is what shows.
                    indicator.setColorFilter(colorBlue);
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; the shared toast is created once and re-shown with each
     * new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Puts a newly loaded playlist into the service while keeping the service on the track it
     * holds. When the service's list differs from the activity's but is the same playlist, its
     * current row is carried over: its own index if that row matches the service's current item,
     * else a search of the new list by item and then by uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service on an entirely different playlist is left untouched and nothing is
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 5, but its row 5 differs from the playing
                    // item; indexOf finds the item at row 7 in the new list, and if it had failed
                    // indexOfUri would try the url, with no update when both give -1.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            trackIndex = newPlaylist.indexOf(currentServiceItem);
                            if (trackIndex == -1) {
                                // Fall back to matching by url.
                                trackIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it, with a start position of 0.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles the cache service's per-track records with the cache
     * settings and the current playback; it returns whether anything changed, and onPostExecute
     * then redraws the rows. Every read goes through activity, which must be assigned before
     * execute.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        Audio503704 activity;

        protected Boolean doInBackground(Void... nothing) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // The settings are read once per run, so changes made during the pass apply on the
                // next run.
                boolean useLocalCopy = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean sameAsService =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    // With the service on another playlist the empty item is used, so no row
                    // counts as the playing one.
                    AudioItem currentPlayingItem = sameAsService ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks for cancellation on every row, so onStop's cancel ends the
                    // pass between rows.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean audioIsSame =
                                    audioItem.isSameTrack(currentPlayingItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A downloaded record stays marked only while local copies are
                                // enabled and its file exists under the cache path; otherwise the
                                // flag is cleared.
                                if (cacheItem.downloaded) {
                                    // Item is pinned, but the "local copy"
                                    // setting needs to be checked.
                                    boolean canUseLocalCopy = false;
                                    if (useLocalCopy &&
                                            activity.cacheService != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String localPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                            File file = new File(localPath);
                                            if (file.exists()) {
                                                canUseLocalCopy = true;
                                            }
                                        }
                                    }

                                    if (!canUseLocalCopy) {
                                        activity.cacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item is downloaded, but the "local copy"
                                    // setting needs to be checked.
                                    boolean canUseLocalCopy = false;
                                    if (useLocalCopy &&
                                            activity.cacheService != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String localPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                            File file = new File(localPath);
                                            if (file.exists()) {
                                                canUseLocalCopy = true;
                                            }
                                        }
                                    }

                                    if (canUseLocalCopy) {
                                        activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        // Reset
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading only with auto-download on and
                                // only for remote, non-live items; PLAYING or STREAMING records
                                // for anything but the service's current track are set to STOPPED.
                                if (autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsService || !audioIsSame) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing row gets STREAMING or PLAYING, as the service reports,
                            // or PAUSED; a stopped service leaves the record as it is.
                            if (sameAsService && audioIsSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // audioService is null ...
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // Item is pinned, but the "local copy"
                                    // setting needs to be checked.
                                    boolean canUseLocalCopy = false;
                                    if (useLocalCopy &&
                                            activity.cacheService != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String localPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                            File file = new File(localPath);
                                            if (file.exists()) {
                                                canUseLocalCopy = true;
                                            }
                                        }
                                    }

                                    if (!canUseLocalCopy) {
                                        activity.cacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item is downloaded, but the "local copy"
                                    // setting needs to be checked.
                                    boolean canUseLocalCopy = false;
                                    if (useLocalCopy &&
                                            activity.cacheService != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String localPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                            File file = new File(localPath);
                                            if (file.exists()) {
                                                canUseLocalCopy = true;
                                            }
                                        }
                                    }

                                    if (canUseLocalCopy) {
                                        activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        // Reset
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only for a run that finished and changed something.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Ignores every intent it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service is on this
     * playlist; for any other playlist all of them are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnPlaylist()) {
                return;
            }
            if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState =
                        intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, since valueOf throws on
                // anything else, including null.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Stopped resets the bar and time, shows play, blinks the time and blanks the
                    // title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayingState(false);
                        startTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button while
                    // the time blinks at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingState(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the whole panel, which also restarts the once-a-second
                    // updater.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayingState(true);
                        startTimeBlink();
                        break;
                    // Paused shows the play button and stops the blinking.
                    case Paused:
                        setPlayingState(false);
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                        break;
                }
                // Rows are redrawn after every state change so their indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek updates arrive only while a seek bar is cached; without one they are
                // dropped.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped, any other text blanks
                // the title instead, unless the title currently shows no_track, in which case the
                // new text replaces it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action)) {
                String errorMsg =
                        intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * The time views are looked up once and cached; onStop does not drop them.
     */
    private void setTotalTimeText(String text) {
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

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Blinking starts only after setCurrentTimeText has found the time view, and the view is made
     * visible first so each blink cycle starts from a shown state.
     */
    private void startTimeBlink() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Matches both SetRingtoneService result actions but does nothing for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Listener for Playlist Manager events
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new playlist is decided against the old one,
                // before the field is replaced: true when the service has no playlist or is on the
                // same one.
                boolean playlistInService = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistInService = true;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio503704_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist gets the stored modes, is synced with the service, bound
                    // to the adapter and saved back before the service receives it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    requestPlaylistSave();

                    if (playlistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // As on connect, a paused service on this playlist gets a steady time display.
                    if (audioService != null && isServiceOnPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist means building it from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load except nothing is saved here, since the expansion
                // request already asked the manager to save; the animation stops even when no
                // playlist came back.
                boolean playlistInService = false;
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistInService = true;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio503704_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playlistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev726603.app866499.Audio503704.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status has an effect; a STATUS value that is not a
                // PlaylistStatus name makes valueOf throw.
                String playlistStatus =
                        intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connect, the cache service is pointed at the shared audio_cache.dat and merges in this
     * activity's Audio503704_cache.dat; disconnecting clears the bound flag and the cache state
     * handler.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio503704_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStateHandler = null;
        }
    };

    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Set on connect; each cache action checks it for null and falls back to started-service
     * intents.
     */
    private AudioCacheService cacheService;
}
