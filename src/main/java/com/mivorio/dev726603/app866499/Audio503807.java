/*
 * Shows a list of audio tracks with a playback bar and drives playback through a bound
 * AudioService. The playlist is built at once from resource arrays, or it is loaded, expanded and
 * saved by the Audio503807_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player service and registers the receivers, and
 * onStop undoes both, so every path that touches audioService checks it for null first. Shuffle
 * and repeat choices are kept in a named preferences file and read back by getShuffleMode and
 * getRepeatMode. A per-track context menu leads to track info through progress dialog 3 and info
 * dialog 2, to setting a ringtone after a two-step permission flow, to sharing, and to cache
 * actions.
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
 * Audio activity
 */
public class Audio503807 extends MivorioActivity implements 
		View.OnClickListener, 
		PlaylistAdapter.ItemClickListener, 
		PlaylistAdapter.ContextMenuListener 	// context menu callbacks 
{
	// settings
	private static boolean defaultEnabled = true;
	
    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Besides laying out the list, this is read by savePlaylistState for the first fully visible
     * row, and refreshPlaylistAdapter uses it to scroll back to that saved row.
     */
    protected LinearLayoutManager layoutManager;

    // playlist data
    private Playlist playlist;
    
    // start on a specific track 
    private int autoPlayTrackIndex = -1;
    
    // start on the first track
    private boolean autoPlayFirstPending;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only caller here.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    // player service
    private AudioService audioService;
    /**
     * Becomes true in playerConnection.onServiceConnected and false on disconnect or in onStop;
     * playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * issue a second bind while the first is still pending. onStop unbinds when either this or
     * serviceBound is set, so a bind still in flight is also released.
     */
    private boolean bindRequested = false;
    /**
     * Non-null exactly while registered with the local broadcast manager, that is between onStart
     * and onStop; onStart uses null to decide whether to register.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    // cache management
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheBinding;
    
    // download service
    private AudioCacheService audioCacheService;
    /**
     * Tracks whether cacheConnection currently holds the cache service; audioCacheService itself
     * stays non-null after a disconnect.
     */
    private boolean cacheServiceBound;
    
    // context menu handling
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType this remembers which ringtone request waits on a permission
     * answer: the type is 1 for ringtone, 2 for notification sound and 3 for alarm, and the index
     * is the playlist position. Both are -1 when nothing is pending, and every path that ends the
     * request resets both.
     */
    private int pendingTrackIndex = -1;
    /**
     * Request code for the system write-settings screen opened by
     * setRingtoneWithSettingsPermission; onActivityResult matches on it. It is kept apart from 1,
     * 2 and 3, which are the runtime permission request codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // dialog data
    int appId = -1;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live scroll
     * view, onCreate restores it and onPrepareDialog scrolls back to it; onTrackInfoLoaded resets
     * it to 0 for fresh info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the rows of dialog 2. setTrackInfo fills them, they survive
     * recreation through the saved bundle, and onPrepareDialog hides any row whose string is null
     * or empty, except the title, which falls back to a fixed text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * saved state, so after recreation onCreate sees a fetch was in progress and the restored
     * dialog starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Currently running metadata fetch; it is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared once a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * Inflated once when dialog 2 is created, then read by onPrepareDialog to fill the rows and by
     * onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * Uri of the last live stream whose metadata fetch called onError. isNewTrackUrl compares
     * against it, so that stream is not fetched again and its dialog opens with empty station
     * info.
     */
    volatile String lastBadHtml;
    

    // player type
    private PlayerType playerType = PlayerType.STREAM;

    // playlist activity save instance state
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; changing a value drops
     * whatever was saved under the old key on the next recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_BAD_LINK_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // track info dialog
    boolean showingTrackInfo;

    // set while the configuration is changing
    private boolean configurationChanging;

    // settings
    private int controlsBackgroundColor;
    /**
     * True when the resource track list must be expanded by the playlist manager; the playlist
     * then arrives later by broadcast instead of being built in onCreate. onRestart and onStop
     * only talk to the manager when this is set.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set by startRefreshSpinner when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start the spinner once it does. Saved across recreation so a running
     * expansion still shows its spinner.
     */
    private boolean startProgressPending;
    /**
     * Refresh action item, null when the menu was not yet created or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Found lazily by setTrackTitle. onStop and playTrack set it to null so the next call looks
     * the view up again, and updatePlayerUi treats null as a reason to take the service's
     * now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Looked up again by every updatePlayerUi call and set to null in onStop. The position
     * broadcast and progressUpdater only move it while it is non-null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility phase of the current-time text; progressBlinker flips it on every tick.
     */
    private boolean progressBlinkOn = false;
    /**
     * Last text put into the track title, kept even when the view is absent. It is saved across
     * recreation, and the no_track placeholder text serves as the marker for "nothing playing" in
     * updatePlayerUi and AudioServiceReceiver.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * applyToolbarTheme recomputes this and inactiveColor; the play controls and the active
     * shuffle and repeat indicators are tinted with it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    
    // context menu and share options
    private boolean showRingtoneOption = true;
    /**
     * Each show flag both adds an entry to the item context menu and, in onContextItemSelected,
     * gates the matching action, so turning one off disables the menu entry and its handler
     * together.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    /**
     * Created when the activity object is constructed, so it posts to that thread's looper; the
     * dialog changes after a metadata fetch are posted through it.
     */
    private final Handler handler = new Handler();

    // toast for shuffle and repeat
    private Toast toast = null;

    // local broadcast
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True only when the service is bound and holds the same playlist as this screen. The seek
     * bar, the prev and next buttons and every playback broadcast are gated on it, so this screen
     * only reflects and moves the service's state for its own list.
     */
    private boolean isPlaylistPlaying()
	{
		 return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Runs after the base class's delayed-ad hook and loads the ad into the content layout, the
     * same call onCreate makes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503807_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar color of -1 means no swatch color, so the controls keep their current
        // background; the text color is handled by applyToolbarTheme either way.
        if (toolbarColor != -1) {
            controlsBackgroundColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }
        applyToolbarTheme(textColor);
    }

    /**
     * -1 means there is no text color, and the text color of the toolbar theme is used
     * instead. Shuffle and repeat use the disabled variant, which stays equal to the active color
     * when there is no toolbar theme.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1)
        {
            // With no explicit color, the toolbar theme's text color is used if the theme
            // attribute resolves; otherwise activeColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = textColor;
        }

        // Starting inactive at the active color is what makes both equal when there is no toolbar
        // theme.
        inactiveColor = activeColor;

        // Resolved a second time because the first lookup only happens in the -1 branch; an
        // explicit text color still needs the theme for the inactive variant.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // set toolbar control colors
        ImageView play = (ImageView)findViewById(R.id.play);
        // Every control is looked up and null-checked on its own because the control bar comes
        // from a ViewStub that may have failed to inflate.
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names come from a string array resource and are handed to the base class for its parent
        // navigation.
        int classNamesResId = R.array.activity_000_classes;
        Resources res = getResources();
        String[] classNames = res.getStringArray(classNamesResId);
        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already set the content view, so the ViewStub and the recycler
        // below can be found.
        super.onCreate(savedInstanceState);

        // listen for local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503807_activity_title);

        // inflate the toolbar controls
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout. After inflate the stub
        // replaces itself in the hierarchy, so this block only runs on a freshly set layout.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
        	controls.setInflatedId(ViewStub.NO_ID);
        	View v = controls.inflate();
        	if (v == null) {
        		// hide the controls when they error on inflating
                controls.setVisibility(View.GONE);
        	}
        }

        // attach handlers to playback controls
        if (playButton == null)
        	playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        	playButton.setOnClickListener(this);
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);
        ImageButton btn;
        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        	btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        	btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.stop);
        if (btn != null)
        	btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
        	btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
        	btn.setOnClickListener(this);

        // attach recycler view and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the recycler's own size, so it can skip a full re-layout when
        // the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // app name
        if (appId == -1)
            appId = AppInfo.getAppId(this);

        // restore the saved state; remember whether track info is being shown or fetched
        boolean restoringTrackInfo = false;
        // A saved bundle means this is a recreation. restoringTrackInfo becomes true when the info
        // dialog was showing or a fetch was pending, and that forces the load below to use a
        // maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(KEY_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_BAD_LINK_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Put back the title text at once, before the service is bound, so the bar does not
            // flash the no-track text.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // get start track
        Intent intent = getIntent();
        // Only the first creation reads the auto-play extra, so a recreated activity does not
        // apply it again. The index is used once the adapter and the service are both ready.
        if (intent != null && savedInstanceState == null) {

            // get start track from the extras
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // check if playlist has to be expanded
        autoPlayFirstPending = false;
        // If the manager is idle, this instance starts the work. Otherwise a load or expansion
        // begun by an earlier instance is still running and its broadcast will deliver the
        // playlist, so only the flags and the spinner are set.
        if (!Audio503807_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio503807_track_types, R.array.Audio503807_track_files);
            if (playlistExpandable) {
                // wait for expanded playlist to come in
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. The value is passed to the manager
                // as an extra; 0 is sent instead when track-info state is being restored.
                long maxAgeMillis = 86400000; // 1 day
                if (showingTrackInfo || restoringTrackInfo)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // pre-expanded playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio503807/playlist_866499_726603_503807";
                builder = builder.addTracks(this, 
                		R.array.Audio503807_track_files,
                		R.array.Audio503807_track_titles,
                		R.array.Audio503807_track_descriptions, 
                		R.array.Audio503807_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from preferences rather than from the resources, so the
                // user's last choice applies to a freshly built list.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // check for retained playlist manager state
        else {
            // if there was no saved state, check if playlist is expandable
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio503807_track_types,
                        R.array.Audio503807_track_files);
                needRefreshAction = playlistExpandable;
            }
            // if the playlist is expanding, start showing the loading spinner
            if (Audio503807_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front, even when
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // content ad banner
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the display rotation
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE))
        		.getDefaultDisplay();
        // getDefaultDisplay can return null, in which case lastRotation stays -1.
        if (disp != null)
            lastRotation = disp.getRotation();
        
        // finish setup
        applyToolbarTheme(-1);
    }

    /**
     * Display rotation seen at creation, -1 if no display was available.
     */
    private int lastRotation = -1;

    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    @Override
    protected void onStart() {
        super.onStart();

        // playback type
        playerType = PodcastPreferences.getPlayerType(this);
        
        // start and bind to the audio service
        if (!serviceBound) {
            // A bind already requested but not yet connected must not be requested again; onStop
            // clears both flags after unbinding.
            if (!bindRequested) {
            	bindRequested = true;
                // BIND_AUTO_CREATE creates the service if needed. The connection arrives later in
                // playerConnection, which is where the UI is refreshed and any pending auto-play
                // starts.
                Intent startIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.START",
                        null, Audio503807.this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        // audio service broadcast listener
        if (audioServiceReceiver == null) {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this
            // process with these actions reach the receiver.
            IntentFilter filter = new IntentFilter(
            		"com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        // register for ringtone set notifications
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
            		"com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // set up playlist manager broadcast listener
        if (null == playlistManagerReceiver) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
            	localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        receiverFilter);
            }
        }

        // initialize the UI with the now playing info
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // check for updates to the playlist
        if (playlistExpandable)
        {
        	AdLoader.refresh();

            // refresh if done...
            PlaylistStatus status = Audio503807_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // load the expanded playlist and save it
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000; // 1 day
                loadPlaylist(maxAgeMillis);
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
        // Stores the scroll position, player state and current index in activity-private
        // preferences, read back by refreshPlaylistAdapter.
        savePlaylistState();
        // Reset here after onRetainCustomNonConfigurationInstance may have set it during a
        // configuration change.
        configurationChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save playlist state
        if (playlistExpandable && !Audio503807_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // stop the cache sync
    	if (cacheTask != null) {
    		// An AsyncTask outlives the activity; cancelling lets doInBackground stop at its next
    		// per-item check, and onPostExecute then skips the list refresh.
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}
    	
        // unbind service
        if (serviceBound || bindRequested) {
            // Unbinding before the receivers are removed is harmless because the receivers also
            // check isPlaylistPlaying, which needs audioService.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        // stop listening to broadcasts
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // clear objects
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears the pending flag, so a restart does not
        // show a stale spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
    	// The metadata task would otherwise call back into a destroyed activity and post dialog
    	// changes.
    	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingItem = null;
    	// progressBlinker is a field initializer, but it is still checked before being stopped.
    	if (progressBlinker != null)
    		progressBlinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop is part of a configuration change; onPause clears it again.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save custom state here
        if (pendingItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        outState.putString(KEY_BAD_LINK_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is only read while the dialog is showing and its view exists;
        // otherwise the last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_PENDING, startProgressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Asks the manager to read the playlist file, passing the age limit. Success comes back as
     * PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.LOAD", null,
                this, Audio503807_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME",
                "Audio503807_playlist.json");
        loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setLastPlaylist just before the service starts, so the two steps must stay in this order.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.SAVE", null,
                this, Audio503807_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME",
                "Audio503807_playlist.json");
        Audio503807_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    // kick off the expand service
    private void expandPlaylist() {
        // create new playlist
        final Intent expandIntent = new Intent(
                "com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio503807_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio503807/playlist_866499_726603_503807";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio503807_PlaylistManager.setLastPlaylist(builder.build());
        
        expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio503807_track_files);
        expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio503807_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio503807_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio503807_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME",
                "Audio503807_playlist.json");
        expandIntent.putExtra(
        		"com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * handles broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * The same actions are registered in onStart; PLAYLIST_LOADED and PLAYLIST_EXPANDED both
         * read the result from the manager's static last-playlist slot, not from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // whether the service should be switched to the new playlist
            boolean swapServicePlaylist = true;
            if ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the swap is off when there is no service, or when
                // the service holds a non-null playlist that is not this one. It stays on when the
                // service has no playlist or the same one, which also keeps the later audioService
                // calls from running on null.
                if (audioService == null || 
                		audioService.getPlaylist() != null && 
                		!audioService.getPlaylist().isSamePlaylist(playlist))
                    swapServicePlaylist = false;
                // Modes from preferences replace whatever the saved file held, so the file never
                // overrides the user's latest choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio503807_PlaylistManager.getLastPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                    // Hands the new object to the service while trying to keep the service's
                    // current track selected in it.
                    syncServicePlaylist(playlist);
                
                    // update UI
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    
                    // save current playlist
                    savePlaylist();

                    if (swapServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // update service and playlist state
                    refreshPlayerState();
                    updatePlayerUi();
                    refreshProgress();

                    // A paused track of this list gets the blinking time text, the same as when
                    // the service connects while paused.
                    if (audioService != null &&
                    		isPlaylistPlaying() &&
                    		(audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                    	startProgressBlink();
                    }
                    refreshCacheState();
                }
            } else if ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap rule as for PLAYLIST_LOADED; see the expression there.
                if (audioService == null || 
                		audioService.getPlaylist() != null && 
                		!audioService.getPlaylist().isSamePlaylist(playlist))
                    swapServicePlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio503807_PlaylistManager.getLastPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // update UI
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    
                    // swap in the expanded playlist if necessary
	                if (swapServicePlaylist)
	                {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
	                }
                    refreshCacheState();
                }

                // stop showing loading spinner
                stopRefreshSpinner();
            } else if ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist was saved
            } else if ("com.mivorio.dev726603.app866499.Audio503807.PlaylistManager.broadcast.ERROR".equals(action)) {
                // check error message...
                String statusString = intent
                        .getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
                // The status extra must be the name of a PlaylistStatus constant; valueOf rejects
                // any other string with IllegalArgumentException.
                if (statusString != null) {
                	PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status)
                    {
                    	case ERROR_SAVING:
                    		break;
                    	case ERROR_LOADING:
                    		break;
                    	case ERROR_EXPANDING:
                    		// Only an expansion error stops the spinner, because only an expansion
                    		// starts it.
                    		stopRefreshSpinner();
                    		break;
                    	default:
                    		break;
                    }
                }
            }
        }
    }

    /**
     * keeps the service's current track when it is given the new playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service that has no playlist yet
        // simply receives the new one.
        if (audioService != null && newPlaylist != null)
        {
        	Playlist loadedPlaylist = audioService.getPlaylist();
        	if (loadedPlaylist != null)
        	{
        		Playlist.prepare();
        		// When the service's list already matches, the index recovery is skipped and only
        		// the playback state is copied over.
        		if (!loadedPlaylist.matches(playlist))
        		{
        			// A different playlist in the service is left alone entirely; this method
        			// returns before setPlaylist.
        			if (!loadedPlaylist.isSamePlaylist(newPlaylist))
        				return;
            		// The service's own index is trusted only when it points at the item the
            		// service is playing. Otherwise that item is searched in the new list by item,
            		// then by uri. Example: the service plays an item at index 3 of the old list
            		// that sits at index 5 in the new one, so 5 is used.
            		int currentIndex = loadedPlaylist.getCurrentIndex();
            		if (currentIndex == -1 ||
            				!AudioItem.areSame(loadedPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
            		{
                		AudioItem servicePlaylistItem = audioService.getCurrentItem();
                		if (servicePlaylistItem != null)
                		{
                    		currentIndex = newPlaylist.indexOf(servicePlaylistItem);
                    		if (currentIndex == -1)
                        		currentIndex = newPlaylist.indexOfUri(servicePlaylistItem.uri);
                		}
                		else
                			currentIndex = -1;
            		}
    				// An index of -1 from a failed search is rejected here, so the new playlist
    				// keeps whatever index it already had.
    				if (newPlaylist.isValidIndex(currentIndex))
    				{
                        newPlaylist.setCurrentIndex(currentIndex);
    				}
        		}
        		// Carries the service's playback state into the new object so adapter rows show
        		// the right play or pause state.
        		newPlaylist.playbackState = audioService.getState();
        	}
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * refresh the playlist adapter
     */
    private void refreshPlaylistAdapter() {
    	if (recyclerView == null)
			return;

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap the playlist, keeping the adapter's scroll and view
        // state.
        if (recyclerView.getAdapter() == null) {
            // empty adapter, just fill it in with the backing data
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio503807));
        } else {
            // try to update the existing audioAdapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // current index
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Row index saved by savePlaylistState, 0 when none was saved.
            int listIndex = sharedPrefs.getInt("listIndex", 0);
        	if (layoutManager != null)
        		layoutManager.scrollToPosition(listIndex);
        }
        
        // check for current track
        if (playlist != null  && audioService != null)
        {
	        if (autoPlayTrackIndex >= 0)
	        {
	            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	            // Starts playing only when the service is stopped, or paused on another playlist.
	            // Something already playing, or a pause on this same list, is left alone. The
	            // index is cleared either way, so the extra is applied once.
	            if (audioService.isStopped() ||
				   	 (audioService.isPaused() && !isPlaying))	
				{
	            	// listening to a completely new track
	            	playTrack(autoPlayTrackIndex);
				}
	            autoPlayTrackIndex = -1;
	        } 
	        else if (autoPlayFirstPending)
	        {
	            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					 (audioService.isPaused() && !isPlaying))	
				{
					// listening to a completely new track
					playTrack(0); // first track
				}
	        }
	        // Cleared on every pass with a list and a service, whether or not the first track was
	        // started.
	        autoPlayFirstPending = false;
        }
    }
    
    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // play selected item
        if (position < 0)
            return;
        playTrack(position);
        
        // analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Applies the mode to the service, to the local playlist, to the indicator and to preferences,
     * in that order. The toast only appears for a non-empty message; the options-menu paths pass
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    	if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
    	if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
    	SharedPreferences sharedPrefs = getAudioPreferences();
    	if (sharedPrefs != null)
    	{
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    		if (editor != null)
    		{
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			editor.commit();
    		}
    	}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * The local list is reshuffled each time shuffle is turned on. The service's list is shuffled
	 * as well unless it already has the same order; when both are the same object, the order
	 * always matches and it is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) 
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// prevent shuffling again if already shuffled
				boolean needsShuffle = playlist != null ? 
						!servicePlaylist.hasSameOrder(playlist) : true;
				if (needsShuffle)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPrefs = getAudioPreferences();
        if (sharedPrefs != null)
        {
        	SharedPreferences.Editor editor = sharedPrefs.edit();
        	if (editor != null)
        	{
        		editor.putString("PLAYLIST_MODE", shuffleMode.name());
        		editor.commit();
        	}
        }
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * The local index is changed before the checks, so a missing item or an unbound service still
	 * moves the selection but plays nothing. The item comes from the adapter rather than the
	 * playlist, so an index outside the adapter yields null.
	 */
	private void playTrack(int trackIndex)
    {
    	boolean shouldPlay = true;

        // get the playlist and select the item
    	AudioItem item = null;
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        	item = adapter.getItem(trackIndex);
		if (item == null)
			shouldPlay = false;
    	if (!shouldPlay || audioService == null)
    		return;
    	
        // select now playing track in playlist, set its track index and start
        audioService.setPlaylist(playlist); // playlist is global
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        
		Intent startIntent = new Intent(
				audioService.getPlayAction(), 
				null, 
				Audio503807.this, 
				audioService.getClass());
		startIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", trackIndex);
		startService(startIntent);
		
		// Dropped so the next setTrackTitle looks up the current title view again.
		trackTitleView = null;
		
		// bind again if the service is not bound
		if (!serviceBound)
		{
			bindRequested = true;
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		else
			updatePlayerUi();
    }

    /**
     * Checks run in this order: external storage mounted, a playlist exists, the index is valid
     * with an item, the item is not a live stream, and a ringtone needs a phone radio. Each
     * failure ends in a toast; success hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int selection, int type)
    {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    	{
        	AudioItem item = null;
        	if (playlist != null)
        	{
	        	if (playlist.isValidIndex(selection))
	        		item = playlist.getItem(selection);
	            if (item != null)
	            {
	            	if (item.type.isLiveStream())
	            	{
	                    String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
	                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	            	}
	            	else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
	            	{
	            	    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            	}
	            	else
	            	{
	                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
	                    setRingtoneIntent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", item);
	                    setRingtoneIntent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                    setRingtoneIntent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", type);
	                    startService(setRingtoneIntent);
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
		    String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
	        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
    }

    /**
     * A missing telephony manager counts as having phone service; only an explicit
     * PHONE_TYPE_NONE, such as on a wifi-only tablet, returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Callers only pass the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the list position;
        // onContextItemSelected switches on the group and reads the position back from the item
        // id. Track info (group 6) is offered only when the item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without a phone radio, matching the
            // check in setRingtone.
            if (showRingtoneOption && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        LayoutInflater inflater = null;
        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills its rows every time the dialog is
                // shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops the dialog from being
                                // shown again after a recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // creates a new one and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id) 
        {
	        case 2:
	        	// Rows are filled only while showingTrackInfo is set, so a dialog restored after
	        	// the user had closed it stays empty.
	        	if (showingTrackInfo && trackInfoView != null)
	        	{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						// A null or empty title shows the track_has_no_title text instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleTextView.setText(trackInfoTitle);
						else
							titleTextView.setText(getString(R.string.track_has_no_title)); 
					}
					
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, shoutcast and description rows each follow the same
					// rule: a non-empty string shows its heading, divider and text, otherwise all
					// three are GONE. setTrackInfo always empties artist, album and year, so those
					// rows only show when restored values are non-empty.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the dialog's layout pass;
								// scrolling earlier would be clamped to the not-yet-measured
								// content height.
								scrollView.post(new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0,
														trackInfoScrollY);
											}
										});
							}

						}
					}
					else
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
					
	        	}
	        	break;
	        case 3:
	        	// Android prepares a managed dialog again when it is restored after recreation, so
	        	// with a pendingItem from the saved state this starts the fetch again.
	        	if (pendingItem != null)
	        	{
	        		final AudioItem item = pendingItem;
		        	// Live streams get station info from MetadataFetchTask. Other tracks get file
		        	// metadata, from an asset descriptor when the item is an asset and from its
		        	// uri otherwise.
		        	if (item.type.isLiveStream())
		        	{
		        		// A stream whose url equals lastBadHtml is not fetched again. The dialog
		        		// goes straight to the track info with the empty() result.
		        		final boolean isNewTrackUrl = isNewTrackUrl(item.uri);
		        		if (isNewTrackUrl)
		        		{
		        			pendingItem = item;
			 				final MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback() {
							
								@Override
								public void onError(String html, int code) {
									// Only the uri is recorded here; the next track-info request
									// for this stream skips the fetch and uses the empty result.
									lastBadHtml = item.uri;
								}

								@Override
								public void onShoutcastInfo(ShoutcastInfo metadata) {
									// A null metadata object fails instanceof, so the dialog then
									// gets ShoutcastInfo.empty().
									ShoutcastInfo result = ShoutcastInfo.empty();
				            		if (metadata instanceof ShoutcastInfo)
				            			result = (ShoutcastInfo)metadata;
				            		onTrackInfoLoaded(item, result);
								}	
							};
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
	        	    		task.execute(new String[]{item.uri});
		        		}
		        		else
		                {
			        		onTrackInfoLoaded(item, ShoutcastInfo.empty());
		                }
		        	}
		        	else
		        	{
		        		pendingItem = item;
						final TrackInfoCallback metadataListener = new Audio503807TrackInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                            trackInfoTask = assetTask;
                            try {
                                final String assetName = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // An empty or null folder means the uri is used as the asset name.
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3".
                                final String assetPath = (folder != null && !"".equals(folder)) ? (folder + "/" + assetName) : assetName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } 
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Audio503807.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask urlTask = new StreamInfoTask(metadataListener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
		        	}
	        	}
	        	else
	        	{
	        		// With nothing to fetch, for example after a cancel cleared pendingItem, the
	        		// dialog is removed again and a toast shown.
	        		if (handler != null)
	        		{
	    				handler.post(new Runnable() {

	    					@Override
	    					public void run() {
	    						removeDialog(3);
								Toast.makeText(Audio503807.this,
								        R.string.error_could_not_get_selected_item,
								        Toast.LENGTH_LONG).show();
	    					}});
	        		}
	        	}
	        	break;
        }
    }

	/**
	 * Fields are cleared at once, but the dialog swap is posted, so it runs on the handler's
	 * thread whichever thread called. Remove dialog 3, fill the fields, reset the scroll, set
	 * showingTrackInfo, then showDialog(2), whose onPrepareDialog reads those fields; the order is
	 * what makes the rows show the new info.
	 */
	void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info)
    {
    	trackInfoTask = null;
    	pendingItem = null;
    	
    	if (handler != null)
    	{
    		handler.post(new Runnable() {
		     	@Override
		     	public void run() {
    				Audio503807.this.removeDialog(3);
    				setTrackInfo(item, info);
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				showDialog(2);
    				isNewTrackUrl(item.uri);
    		     }
    		});
    	}
    }

    /**
     * empty() is compared by identity and means no stream header or not a Shoutcast server. With
     * station info, the title becomes the item title, two line breaks, then the song title, e.g.
     * "Station", newline, newline, "Song". Artist, album and year are always cleared here, so
     * those rows are hidden in the dialog.
     */
    private void setTrackInfo(AudioItem statsItem, ShoutcastInfo statsInfo)
    {
		if (statsInfo == null || statsInfo == ShoutcastInfo.empty())
		{
			// either couldn't get the http header, or not a 
			// shoutcast server
			trackInfoTitle = statsItem.title;
			trackInfoShoutcast = "";
		}
		else
		{
			// is a shoutcast server
			String newLine = System.getProperty("line.separator");
			if (statsInfo.getSongTitle().length() > 0)
				trackInfoTitle = statsItem.title + newLine + newLine + statsInfo.getSongTitle();
			else
				trackInfoTitle = statsItem.title;
			trackInfoShoutcast = "";
			// A nonzero status selects the online text, 0 the offline text; the listener and
			// bitrate lines follow, each after a line separator.
			if (statsInfo.status != 0)
				trackInfoShoutcast += getString(R.string.metadata_status_online);
			else
				trackInfoShoutcast += getString(R.string.metadata_status_offline);
			trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners, statsInfo.currentListeners, statsInfo.uniqueListeners);
			trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, statsInfo.peakListeners);
			trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, statsInfo.maxListeners);
			trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, statsInfo.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = statsItem.description;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen. If writing is now allowed, the request
        // continues into the storage-permission step with the saved type and index; otherwise it
        // is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Request codes 1, 2 and 3 are the request types passed as codes by
        // setRingtoneWithPermission. grantResults is empty when the request was cancelled, so only
        // an explicit grant sets the sound.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every request code, including those passed to the base class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request, then asks the user before opening the write-settings screen for
     * this package. Only the positive button continues, and the answer returns through
     * onActivityResult; the negative button and cancelling both drop the request.
     */
    private void setRingtoneWithSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install, so the check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Step after write-settings: external storage permission. Without it a request is made, with
     * an explanation first when the system recommends one, and the method returns with the pending
     * values kept for onRequestPermissionsResult. The request type doubles as the request code.
     */
    private void setRingtoneWithPermission(final int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio503807.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio503807.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            // Returns without clearing, because the permission result still needs
            // pendingTrackIndex.
            return;
        }

        // Permission already held, so the sound is set directly; an unknown type does nothing.
        switch (requestType)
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
        }

        // Cleared because the request finished without waiting on any callback.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by which; the back key or an outside
     * tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                // Add the buttons
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                // Create the dialog and show it
                .create()
                .show();
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives recreation
     * and is shown later.
     */
    private void setTrackTitle(String text)
    {
    	statusText = text;
    	if (trackTitleView == null)
    		trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
        	trackTitleView.setText(text);
        }
    }
    
    private void showProgressBlink()
    {
		// Stops blinking and leaves the time visible, so a blink that stopped in its hidden phase
		// does not leave the time hidden. Needs the time view to have been found before.
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }

    private void startProgressBlink()
    {
		if (progressBlinker != null)
			progressBlinker.start();
    }

    /**
     * Resets the seek bar to 0 and shows 0:00.
     */
    private void resetSeekBar()
    {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
    }
    
    private void setTotalTimeText(String text)
    {
       	if (totalTimeView == null)
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	if (totalTimeView != null)
    		totalTimeView.setText(text);
    }
    
    private void setCurrentTimeText(String text)
    {
       	if (currentTimeView == null)
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(text);
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }
    
    /**
     * A named preferences file holds the shuffle and repeat modes, while the list position and
     * player state go to getPreferences, a file private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
        		"com.mivorio.dev726603.app866499.AudioActivity", 
                Context.MODE_PRIVATE);
    }
    
	/**
	 * Each tick shows the time when the flag is on and hides it when off, then flips the flag.
	 * Starting from off, ticks go hide, show, hide, and so on.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (progressBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});

	// updates the seek bar and current time every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio503807.this.progressUpdater, 1000L);
					return;
				}
				refreshProgress();
			}
		}
	};
    
    /**
     * Reuses one Toast, so fast repeated taps on shuffle or repeat replace the text instead of
     * queueing one toast per tap.
     */
    private void showToast(String message)
    {
    	if (message != null && message.length() > 0)
    	{
    		if (toast == null)
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
    	}
    }

    private void updatePlayerUi()
    {
    	// Looked up on every call, because onStop drops the cached reference.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null)
    	{
    		// Full state only when the service plays this list. Otherwise the bar is disabled and
    		// reset and the title shows the no-track text.
    		if (audioService != null && isPlaylistPlaying())
    		{
    			seekBar.setEnabled(true);
    			if (audioService.isTrackLoaded())
    			{
    				seekBar.setMax(audioService.getDuration());
    				// The title is replaced with the service's text only when no title view is
    				// cached, no status text exists, or the current text is the no-track
    				// placeholder; an error message already in the title stays.
    				if (trackTitleView == null || statusText == null ||
    						statusText.equals(getString(R.string.no_track)))
    					setTrackTitle(audioService.getNowPlayingText());
    				int position = audioService.getCurrentPosition();
    				if (position != -1)
    				{
    					seekBar.setProgress(position);
    					setCurrentTimeText(TimeFormatter.format(position));
    				}
    				else
    				{
    					seekBar.setProgress(0);
    					setCurrentTimeText("0:00");
    				}
    				int duration = audioService.getDuration();
    				if (duration != -1)
    					setTotalTimeText(TimeFormatter.format(duration));
    				else
    					setTotalTimeText("0:00");
    				// Starts the once-per-second updater only while playing; while paused the
    				// position stays fixed.
    				if (audioService.isPlaying())
    					seekBar.postDelayed(progressUpdater, 1000L);
    			}
    			else
    				seekBar.setProgress(0);
    			// Only user drags act, and they seek only while this list is playing; programmatic
    			// setProgress calls from the updater pass fromUser false and are ignored.
    			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    				@Override
    				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    					if (fromUser && audioService != null)
    					{
    						if (isPlaylistPlaying())
    							audioService.seekTo(progress);
    						setCurrentTimeText(formatTime(progress));
    					}
    				}

    				@Override
    				public void onStartTrackingTouch(SeekBar bar) {
    				}

    				@Override
    				public void onStopTrackingTouch(SeekBar bar) {
    				}
    			});
    			updatePlayButtons(audioService.isPlaying());
    			return;
    		}
    		seekBar.setEnabled(false);
    		seekBar.setProgress(0);
    		updatePlayButtons(false);
    		setCurrentTimeText("0:00");
    		setTotalTimeText("0:00");
    		setTrackTitle(getString(R.string.no_track));
    		showProgressBlink();
    		// The list is redrawn so rows drop any playing marker.
    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		if (adapter != null)
    			adapter.notifyDataSetChanged();
    	}
    }

    private void updatePlayButtons(boolean playing)
    {
    	// Pause shows only while this screen's playlist is playing; in every other case play
    	// shows, so exactly one of the two buttons is visible.
    	boolean showPause = playing && isPlaylistPlaying();
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	if (playButton != null)
    	{
    		if (showPause)
    			playButton.setVisibility(View.GONE);
    		else
    			playButton.setVisibility(View.VISIBLE);
    	}
    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (pauseButton != null)
    	{
    		if (showPause)
    			pauseButton.setVisibility(View.VISIBLE);
    		else
    			pauseButton.setVisibility(View.GONE);
    	}
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
    	ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			// OFF and any other value use the plain icon in the inactive color. ALL_TRACKS uses
			// the same icon in the active color, and ONE_TRACK uses the repeat-one icon in the
			// active color.
			switch (repeatMode)
			{
			case OFF:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
    	ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null)
		{
			// SHUFFLE keeps the current icon and only tints it active; SEQUENTIAL and other values
			// restore the shuffle icon in the inactive color.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
    }

    /**
     * handles clicks on the playback controls
     */
	@Override
    public void onClick(View v) 
	{
		if (v == null)
			return;
		
    	final int id = v.getId();

		// Play hands this screen's playlist to the service and starts at its current index, or 0
		// without a playlist. Unlike prev and next, play, pause and stop do not require this
		// playlist to be the one playing.
		if (id == R.id.play)
		{
			// start or resume playing
			if (audioService != null)
			{
		        // select now playing track in playlist, set its track index and start
		        audioService.setPlaylist(playlist); // playlist is global
		        audioService.startPosition = 0;
		        
				Intent startIntent = new Intent(
						audioService.getPlayAction(), 
						null, 
						Audio503807.this, 
						audioService.getClass());
				startIntent.putExtra(
						"com.mivorio.dev726603.app866499.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				
		        // analytics
		        getEventName();
		        getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			// pause current playback
			if (audioService != null)
			{
				Intent startIntent = new Intent(audioService.getPauseAction(), 
						null, 
						Audio503807.this, 
						audioService.getClass());
				startService(startIntent);
			}
		}
		else if (id == R.id.stop)
		{
			// stop current playback
			if (audioService != null)
			{
				Intent startIntent = new Intent(audioService.getStopAction(), 
						null, 
						Audio503807.this, 
						audioService.getClass());
				startService(startIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When this list plays, the service moves to the previous track. Otherwise only the
			// local selection moves back and the rows are redrawn, without starting playback.
			if (isPlaylistPlaying())
			{
				Intent startIntent = new Intent(audioService.getPreviousAction(), 
						null, 
						Audio503807.this, 
						audioService.getClass());
				startService(startIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
            {
                // error
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent startIntent = new Intent(audioService.getNextAction(), 
						null, 
						Audio503807.this, 
						audioService.getClass());
				startService(startIntent);
			}
			else if (playlist != null)
			{
				// MANUAL tells the playlist the advance came from the user rather than from a
				// track ending.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
            {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (id == R.id.indicator_shuffle)
		{
        	final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        	// Shuffle toggles between two modes, each with its own toast.
        	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        	{
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	}
        	else
        	{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
		}
		else if (id == R.id.indicator_repeat)
		{
        	Playlist.RepeatMode repeatMode = getRepeatMode();
        	// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        	switch (repeatMode)
        	{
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

	@Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
    	MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareMenuItem)
		{
	        MenuItem miShare = menu.findItem(R.id.share);
	        if (miShare != null)
	        {
	            miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
	            if (miShare != null)
	            {
	                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                miShare.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
		}
		else
		{
            menu.removeItem(R.id.share);
		}
    	
    	// The refresh item stays only for expandable playlists. A spinner requested before the
    	// menu existed is started now that the item is available.
    	if (needRefreshAction)
    	{
			refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressPending)
	        	startRefreshSpinner();
    	}
    	else
    	{
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
	@Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
    	// Checks the submenu entries that match the stored modes each time the menu opens, so they
    	// follow changes made with the indicator buttons.
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int itemId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;
				MenuItem subitem = submenu.findItem(itemId);
				if (subitem != null)
					subitem.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subitem = submenu.findItem(itemId);
				if (subitem != null)
					subitem.setChecked(true);
			}
		}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = false;
    	switch (item.getItemId())
    	{
    	case R.id.stop:
            if (audioService != null)
            {
                Intent startIntent = new Intent(audioService.getStopAction(),
                        null,
                        Audio503807.this,
                        audioService.getClass());
                startService(startIntent);
            }
            consumed = true;
    		break;
    		
    	case R.id.refresh:
            // Refresh saves the scroll position, then expands again from the resource arrays,
            // which also starts the spinner.
            savePlaylistState();
            expandPlaylist();
	        getEventName();
	        getActivityTitleForAnalytics();
            consumed = true;
	    	break;
	    	
    	case R.id.share:
    	{
            // Share text preference: the service's now-playing text plus the uri of a remote
            // current item; else the selected item's text; else "listening to" with the app name.
            // The placeholder no-track text is never shared.
            String msg = "";
            if (audioService != null && audioService.isTrackLoaded())
            {
                // get text from service
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                {
                    msg = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                {
                    if (currentItem.isRemote()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // get text from current selected song
                msg = getNowPlayingText(playlist.getCurrentItem());
            }
            if (msg.length() == 0)
            {
                msg = AppInfo.getAppName(this, appId);
                msg = getString(R.string.listening_to, msg);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            consumed = true;
    		break;
    	}
    		
    	case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		consumed = true;
    		break;
    		
    	case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		consumed = false;
    		break;
    	case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		consumed = false;
    		break;
    	case R.id.repeat_mode_off:
    		// The repeat entries act, and count as consumed, only when a playlist exists.
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			consumed = true;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			consumed = true;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			consumed = true;
    		}
    		break;
    	}
    	
        if (consumed)
        	return true;

        return super.onOptionsItemSelected(item);
	}

	private void startRefreshSpinner() {
        // The refresh item's action view is expanded to show progress. Without the item yet, the
        // request is remembered in startProgressPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshSpinner() {
    	if (refreshMenuItem != null)
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Cleared even when no item exists, so a later menu creation does not start the spinner.
        startProgressPending = false;
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present. For example, "Song"
     * with artist "A" and album "B" gives "Song (A, B)". A shareable uri is appended, and a
     * missing title falls back to the uri. A non-empty result is wrapped in listening_to; an
     * empty one is returned as is.
     */
    private String getNowPlayingText(AudioItem item) {
        String msg = "";
        if (item != null) {
        	String title = item.title;
        	if (title != null && title.length() > 0)
        	{
        		String artist = item.artist;
        		String album = item.album;
        		String year = item.year;
        		boolean hasArtist = artist != null && artist.length() > 0;
        		boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;
        		// Parts are joined with ", " in artist, album, year order, skipping absent ones.
        		// Example: only year "1999" gives "Song (1999)"; artist "A" and year "1999" give
        		// "Song (A, 1999)".
        		if (hasArtist || hasAlbum || hasYear)
        		{
        			// title (a,b,c)
        			title += " (";
        			if (hasArtist)
        			{
        				title += artist;
        				if (hasAlbum)
        				{
        					title += ", " + album;
        					if (hasYear)
        					{
        						title += ", " + year;
        					}
        				}
        				else if (hasYear)
        				{
        					title += ", " + year;
        				}
        			}
        			else if (hasAlbum)
        			{
        				title += album;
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
        		msg = title;
        		// A remote item's uri is appended after a space so the shared text carries a link.
        		if (item.isRemote())
            	{
            		if (msg.length() > 0)
            			msg += " ";
                    msg += item.uri;
            	}
        	}
        	else
        	{
                // Without a title, only the uri is used, and an empty uri leaves the result empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                	msg = item.uri;
        	}
        }
        msg = msg.length() > 0 ? getString(R.string.listening_to, msg) : msg;
        return msg;
    }

    @Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        int index = menuItem.getItemId();
        // The item id carries the list position; -1 means the entry did not come from the track
        // menu.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId())
        {
            case 1: // ringtone
                if (!showRingtoneOption)
                    break;
                // Groups 1 to 3 go straight to the storage-permission step when system settings
                // are writable; otherwise the write-settings screen comes first.
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(1, index);
                }
                else
                {
                    setRingtoneWithSettingsPermission(1, index);
                }
                break;
            case 2: // notification sound
                if (!showNotificationOption)
                    break;
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(2, index);
                }
                else
                {
                    setRingtoneWithSettingsPermission(2, index);
                }
                break;
            case 3: // alarm sound
                if (!showAlarmOption)
                    break;
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(3, index);
                }
                else
                {
                    setRingtoneWithSettingsPermission(3, index);
                }
                break;
            case 4: // share
                // Each option check here repeats the one used when the menu was built, so a hidden
                // option cannot act.
                if (!showShareOption)
                    break;
                
            	// create the share option
                Intent intent = null;
                if (playlist != null)
                {
                	AudioItem item = playlist.getItem(index);
                	if (item != null)
                	{
                        // An empty text falls back to "listening to" with the app name, the same
                        // as the options-menu share.
                        String msg = getNowPlayingText(item);
                        if (msg.length() == 0)
                        {
                            msg = AppInfo.getAppName(this, appId);
                            msg = getString(R.string.listening_to, msg);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
		                intent.putExtra(Intent.EXTRA_TEXT, msg);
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
                if (intent != null)
                    startActivity(intent);

                break;
            case 6: // track info
            {
	            if (playlist != null)
	            {
	                AudioItem item = playlist.getItem(index);
					if (item != null) {
                        item.type.isLiveStream();
                        // Setting pendingItem before showDialog(3) matters: the dialog's
                        // onPrepareDialog reads it to choose and start the fetch.
                        pendingItem = item;
                        showDialog(3);
					}
	            }
            }
            break;
            case 11: // download and play
            {
	            if (playlist != null)
	            {
	            	AudioItem item = playlist.getItem(index);
            		// Download-and-play is for remote, non-live items only. A play intent is
            		// wrapped in a PendingIntent that the cache service fires when the download is
            		// done.
            		if (item != null && item.isRemote() && !item.type.isLiveStream())
                    {
                        // PendingIntents that differ only in extras are treated as the same one,
                        // so each gets a fresh request code from IdGenerator to keep its extras
                        // apart.
                        final int requestCode = IdGenerator.next();
                        final Playlist plist = playlist;
                        final String itemTitle = item.title;

                        final Intent startIntent = new Intent(
                                "com.mivorio.dev726603.app866499.audio.action.PLAY",
                                null,
                                Audio503807.this,
                                AudioService.class);

                        startIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                        if (plist != null)
                            startIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", plist.id);
                        startIntent.putExtra(
                                "com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio503807_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            startIntent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", itemTitle);

                        final Intent loadIntent = Audio503807_PlaylistManager.createLoadIntent(this,
                                "Audio503807_playlist.json");
                        // The play intent also carries a pending load intent for the saved
                        // playlist file, with its own fresh request code.
                        startIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        item.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            // analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Shown when PendingIntent.getService returns null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12: // download
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            final Intent cacheIntent = new Intent(
                                    "com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            case 13: // cancel download
            {
                // Cancel needs the bound cache service; there is no intent fallback as for
                // download or delete.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
            }
            break;
            case 14:
            case 15: // play
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 16: // pause
            {
	            if (audioService != null && playlist != null)
	            {
	            	// Pause and stop act only when the chosen row is the current track of the list
	            	// the service is playing; any other row does nothing.
	            	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
	            	{
		                audioService.startPosition = 0;
		                audioService.setAutoPlay(false);
			            Intent startIntent = new Intent(
			                    audioService.getPauseAction(),
			                    null,
			                    Audio503807.this,
			                    audioService.getClass());
			            startService(startIntent);
	            	}
	            }
            }
            break;
            case 17: // stop
            {
	            if (audioService != null && playlist != null)
	            {
	            	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
	            	{
		                audioService.startPosition = 0;
		                audioService.setAutoPlay(false);
			            Intent startIntent = new Intent(
			                    audioService.getStopAction(),
			                    null,
			                    Audio503807.this,
			                    audioService.getClass());
			            startService(startIntent);
	            	}
	            }
            }
            break;
            case 18: // restart from the beginning
            {
                if (audioService != null && playlist != null) {
    	        	boolean shouldNotify = false;
	        		// For the playing track, the service seeks to 0 and the saved progress is
	        		// reset. For any other track only the saved progress is cleared, which needs
	        		// the cache service. The list is redrawn only when something changed.
	        		if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
	        			playlist.isCurrentIndex(index)) {
	                    audioService.startPosition = 0;
	                    audioService.setAutoPlay(false);
	                    audioService.seekTo(0);
	                    if (audioCacheService != null)
	                        audioCacheService.setProgress2(playlist.getUri(index), 0);
	        	        shouldNotify = true;
	                }
	                else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        shouldNotify = true;
                    }
                    if (shouldNotify) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case 19: // delete downloaded file
            {
                if (playlist != null)
                {
                	AudioItem item = playlist.getItem(index);
                	if (item != null) {
	                    if (audioCacheService != null) {
	                        audioCacheService.deleteFromCache(item.uri);
	                    }
	                    else {
                            final Intent deleteIntent = new Intent(
                                    "com.mivorio.dev726603.app866499.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
	                    }
                	}
                }
            }
            break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        
        return true;
    }

    private Playlist.ShuffleMode getShuffleMode() {
    	// The preference defaults to SEQUENTIAL, so when the preferences exist the result is never
    	// null and the fallback chain below only runs without them. A stored string that names no
    	// constant makes valueOf throw IllegalArgumentException.
    	Playlist.ShuffleMode shuffleMode = null;
    	SharedPreferences sharedPrefs = getAudioPreferences();
    	if (sharedPrefs != null)
    	{
    		String name = sharedPrefs.getString(
    				"PLAYLIST_MODE", 
    				Playlist.ShuffleMode.SEQUENTIAL.name());
    		shuffleMode = Playlist.ShuffleMode.valueOf(name);
    	}
    	if (shuffleMode == null)
    	{
	    	if (playlist != null)
	    		shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
	    		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return shuffleMode;
	}
    
    private Playlist.RepeatMode getRepeatMode() {
    	// Same pattern as getShuffleMode, with OFF as the default name.
    	Playlist.RepeatMode repeatMode = null;
    	SharedPreferences sharedPrefs = getAudioPreferences();
    	if (sharedPrefs != null)
    	{
    		String name = sharedPrefs.getString(
    				"REPEAT_MODE", 
    				Playlist.RepeatMode.OFF.name());
       		repeatMode = Playlist.RepeatMode.valueOf(name);
    	}
    	if (repeatMode == null)
    	{
	    	if (playlist != null)
	    		repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
    	}
    	return repeatMode;
	}

	private void savePlaylistState() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example on an empty list, and that is stored as 0. Without a layout manager nothing is
        // saved.
        int currentTrack = 0;
        if (layoutManager != null) {
            currentTrack = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (currentTrack == -1) {
                currentTrack = 0;
            }
            SharedPreferences sharedPrefs = this.getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentTrack);
                	if (playlist != null)
                	{
                        // The playback state and current index are saved only when a playlist
                        // exists; the list position is saved regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                	}
                    editor.commit();
                }
            }
        }
    }

    /**
     * handles playback broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	
        	// Every broadcast is ignored unless the service plays this screen's list, so another
        	// list's playback does not change this bar.
        	if (!isPlaylistPlaying())
        		return;
        	
        	if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action))
        	{
            	String value = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
    			// The state extra must name an AudioService.PlaybackState constant; valueOf throws
    			// for anything else, including null.
    			switch (AudioService.PlaybackState.valueOf(value))
            	{
	            	case Preparing:
	            	{
	            		// track is changing, update position fields
	            		if (audioService != null)
	            			setTrackTitle(audioService.getNowPlayingText());
	        			// While a track prepares, pause already shows and the time is reset, so
	        			// the bar reflects the new track before playback begins.
	        			updatePlayButtons(true);
	        			showProgressBlink();
	            		if (seekBar != null)
	            			seekBar.setProgress(0);
	            		setCurrentTimeText("0:00");
	            		break;
	            	}
	            	case Stopped:
	            	{
	            		resetSeekBar();
	            		updatePlayButtons(false);
	            		showProgressBlink();
	            		
	            		// On stop the title is blanked, except when it already shows the no-track
	            		// placeholder.
	            		if (statusText != null && 
	            			!statusText.equals(getString(R.string.no_track)))
	    					setTrackTitle("");

	            		break;
	            	}
	            	case Playing:
            		{
            			// Playing gets a full updatePlayerUi pass, which also starts the
            			// once-per-second progress updater.
            			refreshPlayerState();
        				updatePlayerUi();
        	    		updatePlayButtons(true);
        	    		showProgressBlink();
            			break;
            		}
	            	case Paused:
	            	{
	        			updatePlayButtons(false);
	        			startProgressBlink();
	            		break;
	            	}
            		
	            	default:
	            		break;
	            }
            	
            	// update cell state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
        	}
        	else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action))
        	{
        		if (seekBar != null)
        		{
	            	// Broadcast position in milliseconds, 0 when the extra is absent.
	            	int position = intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
	            	setCurrentTimeText(formatTime(position));
        		}
        		else
        			refreshProgress();
        	}
        	else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        	{
        		refreshNowPlaying();
            	String value = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");
            	// An empty text shows the no-track placeholder. A new text that arrives while
            	// stopped blanks the title instead, unless the title already holds the
            	// placeholder.
            	if (value == null || value.length() == 0)
            		value = getString(R.string.no_track);
        		else if (audioService != null && 
        				audioService.getState() == AudioService.PlaybackState.Stopped &&
        				statusText != null && 
        				!statusText.equals(getString(R.string.no_track)))
        		{
        			value = "";
        		}
        		setTrackTitle(value);
        	}
        	else if ("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action))
        	{
        	}
        	else if ("com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action))
        	{
        		// Errors are shown in the title line rather than as a toast.
        		String error = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
        	    if (error != null)
        	    {
					setTrackTitle(error);
        	    }
        	}
        }
    }

    /**
     * indicates whether the url differs from the last bad one
     */
    private boolean isNewTrackUrl(String newUrl) {
        // False for null. With no recorded bad uri every non-null uri counts as new.
        return newUrl != null && !newUrl.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service for the local path, then checks the file on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    private static boolean refreshPlayerState() {
        return true;
    }

    private static boolean refreshProgress() {
        return false;
    }

    private static boolean refreshNowPlaying() {
        return true;
    }

    private static boolean refreshCacheState() {
        return false;
    }

    /**
     * syncs the cache state of the playlist items
     */
    final class CacheSyncTask extends AsyncTask {
        Audio503807 activity;

        @Override
        protected final Object doInBackground(Object[] objs) {
        	boolean refresh = false;
			if (activity.playlist != null &&
                activity.audioCacheService != null)
			{
				// Both settings are read once per run, so a change takes effect on the next run.
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null)
				{
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this list is not the one playing, AudioItem.empty() is used as the
                    // current item to compare against.
                    AudioItem item = isPlaylistPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
					final int count = activity.playlist.size();
					for (int index = 0; index < count; ) {
						if (isCancelled())
							break;
						AudioItem curItem = activity.playlist.getItem(index);
						if (curItem != null)
						{
							final String s = curItem.uri;
							final boolean isCurrentTrack = curItem.isSameTrack(item);
							if (activity.audioCacheService.hasItem(s))
							{
								CacheItem cacheInfo = activity.audioCacheService.getCacheItem(s);
								// A record marked downloaded is cleared when caching is off or its
								// file is gone.
								if (cacheInfo.downloaded)
								{
									boolean isDownloaded = cacheEnabled && 
											activity.isCachedFileAvailable(cacheInfo.fileName);
									if (!isDownloaded)
									{
										activity.audioCacheService.setDownloadedFlag(s, false);
                                        refresh = true;
									}
								}
								else
								{
									// A record in the DOWNLOADED state without the flag is
									// confirmed when the file exists, and reset to NONE otherwise.
									if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
									{
										// is download ready
										boolean isAvailable = cacheEnabled && 
												activity.isCachedFileAvailable(cacheInfo.fileName);
										if (isAvailable)
										{
											activity.audioCacheService.setDownloadedFlag(s, true);
										}
										else 
											activity.audioCacheService.setStatus(s, CacheItem.CacheState.NONE);
                                        refresh = true;
									}
								}
								CacheItem.CacheState status = cacheInfo.state;
								// With auto-download on, queued items start downloading, but only
								// remote items that are not live streams.
								if (autoDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (curItem.isRemote() && !curItem.type.isLiveStream())
									{
										activity.audioCacheService.download(curItem.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && 
										    (!isPlaylistPlaying || !isCurrentTrack))
								{
									activity.audioCacheService.setStatus(s, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (isPlaylistPlaying && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
	                                if (activity.audioService.isStreaming())
	                                    activity.audioCacheService.setStatus(s, CacheItem.CacheState.STREAMING);
	                                else
										activity.audioCacheService.setStatus(s, CacheItem.CacheState.PLAYING);
									refresh = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(s, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
						index++;
					}
				}
				else 
				{
					final int count = activity.playlist.size();
					for (int index = 0; index < count; ) {
						if (isCancelled())
							break;
						AudioItem curItem = activity.playlist.getItem(index);
						if (curItem != null)
						{
							final String s = curItem.uri;
							if (activity.audioCacheService.hasItem(s))
							{
								CacheItem cacheInfo = activity.audioCacheService.getCacheItem(s);
								if (cacheInfo.downloaded)
								{
									boolean isDownloaded = cacheEnabled && 
											activity.isCachedFileAvailable(cacheInfo.fileName);
									if (!isDownloaded)
									{
										activity.audioCacheService.setDownloadedFlag(s, false);
										refresh = true;
									}
								}
								else
								{
									if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
									{
										// is download ready
										boolean isAvailable = cacheEnabled && 
												activity.isCachedFileAvailable(cacheInfo.fileName);
										if (isAvailable)
										{
											activity.audioCacheService.setDownloadedFlag(s, true);
										}
										else 
											activity.audioCacheService.setStatus(s, CacheItem.CacheState.NONE);
                                        refresh = true;
									}
								}
							}
						}
						index++;
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
        	return new Boolean(refresh);
        }
        
        @Override 
        protected final void onCancelled() {
        }
        
        @Override 
        protected final void onPostExecute(Object result) {
        	// check isCancelled() because onCancelled() might not have been
        	// called by the AsyncTask base class.
  		    Boolean needsUpdate = (Boolean)result;
        	if (!isCancelled() && needsUpdate && activity.recyclerView != null)
        	{
        		// update recycler view state
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
        	}
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        	cacheServiceBound = true;
            // The file is switched first, then the activity's own cache file is merged in; the
            // merge depends on this order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio503807_cache.dat");
            refreshCacheState();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
        	cacheServiceBound = false;
            cacheBinding = null;
            refreshCacheState();
        }
    };
    
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
    	    
    	    // The UI is refreshed as soon as the service exists, before the playlist check below.
    	    updatePlayerUi();
    	    refreshProgress();
		    
			// A track of this list paused when the service connects gets the blinking time text.
			if (audioService != null && isPlaylistPlaying() &&
        			audioService.getState() == AudioService.PlaybackState.Paused)
			{
        		startProgressBlink();
			}
			
        	// check that playlists match, in case the service is tracking 
        	// stale data
            if (playlist != null && audioService != null)
            {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            if (servicePlaylist != null && servicePlaylist.size() != 0)
	            {
		            // When the service holds the same list, this screen adopts the service's
		            // object, so both sides share one playlist and the service's index and state
		            // win.
		            if (playlist.isSamePlaylist(servicePlaylist))
		            {
		                playlist = servicePlaylist;
		                audioService.startPosition = 0;
		                audioService.setAutoPlay(refreshCacheState());
		                refreshCacheState();
		                
	                    // update the UI
	                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                    if (adapter != null)
	                    	adapter.setPlaylist(servicePlaylist);
		            }
	            }
	            else
	            {
		            // service doesn't have a playlist
	        		audioService.setPlaylist(playlist);
	                audioService.startPosition = 0;
	                audioService.setAutoPlay(refreshCacheState());
	            }
	            refreshCacheState();
	            // Auto-play deferred because the service was not bound in onCreate runs now, with
	            // the same one-shot clearing as in refreshPlaylistAdapter.
	            if (autoPlayTrackIndex >= 0)
	            {
	                playTrack(autoPlayTrackIndex);
	                autoPlayTrackIndex = -1;
	                autoPlayFirstPending = false;
	            } 
	            else if (autoPlayFirstPending)
	            {
	            	playTrack(0);
	            	autoPlayFirstPending = false;
	            }	      
            }

	        // update the playlist modes
	        updateModeIndicators();
        }

        @Override
		public void onServiceDisconnected(ComponentName className) {
        	// Only the flag is cleared; audioService still refers to the old service until
        	// onDestroy.
        	serviceBound = false;
        }
    };

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	refreshCacheState();
	    }
	}

}
