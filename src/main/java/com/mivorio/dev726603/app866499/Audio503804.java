/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar with play, pause,
 * previous, next, stop, shuffle and repeat buttons, a seek bar and time labels. The activity binds
 * to AudioService for playback and sends it commands as started-service intents. It keeps its
 * controls in step through local broadcasts about playback state, position, now-playing text and
 * errors. Cache work goes to AudioCacheService, through its instance when one is set and through
 * intents otherwise. The playlist is either built directly from array resources or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio503804_PlaylistManager, whose
 * broadcasts replace the activity's playlist and hand it to the service. Shuffle and repeat modes
 * persist in shared preferences, and long-press menus set a track as a system sound after settings
 * and storage permission checks, share it, manage its cache entry or open a track info dialog.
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
 * The activity is its own click listener, playlist item-click listener and context-menu listener,
 * so one instance handles the control bar buttons, row taps and long presses.
 */
public class Audio503804 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds the last text passed to setTitle. Several paths compare it with the no_track string to
     * decide whether a new title may replace or blank it, and it is saved and restored with the
     * instance state.
     */
    private String statusText;
    /**
     * Resolved lazily in onCreate and used only to look up the app name for the fallback share
     * text.
     */
    int appId = -1;

    /**
     * Ids for the legacy managed dialogs. Showing the progress dialog is what starts the metadata
     * fetch, in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * These are permission request codes and live in a separate id space from the dialog ids, so
     * sharing the value 2 with TRACK_INFO_DIALOG_ID does not clash. The code is also kept in
     * pendingPermissionRequest and mapped to a RingtoneManager type.
     */
    private static final int CHECK_PERMISSION_RINGTONE_REQUEST_ID = 1;
    private static final int CHECK_PERMISSION_NOTIFICATION_REQUEST_ID = 2;
    private static final int CHECK_PERMISSION_ALARM_REQUEST_ID = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_ID = 50;
    /**
     * File name that load, save and expand requests all pass to the playlist manager, so all three
     * work on the same stored playlist.
     */
    private static final String PLAYLIST_SAVE_FILENAME = "Audio503804_playlist.json";

    private static boolean enabledByDefault = true;

    /**
     * Shared static helper; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private int toolbarSwatch;
    /**
     * Both stay -1 while nothing is pending. Together they carry the request code and the playlist
     * position across the rationale dialog, the permission prompt and the settings screen, and
     * every outcome path resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionExtra = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is kept and reused by showToast, so quick repeated taps on the shuffle or
     * repeat indicator replace the text instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting values; applyToolbarColors overwrites both. The secondary color tints inactive
     * shuffle and repeat indicators, and the primary color tints everything else.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is set only by the connection callback, while serviceBindRequested is set as
     * soon as bindService is called. onStart checks both so it does not bind twice while a
     * connection is pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance = false;

    /**
     * Switches for the long-press menu entries and the toolbar share action; every one starts as
     * true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the blink: the next tick shows the label when true and hides it when false.
     */
    private boolean blinkVisible = false;

    /**
     * When set and no specific track is pending, the first track plays once the service is
     * connected or the adapter is refreshed. onCreate resets it to false.
     */
    private boolean autoPlayFirst;

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks do nothing until setCurrentTime has looked up the time view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after being applied, so consecutive ticks alternate visible and
                // invisible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps it from being
     * registered twice.
     */
    private AudioServiceReceiver broadcastReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Registered with the local broadcast manager in onStart and released in onStop, like the
     * other receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The activity's playlist. It may be replaced by the service's instance when
     * onServiceConnected finds the same playlist there, or by the manager's playlist after a load
     * or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Decides which path builds the playlist: expandable playlists go through the playlist manager
     * for load, expand and save, others are built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Null while the menu has not been built or after the refresh item was removed;
     * startRefreshAnimation and stopRefreshAnimation check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh animation that was requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * True while the track info dialog is open; saved so a recreated activity knows the dialog
     * content is still wanted.
     */
    boolean showingTrackInfo;
    /**
     * Uri of a live stream whose status fetch returned no info. isNewHtml compares against it so
     * the same uri is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. A non-null value after restore makes onCreate load the
     * playlist with no age limit.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask trackInfoTask;

    /**
     * Text for the info dialog sections, filled by fillTrackInfo or the track info callback and
     * read by onPrepareDialog. A null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Root view of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's description, restored after the dialog is laid
     * out.
     */
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Track index taken from the "AutoPlayTrack" extra, or -1 for none. It is consumed once,
     * either on service connection or in updateAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Service instances read from their binders. Either may be null, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Both fields are cleared or updated by cacheConnection.
     */
    private CacheBinding playlistLoader;
    private boolean cacheBound;

    /**
     * Created with the looper of the thread that builds the activity, which is the UI thread, so
     * posted runnables can touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * On connection the activity reconciles its playlist with the one the service already holds,
     * then fulfils any pending auto play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder svc) {
            // The service is reached through the binder's serviceRef. The result can be null,
            // which is why every following step checks audioService.
            audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation so the seek bar, times and buttons reflect
            // whatever the service is already doing.
            updatePlaybackUi();
            isLoggingEnabled();

            // If the service is paused on this playlist, the time label resumes blinking.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlink();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist with the same identity wins: the activity adopts
                // that instance, so both sides share one object with one current index and order,
                // and the adapter is pointed at it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isAudioCachingEnabled());
                        isAudioCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // If the service has no playlist or an empty one, it receives the activity's
                    // playlist, starting from position 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isAudioCachingEnabled());
                }

                isAudioCachingEnabled();

                // A specific track takes priority over autoPlayFirst. Both are reset after use so
                // a later reconnect does not replay them. For example, a launch with AutoPlayTrack
                // 3 calls playTrack(3) and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }

            // Indicators are painted from the stored preferences, not from the service's modes.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Connection to the cache service: on connect it is pointed at its cache file and this
            // activity's own cache file is merged in.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Order of these two calls: first the shared "audio_cache.dat" file is selected, then
            // "Audio503804_cache.dat" is loaded and merged into it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio503804_cache.dat");
            isAudioCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The playlist loader is dropped together with the binding.
            playlistLoader = null;
            isAudioCachingEnabled();
        }
    };

    /**
     * Refreshes the seek bar and current time once, then reschedules itself one second later only
     * while the service reports playing. A pause or stop ends the chain, and updatePlaybackUi
     * starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position; the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                    // The return leaves the runnable once the seek bar has been updated; the
                    // trailing call runs only when the seek bar is null.
                    return;
                }

                isLoggingEnabled();
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503804_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state, then picks how the playlist is obtained: loaded
     * through the manager, built from resources, or left to a manager operation already in
     * progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken first because onStart registers every receiver with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Becomes true when a metadata fetch was in progress at save time; it forces the playlist
        // load to accept no cached age.
        boolean showTrackInfoTask = false;

        setToolbarTitle(R.string.Audio503804_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated control bar keeps the id set in its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need a listener, and any missing one is skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton view = (ImageButton) findViewById(R.id.prev);

        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton) findViewById(R.id.next);

        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton) findViewById(R.id.stop);

        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton) findViewById(R.id.indicator_repeat);

        if (view != null)
            view.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the list's own size, which lets the RecyclerView skip a full
        // relayout on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app id as not yet set.
        if (appId == -1)
            appId = AppInfo.getAppId(this);

        // Restores everything onSaveInstanceState wrote; each key has to match the one used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key keeps this exact spelling because onSaveInstanceState writes the same
            // string.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackItem != null)
                showTrackInfoTask = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is also pushed back into the title view.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Extras are read only on first creation, so a recreated activity does not play the
        // requested track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so the first track is not started automatically by onCreate.
        autoPlayFirst = false;

        // When the manager is idle, the playlist is decided here. When it is already loading or
        // expanding, its broadcast will deliver the playlist later.
        if (!Audio503804_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503804_track_types, R.array.Audio503804_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved expanded playlist older than the max age is not accepted. While the info
                // dialog is showing or fetching, the age limit is 0, otherwise one day; for
                // example, showingTrackInfo true gives startLoadPlaylist(0).
                startLoadPlaylist(showingTrackInfo || showTrackInfoTask ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable playlists are built in place from the four parallel track arrays,
                // carrying the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio503804/playlist_866499_726603_503804";
                builder = builder.addTracks(this, R.array.Audio503804_track_files, R.array.Audio503804_track_titles, R.array.Audio503804_track_descriptions, R.array.Audio503804_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                this.playlist = builder.build();
                updateAdapter();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the restored values stand, so
            // the refresh item matches what was shown before.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio503804_track_types, R.array.Audio503804_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand that is already running shows the refresh spinner, which stops on
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
            if (Audio503804_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adRoot = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adRoot);

        // Reads the current display rotation into displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1: take the colors from the toolbar theme
        applyToolbarColors(-1);
    }

    /**
     * With -1, the text color is read from the toolbar theme; otherwise the given color is used.
     * If the theme attribute is missing (resolves to 0), primaryColor keeps its previous value.
     * The secondary color starts equal to the primary and is replaced by the theme's inactive
     * variant when the theme resolves.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The indicators start with the secondary color here; updateShuffleIndicator and
        // updateRepeatIndicator later paint active modes with the primary color.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * A toolbarColor of -1 means no swatch, so the control bar background is left unchanged. The
     * text colors are applied either way, and a textColor of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarSwatch = toolbarColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null)
                mediaControls.setBackgroundColor(this.toolbarSwatch);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reacts to the service's local broadcasts, but only while the service holds this activity's
     * playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops and the progress goes back to zero.
                    case Preparing:
                        if (audioService != null)
                            setTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    // On stop, a real track title is cleared to an empty string, while the
                    // no_track text is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTitle("");
                        }
                        break;

                    // updatePlaybackUi sets the seek bar range and position and starts a new
                    // progressUpdater chain.
                    case Playing:
                        isPlaybackUiEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the per-track state shown in the
                // list follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }

                isLoggingEnabled();
            } else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. When the service is stopped and the
                // current title is a real title, the new text is replaced by "". For example,
                // stopped with title "Song" and incoming "Next" gives "", while a current title of
                // no_track lets "Next" through.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                nowPlaying = "";
                        }
                    }
                }

                setTitle(nowPlaying);
            } else if ("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCachingEnabled();
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Each start binds to the player service once and registers the three local receivers; onStop
     * undoes all of this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The requested flag blocks a second bind while the first is still connecting.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev726603.app866499.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which pairs one
        // registration with the unregistration in onStop.
        if (broadcastReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastReceiver = new AudioServiceReceiver();

            if (broadcastReceiver != null)
                broadcastManager.registerReceiver(broadcastReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the connection arrives, so it uses whatever audioService reference is still
        // held, or takes the idle path when it is null.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers a
     * new expand, and SAVED reloads the stored playlist with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio503804_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED)
                startLoadPlaylist(86400000L); // Max age: one day
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * List position and current track are saved on every pause, so updateAdapter can scroll back
     * to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adRoot = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(Audio503804.this, adRoot);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order of teardown: save the expandable playlist unless the manager is busy, cancel the cache
     * task, unbind, stop blinking, unregister the receivers, then drop the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio503804_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is valid once bindService has been called, even before the connection
        // callback; both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        stopBlink();

        if (broadcastReceiver != null) {
            broadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next setTitle and updatePlaybackUi look the views up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The metadata fetch is cancelled and its references dropped before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is taken live from
     * its scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saved state is read in onCreate, so this override only calls the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers an empty template playlist, with path, modes and activity class, as the manager's
     * current playlist, then asks the manager to fill it from the track array resources and save
     * it afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // The intent targets the manager through the application context rather than the activity.
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio503804_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio503804/playlist_866499_726603_503804";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio503804_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503804_track_files);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503804_track_titles);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503804_track_descriptions);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503804_track_types);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        // Makes the manager save the expanded playlist to PLAYLIST_SAVE_FILENAME, so a later load
        // can reuse it.
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the playlist, restores the saved scroll position and fulfils any pending auto play.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created once and later only repointed, so its row layout and listeners
        // are kept.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503804);
            recyclerView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Reads the "listIndex" value that savePlaylistState wrote into the activity's own
        // preferences; it defaults to 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int scrollIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }

        // Start playback if the service is idle, or paused on another playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // The name is inverted: this is true when the service already holds the same
                // playlist. A track is played when the service is stopped, or paused while holding
                // a different playlist. For example, paused on this very playlist leaves playback
                // alone.
                boolean newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist))
                    playTrack(autoPlayTrack);

                // The pending track is consumed even when it was not played.
                autoPlayTrack = -1;
            } else {
                // With no pending track, only autoPlayFirst can start playback here.
                if (!autoPlayFirst)
                    return;

                boolean newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist))
                    playTrack(0);
            }

            // Both branches end here, so any auto play request is spent once the service is
            // present. When audioService is null, nothing is consumed and onServiceConnected
            // handles it instead.
            autoPlayFirst = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist if it is younger than the given age. The manager
     * replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the playlist instead.
     */
    private void startLoadPlaylist(long maxAgeMilliseconds) {
        Intent pmLoadIntent = new Intent("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.action.LOAD", null, this, Audio503804_PlaylistManager.class);
        pmLoadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        pmLoadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(pmLoadIntent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the save request is
     * sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.action.SAVE", null, this, Audio503804_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        Audio503804_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The current index is set on the local playlist even when the service is absent, so the list
     * shows the choice. Playback starts only when the adapter has an item at that position and the
     * service exists.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play command goes through startService so the service receives it as a command,
            // with the track index as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so updatePlaybackUi looks up the title view again and sets the new title.
            titleView = null;

            // If the service is not bound yet, it is bound with the same intent and the UI update
            // waits for onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * A named preferences file, separate from the activity preferences used for list position; it
     * holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev726603.app866499.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Applies the mode to the service and the local playlist, repaints the indicator and stores
     * the mode. Menu selections pass null text and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before getRepeatMode can
                // read it again.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist. Switching to SEQUENTIAL only changes the
     * mode field; this method does not reorder anything.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's playlist is shuffled only when hasSameOrder reports that it differs
            // from the local one, or when there is no local playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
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

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf throws for an unknown stored name. The
     * playlist, the service and OFF are used in turn only when the preferences could not be
     * obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylistState() {
        SharedPreferences preferences;

        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example an empty list, which is stored
            // as 0.
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == -1)
                firstVisiblePos = 0;

            preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();

                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", firstVisiblePos);

                    if (playlist != null) {
                        // Playback state and current track index are stored next to the list
                        // position in the activity's preferences.
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Share is forced into the toolbar with its icon when enabled. The refresh item is kept only
     * when needRefreshAction is set, and a spinner requested earlier starts as soon as the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's own overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches each stored mode; for example, a stored ONE_TRACK
     * checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu smi = menuItem.getSubMenu();

            if (smi != null) {
                MenuItem targetChecked = smi.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (targetChecked != null)
                    targetChecked.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu smi = menuItem.getSubMenu();

            if (smi != null) {
                Playlist.RepeatMode state = getRepeatMode();
                int checkId = R.id.repeat_mode_off;

                switch (state) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem targetChecked = smi.findItem(checkId);

                if (targetChecked != null)
                    targetChecked.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here, otherwise the base class result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before the expand, so updateAdapter can scroll back once
            // the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat choices are handled only when a playlist exists; otherwise the item goes to
            // the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // The share text is built from the service's now-playing text, with the uri appended
            // after a space for remote items. Without a loaded track it comes from the playlist's
            // current item, and with nothing at all it falls back to listening_to with the app
            // name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";

                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = formatNowPlaying(playlist.getCurrentItem());

                String finalText = shareText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appId)) : shareText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, finalText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Shuffle choices are applied here but reported as not handled, so the base class also
            // receives the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Compares only playlist identity, not playback state, so a paused or stopped service on this
     * playlist also counts.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Builds e.g. title "Song", album "A", no artist, year "1999" into "Song (A, 1999)", with the
     * URL appended for URL items. A missing title falls back to the uri. A non-empty result is
     * wrapped in listening_to; an empty one is returned as is.
     */
    private String formatNowPlaying(AudioItem item) {
        String library = "";

        if (item != null) {
            String text = item.title;

            if (text != null && text.length() > 0) {
                boolean hasAlbum = item.album != null ? item.album.length() > 0 : false;
                boolean hasArtist = item.artist != null ? item.artist.length() > 0 : false;
                boolean hasYear = item.year != null ? item.year.length() > 0 : false;

                // Only present parts appear, joined by ", "; for example, artist "B" and year
                // "2001" without an album give "Song (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += item.album;

                        if (hasArtist)
                            text += ", " + item.artist;

                        if (hasYear)
                            text += ", " + item.year;
                    } else if (hasArtist) {
                        text += item.artist;

                        if (hasYear)
                            text += ", " + item.year;
                    } else if (hasYear)
                        text += item.year;

                    text += ")";
                }

                // Remote items always get their uri appended; text is non-empty at this point.
                if (item.isRemote())
                    text = (text.length() > 0 ? text + " " : text) + item.uri;

                library = text;
            } else {
                // Without a title, a non-empty uri is used as the whole text.
                if (item.uri != null && item.uri.length() > 0)
                    library = item.uri;
            }
        }

        return library.length() > 0 ? getString(R.string.listening_to, library) : library;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Menu group ids select the action and each item id carries the row position, which
     * onContextItemSelected decodes. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu cMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedTrack = playlist.getItem(position);
            if (selectedTrack != null) {
                cMenu.setHeaderTitle(selectedTrack.title);
                // Group 6 is the track info entry and is added only when the item exists.
                cMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                cMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with phone service.
            if (ringtoneMenuEnabled && hasPhoneService())
                cMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                cMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                cMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                cMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id is the row position and group id the action. Group 6 opens track info; every other
     * group is handled in the switch, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        final int MetadataGroup = 6;

        if (groupId != MetadataGroup) {
            Intent intent = null;
            boolean restart = false;

            switch (groupId) {
                // Groups 1 to 3 first check write-settings permission; the storage check and the
                // actual setting follow in checkPermissionAndSet.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            checkPermissionAndSet(CHECK_PERMISSION_RINGTONE_REQUEST_ID, position);
                        else
                            requestWriteSettings(CHECK_PERMISSION_RINGTONE_REQUEST_ID, position);
                    }

                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            checkPermissionAndSet(CHECK_PERMISSION_NOTIFICATION_REQUEST_ID, position);
                        else
                            requestWriteSettings(CHECK_PERMISSION_NOTIFICATION_REQUEST_ID, position);
                    }

                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            checkPermissionAndSet(CHECK_PERMISSION_ALARM_REQUEST_ID, position);
                        else
                            requestWriteSettings(CHECK_PERMISSION_ALARM_REQUEST_ID, position);
                    }

                    break;

                // Shares the long-pressed track's formatted text, with the app-name fallback when
                // it formats to an empty string.
                case 4:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem(position);

                            if (selectedTrack != null) {
                                String shareText = formatNowPlaying(selectedTrack);

                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;

                // Downloads a remote, non-live track and plays it when done. The play request is
                // wrapped as a PendingIntent that carries the track index, the playlist id, the
                // manager prefix, the title and a pending playlist-load intent.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.type.isLiveStream()) {
                            // The two PendingIntents get separate request codes from IdGenerator,
                            // so the platform does not merge them into one.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedTrack.title;

                            intent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", currentPlaylist.id);

                            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX", Audio503804_PlaylistManager.getPackagePrefix());

                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", title);

                            Intent pmLoadIntent = Audio503804_PlaylistManager.createLoadIntent(this, PLAYLIST_SAVE_FILENAME);

                            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), pmLoadIntent, 0));
                            PendingIntent audioIntent = PendingIntent.getService(this, requestId, intent, 0);

                            if (audioIntent != null) {
                                // With the cache service instance present, the download is started
                                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true is
                                // sent.
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedTrack.uri, false, true, audioIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", selectedTrack.uri);
                                    cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", audioIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                // Same download without auto play, for remote non-live tracks only.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedTrack.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", selectedTrack.uri);
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Cancelling needs the cache service instance; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedTrack = playlist.getItem(position);

                        if (selectedTrack != null)
                            cacheService.cancelDownload(selectedTrack.uri);
                    }

                    break;

                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the
                // long-pressed row is its current track.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;

                // Restart rewinds the current track to 0 and clears its cached progress. For any
                // other track only the cached progress is cleared, which needs the cache service;
                // the list is redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress2(playlist.getUri(position), 0);

                            restart = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            restart = true;
                        }

                        if (restart) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                // Removes the track from the cache through the service instance, or with a DELETE
                // intent when none is set.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(selectedTrack.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", selectedTrack.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else if (playlist != null) {
            // Track info: the item is remembered and the progress dialog is shown, and
            // onPrepareDialog starts the fetch that fills the info dialog.
            AudioItem selectedTrack = playlist.getItem(position);

            if (selectedTrack != null) {
                selectedTrack.type.isLiveStream();
                gettingTrackItem = selectedTrack;
                showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            }
        }

        // Every case that did not fall back to the base class reports the item as handled.
        return true;
    }

    /**
     * Without storage permission, the request is either explained in a dialog first or asked for
     * directly, and the result continues in onRequestPermissionsResult. With permission granted,
     * the request code is mapped to a RingtoneManager type and the track is set at once.
     */
    private void checkPermissionAndSet(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionExtra = position;

        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, so the result handler knows which
                                // sound type to set.
                                ActivityCompat.requestPermissions(Audio503804.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
            } else
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            return;
        }

        // Unknown codes set nothing, but the pending values are still cleared below.
        switch (requestCode) {
            case CHECK_PERMISSION_RINGTONE_REQUEST_ID:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CHECK_PERMISSION_NOTIFICATION_REQUEST_ID:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CHECK_PERMISSION_ALARM_REQUEST_ID:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The position comes from pendingPermissionExtra. An empty grantResults array, as for an
     * interrupted request, sets nothing. The pending values are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CHECK_PERMISSION_RINGTONE_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                break;

            case CHECK_PERMISSION_NOTIFICATION_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CHECK_PERMISSION_ALARM_REQUEST_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * OK opens the system write-settings screen for this package. The pending values stay set so
     * onActivityResult can continue with the storage check; cancel clears them.
     */
    private void requestWriteSettings(int requestId, int position) {
        pendingPermissionRequest = requestId;
        pendingPermissionExtra = position;
        String prompt = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent openSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        openSettingsIntent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
                        startActivityForResult(openSettingsIntent, WRITE_SETTINGS_REQUEST_ID);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        };

        showConfirmDialog(prompt, confirmListener, cancelListener);
    }

    /**
     * Before API 23 no runtime grant is needed, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Can be called from fetch callbacks, so the dialog work is posted to the UI thread. The task
     * and item are cleared first, so a state save after this point no longer records a fetch in
     * progress.
     */
    void showTrackInfo(final AudioItem selectedTrack, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // creates it again and onPrepareDialog starts a fresh fetch.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    fillTrackInfo(selectedTrack, info);
                    // A newly shown dialog starts at the top; only a recreated dialog restores the
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(selectedTrack.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; for example, a stream whose last fetch
     * gave no info returns false and is not fetched again.
     */
    private boolean isNewHtml(String html) {
        boolean _isNew;

        if (html == null)
            _isNew = false;
        else if (html.equals(lastBadHtml))
            _isNew = false;
        else
            _isNew = true;

        return _isNew;
    }

    /**
     * Legacy managed dialogs: the info dialog inflates trackInfoView, and closing it by OK or
     * cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling during a fetch stops the task and removes the dialog, so a later
                // request prepares a new one. With no task running, the dialog is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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
     * Runs on every showDialog, including the automatic reshow after recreation, so filling the
     * info view and starting fetches both happen here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                TextView text;
                View headerView;
                View lineView;

                // A dialog restored after it was closed, or one without a view, is left unfilled.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                // Each section's heading, divider and text are shown only when the field is
                // non-empty; a missing title shows the no-title string instead.
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        text.setText(getString(R.string.track_has_no_title));
                    else
                        text.setText(trackInfoTitle);
                }

                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                break;

            // Chooses the fetch by item type: live streams get a status fetch, assets are read
            // from their file descriptor, and everything else is read from its uri. Each path ends
            // in showTrackInfo.
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                final AudioItem metadataWrapper = gettingTrackItem;

                if (metadataWrapper != null) {
                    String fileUrl;

                    // A live stream whose previous fetch failed skips the network and shows its
                    // dialog with empty info.
                    if (metadataWrapper.type.isLiveStream()) {
                        fileUrl = metadataWrapper.uri;

                        if (isNewHtml(fileUrl)) {
                            gettingTrackItem = metadataWrapper;

                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback() {
                                @Override
                                public void onError(String html, int code) {
                                }

                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    // A null result records the uri, so later requests for the
                                    // same stream skip the fetch.
                                    if (info == null)
                                        lastBadHtml = metadataWrapper.uri;

                                    showTrackInfo(metadataWrapper, info);
                                }
                            });

                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[] {fileUrl});
                        } else {
                            showTrackInfo(metadataWrapper, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackItem = metadataWrapper;

                        TrackInfoCallback callback = new Audio503804_TrackInfoCallback(this, metadataWrapper);

                        if (metadataWrapper.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetMetadataTask;
                            try {
                                fileUrl = metadataWrapper.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // set; for example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String folderName = playlist != null ? playlist.folder : null;

                                if (folderName != null && !"".equals(folderName))
                                    fileUrl = folderName + "/" + fileUrl;

                                AssetFileDescriptor descriptor = getAssets().openFd(fileUrl);
                                assetMetadataTask.execute(new AssetFileDescriptor[] {descriptor});
                            } catch (IOException ioe) {
                                // A missing asset still opens the info dialog, with no status
                                // info, so the progress dialog does not stay up.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(metadataWrapper, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            fileUrl = metadataWrapper.uri;
                            streamInfoTask.execute(new String[] {fileUrl});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed through a post rather
                    // than inside its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * After the settings screen, a granted permission continues the pending request with the
     * storage check; a refusal clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_ID) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1)
                    checkPermissionAndSet(pendingPermissionRequest, pendingPermissionExtra);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // only the local cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast with the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. When the menu is not built yet, the
     * request is kept in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * The pending request is cleared even when there is no item, so a later menu build does not
     * start a stale spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it. The enabled path
     * requires the service to hold this playlist; otherwise every control is reset to idle.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the current one only when the title view is not
                    // cached, there is no title yet, or it shows no_track. playTrack clears
                    // titleView to force this, while text set by broadcasts is otherwise kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");

                    // Starts a new progressUpdater chain while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);

                // Drags by the user seek the service only when it holds this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: seek bar disabled, zero times, the no_track title, no blinking and
            // redrawn rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback, in the
     * background, and redraws the list if anything changed. The activity field has to be set
     * before execute, because doInBackground reads it without a check.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio503804 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean notifyAdapter = (Boolean) result;

            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && notifyAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean notifyAdapter = false;

            // Needs both a playlist and the cache service instance; otherwise nothing is checked
            // and false is returned.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean streamingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so no row
                    // counts as the current track.
                    AudioItem currentTrackItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();

                    // The cancellation check lets onStop end the scan between items.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem currentPlaylistItem = activity.playlist.getItem(i);

                        if (currentPlaylistItem != null) {
                            String currentFilepath = currentPlaylistItem.uri;
                            boolean isThisCurrentlyPlayingTrack = currentPlaylistItem.isSameTrack(currentTrackItem);

                            if (activity.cacheService.hasItem(currentFilepath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(currentFilepath);

                                // A downloaded flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED state without the flag gets the flag if the
                                // file exists, or is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(streamingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloadedFlag(currentFilepath, false);
                                        notifyAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (streamingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setDownloadedFlag(currentFilepath, true);
                                    else
                                        activity.cacheService.setStatus(currentFilepath, CacheItem.CacheState.NONE);

                                    notifyAdapter = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, queued remote non-live items start
                                // downloading. A PLAYING or STREAMING record that is not the
                                // current track of this playlist is set to STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (currentPlaylistItem.isRemote() && !currentPlaylistItem.type.isLiveStream())
                                        activity.cacheService.download(currentPlaylistItem.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isThisCurrentlyPlayingTrack)) {
                                    activity.cacheService.setStatus(currentFilepath, CacheItem.CacheState.STOPPED);
                                    notifyAdapter = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged (no redraw)
                            // otherwise.
                            if (isPlayingThisPlaylist && isThisCurrentlyPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(currentFilepath, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(currentFilepath, CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    activity.cacheService.setStatus(currentFilepath, CacheItem.CacheState.PAUSED);
                                }

                                notifyAdapter = true;
                            }
                        }
                    }
                } else {
                    // No service instance available yet
                    int playlistLength = activity.playlist.size();

                    // Without the service only the file checks run; playback states are left as
                    // they are.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem currentPlaylistItem = activity.playlist.getItem(i);

                        if (currentPlaylistItem != null) {
                            String currentFilepath = currentPlaylistItem.uri;

                            if (activity.cacheService.hasItem(currentFilepath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(currentFilepath);

                                if (cacheItem.downloaded) {
                                    if (streamingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        continue;

                                    activity.cacheService.setDownloadedFlag(currentFilepath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (streamingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setDownloadedFlag(currentFilepath, true);
                                    else
                                        activity.cacheService.setStatus(currentFilepath, CacheItem.CacheState.NONE);
                                }

                                notifyAdapter = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheServiceSnapshot = activity.cacheService;
            }

            // Boxed into the generic result that onPostExecute casts back.
            return new Boolean(notifyAdapter);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; for
     * example, playing on another playlist still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPlaylist = playing ? isPlayingThisPlaylist() : false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive color; SHUFFLE keeps the
     * icon and switches to the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (b != null) {
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each mode gets its icon: the single-track icon for ONE_TRACK, the plain repeat icon
     * otherwise. OFF uses the inactive color and the two active modes the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView b = (ImageView) findViewById(R.id.indicator_repeat);

        if (b != null) {
            switch (mode) {
                case OFF:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int parallelogramLightGray = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    b.setColorFilter(parallelogramLightGray);
                    b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the single shared toast gets the new text and
     * is shown again.
     */
    private void showToast(String msg) {
        int duration = Toast.LENGTH_SHORT;

        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", duration);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The label is looked up once and cached; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The cached label is also the one the blinker toggles and stopBlink makes visible again.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Calls with a String resolve to this overload rather than Activity.setTitle(CharSequence), so
     * they change the control bar's title and statusText, not the toolbar title.
     */
    private void setTitle(String s) {
        statusText = s;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * The label is made visible again so stopping does not leave it hidden halfway through a
     * blink.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but NONE, so only a
     * device that reports no phone type returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony == null ? true : telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;

        return false;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and phone service for ringtones, with a toast for each failure. The work then goes to
     * SetRingtoneService with the item, folder and type.
     */
    private void setItemAsSound(int itemIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * False without the cache service or with a null or empty name; otherwise checks the file at
     * the service's local path.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * The empty-info check compares by reference with ShoutcastInfo.empty(). With real info, the
     * song title follows the track title after two line breaks, as in "Radio X", blank line,
     * "Tune", and the status block lists online state, listeners, peak, maximum and bitrate, one
     * per line.
     */
    private void fillTrackInfo(AudioItem selectedTrack, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
                trackInfoTitle = selectedTrack.title + lineBreak + lineBreak + info.getSongTitle();
            else
                trackInfoTitle = selectedTrack.title;

            // A non-zero status counts as online.
            trackInfoShoutcast =
                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = selectedTrack.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared, so those sections are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = selectedTrack.description;
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Looks the seek bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns early, leaving the service's playlist in place, when the service's playlist
        // matches neither the activity's playlist nor the new one's identity. At both call sites
        // the field playlist already holds newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the new playlist is searched for that item, first by item
                    // and then by uri, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }

                    // An index that is out of range for the new playlist is not applied.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes over the service's playback state before it is handed to
                // the service.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both indicators are painted from the stored preferences.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isPlaybackUiEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Fixed to false, so setAutoPlay always receives false from it.
     */
    private static boolean isAudioCachingEnabled() {
        return false;
    }

    /**
     * Applies the playlist manager's results. A load or expand adopts the manager's playlist,
     * restores the stored modes and passes it to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncService;
            final String action = intent.getAction();

            if ("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: false without a service, true
                // when the service has no playlist or holds the old one. For example, a service
                // with no playlist gives true.
                syncService = audioService == null ? false : audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist probablyTheSamePlaylist = Audio503804_PlaylistManager.getCurrentPlaylist();
                if (probablyTheSamePlaylist != null) {
                    playlist = probablyTheSamePlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateIndicators();

                    // A loaded playlist is written back, so the saved copy gets the stored modes.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlaybackUiEnabled();
                    updatePlaybackUi();
                    isLoggingEnabled();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();

                    isAudioCachingEnabled();
                }
            } else if ("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the playlist is rebuilt by expanding it.
                expandPlaylist();
            } else if ("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, without saving, since the expand request already
                // asked the manager to save. The spinner stops even when no playlist came back.
                syncService = audioService == null ? false : audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist probablyTheSamePlaylist = Audio503804_PlaylistManager.getCurrentPlaylist();
                if (probablyTheSamePlaylist != null) {
                    playlist = probablyTheSamePlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateIndicators();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isAudioCachingEnabled();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev726603.app866499.Audio503804.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // Enum valueOf throws for an unknown status name. Only ERROR_EXPANDING has an
                    // effect, which is stopping the spinner.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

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
}
