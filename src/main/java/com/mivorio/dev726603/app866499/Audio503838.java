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

import java.io.File;
import java.io.IOException;

/**
 * One object serves as the click listener for the control buttons and as the item-click and
 * context-menu listener passed to PlaylistAdapter, so taps on buttons and rows all arrive in this
 * activity.
 */
public class Audio503838 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Constants
	private static final String FILENAME = "Audio503838_playlist.json";
	/**
	 * Merged into the cache service's data each time the cache connection comes up.
	 */
	private static final String CACHE_FILENAME = "Audio503838_cache.dat";

	// Context menu groups; the first three also serve as permission request codes
	private static final int AUDIO_URL_CONTEXT_MENU_ID = 6;
	/**
	 * The same value is stored in pendingType, used as the requestPermissions code, and switched
	 * on in onRequestPermissionsResult to choose the RingtoneManager type, so these three values
	 * must stay distinct.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	/**
	 * Dialog ids live in their own space for showDialog, onCreateDialog and onPrepareDialog, so
	 * sharing a value with a menu group or request code does not clash.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_FOR_METADATA = 3;

	private static boolean debugEnabled = true;
	/**
	 * Static, so every instance shares it; here it is only used to answer isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private int toolbarBackgroundColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background cache pass does not outlive the visible
	 * screen.
	 */
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;

	// Dialog state
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched while the wait dialog is up. It is parceled on
	 * save, so onPrepareDialog can start the fetch again after recreation.
	 */
	AudioItem pendingItem;
	MetadataTask metadataTask;
	/**
	 * URL of the last live stream whose metadata fetch returned null; isNewHtml compares against
	 * it so the same URL is not fetched again. volatile makes a write from another thread visible
	 * to the UI thread.
	 */
	volatile String lastFailedHtml;
	private boolean playlistExpandable;
	/**
	 * Forced to false in onCreate and cleared once used by onServiceConnected or
	 * setupPlaylistAdapter.
	 */
	private boolean playOnConnect;
	private boolean retainingInstance;

	// Control widgets
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether the refresh menu item is kept; it is set only for expandable playlists.
	 */
	private boolean refreshPending;
	boolean trackInfoShowing;
	// The playlist we're displaying
	private Playlist playlist;
	private CacheBinding infoTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it through AppInfo; it is later used to name the app in share
	 * text.
	 */
	int appNameRes = -1;
	/**
	 * pendingType and pendingTrackIndex carry the sound type and row across the asynchronous
	 * permission and settings steps; -1 in either means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareMenu = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, or -1. It is read only on a fresh start and reset
	 * to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When the player service connects, this refreshes the controls and then reconciles playlists.
	 * If the service holds a non-empty playlist that isSamePlaylist as ours, ours is replaced by
	 * the service's object so both share one current index. If the service's playlist is missing
	 * or empty, it gets ours. A pending autoPlayTrack, or else playOnConnect, then starts
	 * playback.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The later checks of audioService against null also cover serviceRef.get() returning
			// null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			progressTracked();

			// When our playlist is paused in the service, the current time is shown steadily, so
			// any blinking started earlier is stopped.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.stop();
			}

			// Check to see if we have an 'active' playlist and if we are different
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// A service playlist with no tracks is treated the same as none, so it is
				// overwritten with ours.
				if (p != null && p.size() != 0)
				{
					// If the service is playing the same playlist, use the service's copy
					if (playlist.isSamePlaylist(p))
					{
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoPlay(isAutoStartEnabled());
						isAutoStartEnabled();
						// If we're displaying it, also make sure the adapter is using it.
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				else
				{
					// The service doesn't have a playlist. Initialize it with ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(isAutoStartEnabled());
				}
				isAutoStartEnabled();

				// Start playing a track if one was requested
				if (autoPlayTrack >= 0)
				{
					// autoPlayTrack takes precedence over playOnConnect. Both are cleared, so a
					// later reconnection after onStop and onStart does not start playback again.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playOnConnect = false;
				}
				else if (playOnConnect)
				{
					playTrackAt(0);
					playOnConnect = false;
				}
			}

			// Initialize shuffle & repeat indicator buttons
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; because playTrackAt binds when serviceBound is false, the
			// next track tap binds again.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, this keeps a reference for the cache tasks and the context
	 * menu actions. It switches the service to the shared cache file and merges this activity's
	 * own cache file into it. Disconnecting clears the flag and infoTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Keep a reference to the service so we can query it
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge(CACHE_FILENAME);
			isAutoStartEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			infoTask = null;
			isAutoStartEnabled();
		}
	};

	/*
	 * Toggles the visibility of the current time.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView == null)
				return;
			if (blinkVisible)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Refreshes the seek bar and current time from the service, then reposts itself one second
	 * later only while the service reports isPlaying, so the loop ends on its own when playback
	 * stops. A position of -1 shows "0:00". Because onStop sets seekBar to null, the next tick
	 * after onStop does not repost.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
				return;
			}
			progressTracked();
		}
	};

	/*
	 * Analytics event key for this activity type.
	 */
	private static String getEventKey()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio503838_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio503838_activity_title);

	    // Inflate the music controls
	    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
	    if (musicControls != null)
	    {
		    musicControls.setLayoutResource(R.layout.music_controls);
		    // -1 is View.NO_ID, so the inflated root keeps the id from its own layout;
		    // onToolbarSwatchReady later finds the controls container by R.id.music_controls.
		    musicControls.setInflatedId(-1);
		    View infs = musicControls.inflate();
		    // When nothing is inflated, the stub is hidden so the layout leaves no empty space.
		    if (infs == null)
		    	musicControls.setVisibility(View.GONE);
	    }

	    // Set up the play/pause buttons and the other controls
	    if (playButton == null)
		{
		    playButton = (ImageButton) findViewById(R.id.play);
	    }
	    if (playButton != null)
	    	playButton.setOnClickListener(this);
	    if (pauseButton == null)
	    	pauseButton = (ImageButton) findViewById(R.id.pause);
	    if (pauseButton != null)
		{
		    pauseButton.setOnClickListener(this);
	    }
	    ImageButton ib;
	    ib = (ImageButton) findViewById(R.id.prev);
	    if (ib != null)
		    ib.setOnClickListener(this);
	    ib = (ImageButton) findViewById(R.id.next);
	    if (ib != null)
		    ib.setOnClickListener(this);
	    ib = (ImageButton) findViewById(R.id.stop);
	    if (ib != null)
		    ib.setOnClickListener(this);
	    ib = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (ib != null)
		    ib.setOnClickListener(this);
	    ib = (ImageButton) findViewById(R.id.indicator_repeat);
	    if (ib != null)
		    ib.setOnClickListener(this);

	    // Set up the playlist view
	    final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    this.recyclerView = recyclerView;
	    // The adapter's changes never alter the RecyclerView's own size, which lets it skip a full
	    // relayout when rows change.
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    // Get overall configuration
	    if (appNameRes == -1)
	    	appNameRes = AppInfo.getAppId(this);

		boolean gettingTrackInfo = false;
		// On recreation this restores the dialog text, the title, the refresh flags and the
		// expandable flag. A parceled pendingItem means a metadata fetch was running, and
		// gettingTrackInfo then makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null)
		{
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved title back also records it in statusText, which refreshPlaybackUi
			// checks before overwriting it.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

	    // Check to see if we were called to auto-play a specific track
		Intent startIntent = getIntent();
		// Only a fresh start reads the auto-play request, so a recreation after rotation does not
		// start the track again.
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		playOnConnect = false;

		// See if we're currently loading or expanding in the playlist manager
		if (!Audio503838_PlaylistManager.isLoadingOrExpanding(this))
		{
		    playlistExpandable = Playlist.isExpandable(this, R.array.Audio503838_track_types, R.array.Audio503838_track_files);
			if (playlistExpandable)
		    {
			    refreshPending = true;
			    // Ask the playlist manager to load the saved playlist. It may be up to a day old,
			    // unless track info is being shown or fetched.
			    long maxAge = !trackInfoShowing && !gettingTrackInfo ? 86400000L : 0L;
			    loadPlaylist(maxAge);
		    }
		    else
		    {
		    	// No, it's not a template so just load it up
			    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
			    // This is the same id that expandPlaylist uses, so both paths give the playlist
			    // one identity for isSamePlaylist.
			    b.path = "Audio503838/playlist_866499_726603_503838";
			    Playlist.PlaylistBuilder tracks = b.addTracks(this, R.array.Audio503838_track_files, R.array.Audio503838_track_titles,
					    R.array.Audio503838_track_descriptions, R.array.Audio503838_track_types);
			    tracks.source = Playlist.PlaylistSource.AUTOMATIC;
			    tracks.shuffleMode = getShuffleMode();
			    tracks.repeatMode = getRepeatMode();
			    tracks.activityClassName = getClass().getName();
			    playlist = tracks.build();
			    setupPlaylistAdapter();
		    }
		}
		else
		{
		    if (savedInstanceState == null)
		    	refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio503838_track_types, R.array.Audio503838_track_files);
		    if (Audio503838_PlaylistManager.isExpanding(this))
			    startRefreshAnimation();
		}

	    // Make the volume keys control the audio playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner ad goes into the content ad layout; onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	    // Get the display orientation
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null)
		    displayRotation = display.getRotation();

		// Set the initial colors from the theme
	    applyToolbarColors(-1);
    }

    /**
     * Sets primaryColor from the given color, or from the toolbar theme's text color when color is
     * -1. If the theme attribute resolves to 0, primaryColor keeps its previous value.
     * secondaryColor is an inactive shade of the primary color from the same theme. Play, pause,
     * previous, next and the text views get the primary color. The shuffle and repeat indicators
     * start in the secondary color, and their update methods switch them to primary when a mode is
     * on.
     */
    private void applyToolbarColors(int color)
    {
    	// If no color is given, take it from the toolbar theme. Otherwise, use the given color.
	    if (color == -1)
	    {
		    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		    if (toolbarTheme != 0)
			    primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
	    }
		else
		{
			primaryColor = color;
		}

    	// The secondary color is the primary color shaded by the toolbar theme, if there is one
	    secondaryColor = primaryColor;
	    // The theme is resolved again because the color == -1 branch is skipped when a color is
	    // given.
	    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    if (toolbarTheme != 0)
		    secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);

	    // Apply it to the various bits
	    ImageView iv;
	    iv = (ImageView) findViewById(R.id.play);
	    if (iv != null)
		    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    iv = (ImageView) findViewById(R.id.pause);
	    if (iv != null)
		    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    TextView tv;
	    tv = (TextView) findViewById(R.id.track_title);
	    if (tv != null)
		    tv.setTextColor(primaryColor);
	    tv = (TextView) findViewById(R.id.time_current);
	    if (tv != null)
		    tv.setTextColor(primaryColor);
	    iv = (ImageView) findViewById(R.id.prev);
	    if (iv != null)
		    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    iv = (ImageView) findViewById(R.id.next);
	    if (iv != null)
		    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    iv = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (iv != null)
		    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    iv = (ImageView) findViewById(R.id.indicator_repeat);
	    if (iv != null)
		    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    tv = (TextView) findViewById(R.id.time_total);
	    if (tv != null)
		    tv.setTextColor(primaryColor);
    }

	/**
	 * A toolbarColor of -1 leaves the controls' background alone. textColor becomes the controls'
	 * primary color, and a textColor of -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if (toolbarColor != -1)
		{
			toolbarBackgroundColor = toolbarColor;
			// The container is found by the id that the inflated controls layout kept.
			LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsContainer != null)
				controlsContainer.setBackgroundColor(toolbarBackgroundColor);
		}
    	applyToolbarColors(textColor);
    }

    /**
     * Reads the player type, starts binding if not yet bound or requested, and registers three
     * local receivers. Each registration is guarded by a null check and undone in onStop, so
     * onStart can run again without registering twice.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();

	    // Get the player type
	    playerType = PodcastPreferences.getPlayerType(this);

	    // Bind to the audio service
	    if (!serviceBound && !bindRequested)
	    {
			bindRequested = true;
	        Intent startIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.START", null, this, AudioService.class);
	        // Player type 0 is sent as is; the field read just above is not used here.
	        startIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
	        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    }

	    // Register to receive audio service messages
	    if (audioServiceReceiver == null)
	    {
	        // LocalBroadcastManager delivers only broadcasts sent inside this process through the
	        // same manager.
	        IntentFilter ifilter = new IntentFilter("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
	        ifilter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        ifilter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
	        ifilter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
	        ifilter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
	        ifilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
		        localBroadcastManager.registerReceiver(audioServiceReceiver, ifilter);
	    }

	    // Register to receive notification of set ringtone events
	    if (setRingtoneReceiver == null)
	    {
	    	IntentFilter rifilter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
	    	rifilter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
	    	rifilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null)
		        localBroadcastManager.registerReceiver(setRingtoneReceiver, rifilter);
	    }

	    // Register to receive playlist manager events
	    if (playlistManagerReceiver == null)
	    {
	    	IntentFilter pmfilter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	pmfilter.addAction("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	pmfilter.addAction("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	pmfilter.addAction("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	pmfilter.addAction("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.ERROR");
	    	pmfilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null)
		        localBroadcastManager.registerReceiver(playlistManagerReceiver, pmfilter);
	    }

		// Runs before any connection, so with no service, or a service on another playlist, the
		// controls show the "no track" state until onServiceConnected refreshes them.
		refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are rechecked when the activity returns from being stopped. An
     * EXPANDED status asks for a new expansion and returns, so no load is sent as well. A SAVED
     * status reloads the file, accepting an age of up to one day, the same limit onCreate uses.
     * Any other status does nothing here.
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio503838_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
     * Stores the list scroll position, along with the playlist's playback state and current index,
     * in the activity's private preferences every time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
	    super.onPause();
    	savePlaybackPosition();
		retainingInstance = false;
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
    protected void onStop()
    {
    	super.onStop();

	    // Save the playlist unless the playlist manager is already saving or expanding it
		if (playlistExpandable && !Audio503838_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

	    // Cancel any pending cache update
	    if (cacheTask != null)
	    {
	    	cacheTask.cancel(true);
	    	cacheTask = null;
	    }

    	// Unbind from the audio player
    	if (serviceBound || bindRequested)
    	{
    		unbindService(playerConnection);
    		serviceBound = false;
	        bindRequested = false;
    	}

	    // Remove the broadcast receiver for audio service messages
	    if (audioServiceReceiver != null)
	    {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }

	    // Remove the broadcast receiver for set ringtone messages
	    if (setRingtoneReceiver != null)
	    {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
	    }

	    // Remove the broadcast receiver for playlist manager messages
	    if (playlistManagerReceiver != null)
	    {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
	    }

	    // Set UI variables so that when we restore, we reload them
	    titleView = null;
	    seekBar = null;

		// This also clears startProgressPending, so a recreated menu does not restart the
		// animation.
		stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
    	// The metadata task is cancelled before super.onDestroy. pendingItem has already been
    	// written by onSaveInstanceState, so clearing it here does not lose it for a recreated
    	// activity.
    	if (metadataTask != null)
    	{
    		metadataTask.cancel(true);
    		metadataTask = null;
    	}
		pendingItem = null;
		if (blinker != null)
			blinker.stop();
		audioService = null;
    	super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// Marks that the activity is being kept across a configuration change; onPause resets the
    	// mark.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
		// Every key written here must match the key onCreate reads. The scroll offset is taken
		// from the live ScrollView only while the dialog is showing; otherwise no offset is stored
		// and onCreate reads 0.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
		super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Stages a playlist with no tracks, carrying the shared path, the saved modes and this class
	 * name, in the manager's current-playlist slot. It then sends the resource array ids and
	 * FILENAME in an EXPAND intent. Because SAVE_AFTER_EXPANDING is true, the result is written to
	 * FILENAME for later loads. The reply arrives as PLAYLIST_EXPANDED, or as an ERROR with
	 * ERROR_EXPANDING, and either one stops the refresh animation that starts here.
	 */
	private void expandPlaylist()
    {
	    // Send an expand message to the playlist manager service
        Intent refreshIntent = new Intent("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio503838_PlaylistManager.class);
	    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
	    b.path = "Audio503838/playlist_866499_726603_503838";
	    b.source = Playlist.PlaylistSource.AUTOMATIC;
	    b.shuffleMode = getShuffleMode();
	    b.repeatMode = getRepeatMode();
	    b.activityClassName = getClass().getName();
	    Audio503838_PlaylistManager.setCurrentPlaylist(b.build());
        refreshIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503838_track_files);
        refreshIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503838_track_titles);
        refreshIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503838_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503838_track_types);
        refreshIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", FILENAME);
        refreshIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshAnimation();
    }

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, so row views are
	 * kept. The scroll position comes from the "listIndex" value that savePlaybackPosition writes.
	 * With the service connected, a pending autoPlayTrack or playOnConnect is handled here.
	 * Without the service the request is left for onServiceConnected.
	 */
	private void setupPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503838));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the scrolled position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		// Start a requested track if the service isn't busy with this playlist
		if (playlist != null && audioService != null)
		{
			// For example, with autoPlayTrack 3 while the service is playing this same playlist,
			// neither condition holds, so nothing starts and autoPlayTrack still becomes -1.
			if (autoPlayTrack >= 0)
			{
				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A requested track starts only when the service is stopped, or paused on a
				// different playlist. Either way the request is used up.
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (playOnConnect)
			{
				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist))
					playTrackAt(0);
			}
			else
				return;
			// Reached only after one of the two requests was checked, so playOnConnect is cleared
			// whether or not a track started.
			playOnConnect = false;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves our playlist's current index first, then hands the whole playlist to the service and
	 * sends its play action with TRACK_INDEX. The adapter lookup only confirms that the index
	 * names a real row. With audioService null, only the index moves. When not bound, the play
	 * intent is also used to bind, and onServiceConnected does the refresh; otherwise the controls
	 * are refreshed here.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Forces refreshPlaybackUi to look the title view up again and rewrite the title
				// for the new track.
				titleView = null;
				if (!serviceBound)
				{
				    bindRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					refreshPlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file shared by every activity that opens the same name; it holds
	 * REPEAT_MODE and PLAYLIST_MODE, while list positions go to getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev726603.app866499.AudioActivity", Context.MODE_PRIVATE);
	}

	/*
	 * Update the user's preferred repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/*
	 * Update the user's preferred list mode, both on our playlist and on the service's.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Only SHUFFLE calls shuffle() here; switching to SEQUENTIAL just sets the flag and
			// makes no reordering call.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null)
		{
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Don't shuffle the service's playlist again if it is equivalent to ours
				if (playlist == null || !p.hasSameOrder(playlist))
					p.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * valueOf either returns a constant or throws for an unknown name, and getString falls back to
	 * "OFF", so the playlist, service and OFF fallbacks run only when getPrefs returns null. The
	 * saved preference therefore wins over the playlist's own mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Use the saved mode. If there is none, use the playlist's mode, then the service's,
		// and finally default to OFF.
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	/**
	 * Works like getRepeatMode: the saved PLAYLIST_MODE, defaulting to SEQUENTIAL, is used
	 * whenever preferences are available, and the fallback chain runs only without them.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Use the saved mode. If there is none, use the playlist's mode, then the service's,
		// and finally default to SEQUENTIAL.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Records the first fully visible row, using 0 when no row is fully visible, for
	 * setupPlaylistAdapter to scroll back to. It also records the playlist's playback state name
	 * and current index when a playlist exists.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == /* RecyclerView.NO_POSITION */ -1)
				position = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
	    MenuItem shareItem;
	    // With showShareMenu the share item is always shown in the toolbar with its icon;
	    // otherwise it is removed.
	    if (showShareMenu)
	    {
		    shareItem = menu.findItem(R.id.share);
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
	    	menu.removeItem(R.id.share);
		// The refresh item exists only when refreshPending is set; keeping a reference lets
		// startRefreshAnimation act on it, and a request made before the menu existed is replayed
		// here.
		if (refreshPending)
		{
	        refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			    startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the saved modes each time
     * the menu is about to show; an unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu sub = null;
        if (item != null)
            sub = item.getSubMenu();
        if (sub != null)
        {
            Playlist.ShuffleMode mode = getShuffleMode();
            int item_id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            item = sub.findItem(item_id);
            if (item != null)
            	item.setChecked(true);
        }

        item = menu.findItem(R.id.repeat_mode);
        sub = null;
        if (item != null)
            sub = item.getSubMenu();
        if (sub != null)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            int item_id = R.id.repeat_mode_off;
            switch (mode)
            {
            default:
            case OFF:
            	break;
            case ONE_TRACK:
            	item_id = R.id.repeat_mode_single;
            	break;
            case ALL_TRACKS:
            	item_id = R.id.repeat_mode_all;
            	break;
            }
            item = sub.findItem(item_id);
            if (item != null)
            	item.setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean result = false;
        // The shuffle cases leave result false, so those items are also passed to the superclass.
        // Repeat items act only with a playlist loaded.
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.repeat_mode_off:
        	if (playlist != null)
            {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		result = true;
            }
			break;
        case R.id.repeat_mode_single:
        	if (playlist != null)
            {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		result = true;
            }
			break;
        case R.id.repeat_mode_all:
        	if (playlist != null)
            {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		result = true;
            }
			break;
        case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
        case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so setupPlaylistAdapter scrolls back to
			// it when the expanded playlist arrives.
			savePlaybackPosition();
			expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
	        result = true;
			break;
        case R.id.stop:
        	if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
	        result = true;
			break;
        case R.id.share:
		{
			// The share text comes from the service's now-playing text when a track is loaded,
			// with the URI appended for remote items, or else from the playlist's current item, or
			// else it just names the app. For example, now-playing "Song" with a remote URI gives
			// the listening_to text for "Song", a space, then the URI.
			String message = "";
			if (audioService != null && audioService.isTrackLoaded())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (message.length() > 0)
						message += " ";
					message += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				message = buildShareText(playlist.getCurrentItem());
			}
			if (message.length() == 0)
				message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
	        result = true;
	        break;
        }
        default:
        	break;
        }

        return result || super.onOptionsItemSelected(item);
    }

	/**
	 * The gate used throughout: the service must exist and hold a playlist that isSamePlaylist as
	 * ours before this screen shows or controls its playback.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The group id of each added item names the action and the item id carries the row index;
	 * onContextItemSelected decodes both. A missing item still gets a generic header and the sound
	 * and share entries, and the ringtone entry appears only on devices with a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu context, int index)
	{
		if (playlist == null)
			return;

		if (playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				context.setHeaderTitle(item.title);
				context.add(AUDIO_URL_CONTEXT_MENU_ID, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				context.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneItem)
            {
	            if (isPhoneCapable())
		            context.add(PERMISSION_REQUEST_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem)
			{
	            context.add(PERMISSION_REQUEST_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem)
			{
	            context.add(PERMISSION_REQUEST_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem)
			{
	            context.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index given when the menu was built; -1 belongs to items not
        // built here.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        switch (item.getGroupId())
        {
        case AUDIO_URL_CONTEXT_MENU_ID:
	        if (playlist != null)
	        {
		        AudioItem audioItem = playlist.getItem(index);
		        if (audioItem != null)
		        {
			        audioItem.type.isLiveStream();
			        pendingItem = audioItem;
			        // showDialog makes onPrepareDialog start the metadata fetch for pendingItem.
			        showDialog(DIALOG_WAIT_FOR_METADATA);
		        }
	        }
			break;
        case PERMISSION_REQUEST_RINGTONE:
	        if (showRingtoneItem)
	        {
				// The sound actions share one chain: if system settings can already be written, go
				// on to the storage permission; if not, send the user to the write-settings screen
				// first, and onActivityResult resumes the chain.
				if (canWriteSettings())
					requestStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
	        }
            break;
        case PERMISSION_REQUEST_NOTIFICATION:
	        if (showNotificationItem)
	        {
				if (canWriteSettings())
					requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
	        }
            break;
        case PERMISSION_REQUEST_ALARM:
	        if (showAlarmItem)
	        {
				if (canWriteSettings())
					requestStoragePermission(PERMISSION_REQUEST_ALARM, index);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
	        }
            break;
        case CONTEXT_MENU_SHARE:
	        if (showShareItem)
	        {
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String message = buildShareText(audioItem);
						if (message.length() == 0)
							message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
	        }
            break;
        // Builds a PLAY intent for the row and wraps it in a PendingIntent that the cache service
        // fires after the download. The intent also carries a second PendingIntent that reloads
        // FILENAME through the manager. Each PendingIntent gets its own IdGenerator request code,
        // so the system keeps them apart rather than reusing one. Only remote tracks that are not
        // live streams qualify.
        case 11:
			// Download the track and play it once the download finishes
			if (playlist != null)
	        {
		        AudioItem audioItem = playlist.getItem(index);
		        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
		        {
					int pendingIntentId = IdGenerator.next();
					Playlist p = playlist;
					String title = audioItem.title;

					// Create an intent to tell AudioService how to play the item
					intent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
					if (p != null)
						intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", p.id);
					intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX", Audio503838_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						intent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", title);
					Intent loadIntent = Audio503838_PlaylistManager.createLoadIntent(this, FILENAME);
			        intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT",
					        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);

					if (autoPlayIntent != null)
					{
						// Start the caching/downloading
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}

						getEventKey();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		        }
	        }
			break;
        // Queues a download without auto-play, directly when bound or through a DOWNLOAD intent
        // when not.
        case 12:
			// Download the track without playing it
			if (playlist != null)
	        {
		        AudioItem audioItem = playlist.getItem(index);
		        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
		        {
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri);
					}
					else
					{
						intent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
						startService(intent);
					}
		        }
	        }
            break;
        // Needs the bound cache service; without it, nothing is cancelled.
        case 13:
			// Cancel the download
			if (playlist != null && audioCacheService != null)
	        {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
	        }
            break;
        case 14:
	        playTrackAt(index);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        case 15:
	        playTrackAt(index);
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop only act when the row is the current track of the playlist the service is
        // playing.
        case 16:
			// Pause the track
			if (audioService != null && isPlayingPlaylist() && playlist.isCurrentIndex(index))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
            break;
        case 17:
			// Stop the track
			if (audioService != null && isPlayingPlaylist() && playlist.isCurrentIndex(index))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
            break;
        // Resets the track's saved progress to 0. For the track now playing, it also seeks the
        // service to 0. The list is redrawn only when something changed, and without a cache
        // service a track that is not playing is left alone.
        case 18:
			// Reset the saved position of the track
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (isPlayingPlaylist() && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress2(playlist.getUri(index), 0);
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress2(playlist.getUri(index), 0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
            break;
        // Deletes the cached file directly, or through a DELETE intent when the cache service is
        // not bound.
        case 19:
			// Delete the downloaded file
	        if (playlist != null)
	        {
		        AudioItem audioItem = playlist.getItem(index);
		        if (audioItem != null)
		        {
			        if (audioCacheService != null)
			        {
				        audioCacheService.deleteFromCache(audioItem.uri);
			        }
			        else
			        {
				        intent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				        intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
				        startService(intent);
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
     * Remembers the type and row, then takes one of three routes. If the permission is already
     * held, the sound is set at once and the pending values are cleared. If a rationale is due, a
     * dialog asks first and OK sends the request with pendingType as its code. Otherwise the
     * request is sent directly with type as its code.
     */
    private void requestStoragePermission(int type, int index)
    {
        // Save these for later
        pendingType = type;
        pendingTrackIndex = index;

        // Check to see whether we need to ask for permission
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showToastDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio503838.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else
        {
	        // Types other than the three request codes set nothing but still clear the pending
	        // values.
	        switch (type)
	        {
	        case PERMISSION_REQUEST_RINGTONE:
		        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
		        break;
	        case PERMISSION_REQUEST_NOTIFICATION:
		        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
		        break;
	        case PERMISSION_REQUEST_ALARM:
		        setAsSound(index, RingtoneManager.TYPE_ALARM);
		        break;
	        }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showToastDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelled)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, handler);
        builder.setNegativeButton(android.R.string.cancel, handler);
        builder.setOnCancelListener(cancelled);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case PERMISSION_REQUEST_RINGTONE:
            // An empty grantResults, as when the request is interrupted, counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSION_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSION_REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending values are cleared on every path, so a later result cannot reuse a stale row.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Remembers the type and row, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package with request code 50; cancel or back clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        // Save these for later
        pendingType = type;
        pendingTrackIndex = index;

        // The user has to grant the write settings permission on a system settings screen
        showToastDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // Send the user to a special settings screen to handle write settings
			        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        // The URI must name this app's own package, because the screen grants the
			        // permission to the package it is given.
			        intent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission is granted at install time and
        // Settings.System.canWrite does not exist, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
        	return Settings.System.canWrite(this);
        else
        	return true;
    }

    /**
     * Clears the task state at once, then posts the dialog work to the handler, which was created
     * with the activity on the main thread, so this may be called from any thread. With
     * ShoutcastInfo, a non-empty song title is added under the item title after a blank line, e.g.
     * "Radio", blank line, "Tune". The shoutcast text lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line. The other tag fields are blanked because live
     * streams carry none here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
		metadataTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog rather than dismiss, so the next request builds a fresh wait
					// dialog and its onPrepareDialog runs again.
					removeDialog(DIALOG_WAIT_FOR_METADATA);
					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String endl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + endl +
									endl + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
    }

	/**
	 * True unless the URL is null or is the one whose last fetch failed.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastFailedHtml);
	}

	/**
	 * Each managed dialog is created once per id and reused. The track info view is kept in
	 * trackInfoView for onPrepareDialog and for saving the scroll offset. Both OK and cancel clear
	 * trackInfoShowing, so a later save does not reopen the dialog. Cancelling the wait dialog
	 * cancels its task and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
    	switch (id)
		{
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							trackInfoShowing = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							trackInfoShowing = false;
						}
					}).create();
			break;
		case DIALOG_WAIT_FOR_METADATA:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
	        	@Override
	        	public void onCancel(DialogInterface dialog)
	        	{
	        		if (metadataTask != null)
	        		{
	        			metadataTask.cancel(true);
	        			metadataTask = null;
	        			pendingItem = null;
	        			removeDialog(DIALOG_WAIT_FOR_METADATA);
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
	 * Runs on every showDialog, including when the system restores managed dialogs after
	 * recreation. For track info, it fills five sections. For the wait dialog, it starts the fetch
	 * that matches pendingItem: a live stream goes to MetadataFetchTask unless its URL failed last
	 * time, an asset goes to AssetMetadataTask, and anything else goes to StreamInfoTask. With no
	 * pendingItem, the wait dialog is just removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
    	if (id == DIALOG_TRACK_INFO)
		{
			if (trackInfoShowing && trackInfoView != null)
			{
				TextView tv;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						tv.setText(getString(R.string.track_has_no_title));
                    else
						tv.setText(trackInfoTitle);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, rule line and text only when its value is
				// non-empty and otherwise hides all three with GONE; the same pattern repeats for
				// album, year, shoutcast and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Restore the scroll position once the dialog is laid out
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog is laid out; before
						// layout the view has no content height to scroll into.
						if (sv != null)
							sv.post(new Runnable()
							{
								@Override
								public void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_WAIT_FOR_METADATA)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Only get the metadata if this URL didn't fail last time
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback()
						{
							@Override
							public void onShoutcastInfo(ShoutcastInfo info)
							{
								// A null result records the URL as failed so the next request
								// skips the network, and the dialog still opens with the item's
								// own title and description.
								if (info == null)
								{
									lastFailedHtml = item.uri;
									info = ShoutcastInfo.empty();
								}
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int code)
							{
								// onShoutcastInfo(null) follows and remembers the URL.
							}
						});
						metadataTask = fetchTask;
						fetchTask.execute(new String[]{ item.uri });
						return;
					}
					// A URL that failed last time opens the dialog at once with empty stream info.
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingItem = item;
				TrackInfoCallback callback = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						metadataTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_WAIT_FOR_METADATA);
									if (info != null)
									{
										// The playlist's own title wins over the tag title; the
										// tag title is used only when the item has none.
										if (item.title != null && item.title.length() > 0)
											trackInfoTitle = item.title;
										else
											trackInfoTitle = info.title;
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
									}
									else
									{
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
									}
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					metadataTask = assetTask;
					try
					{
						// Compute the full asset name for the track
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null
						// or empty folder opens "a.mp3".
						String s = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(s) });
						return;
					}
					catch (IOException e)
					{
						// openFd throws for a missing asset and for one stored compressed. The
						// dialog still opens, showing only the item's title and description.
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_WAIT_FOR_METADATA);
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask streamTask = new StreamInfoTask(callback);
				metadataTask = streamTask;
				streamTask.execute(new String[]{ item.uri });
				return;
			}
			// Posted rather than removed directly because this runs inside the dialog's own
			// prepare step.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_WAIT_FOR_METADATA);
					}
				});
			}
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // Request code 50 is the write-settings screen. resultCode is not consulted;
            // canWriteSettings is asked again instead. If settings can now be written and a
            // request is pending, the chain continues to the storage permission; otherwise the
            // pending values are cleared.
            case 50:
                if (canWriteSettings())
                {
                	if (pendingType != -1 && pendingTrackIndex != -1)
                		requestStoragePermission(pendingType, pendingTrackIndex);
                }
                else
                {
	                pendingType = -1;
	                pendingTrackIndex = -1;
                }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A null TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE hides ringtone
     * options.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that a ringtone is only set on a phone, with
     * a toast for each failure. The copying is then left to SetRingtoneService along with the
     * item, the playlist folder and the type, and the service reports back by local broadcast.
     */
    private void setAsSound(int index, int type)
    {
    	String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        if (playlist != null)
	        {
	            AudioItem item = null;
	            if (playlist.isValidIndex(index))
	            	item = playlist.getItem(index);
	            if (item != null)
	            {
		            if (item.type.isLiveStream())
		            {
		                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		                return;
		            }
		            if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
		            {
		                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		                return;
		            }

		            // Send the request to the SetRingtoneService which will do it in the background
		            Intent intent = new Intent(this, SetRingtoneService.class);
		            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", item);
		            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", type);
		            startService(intent);
	            }
	            else
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        }
	        else
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	    else
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; every caller in this
     * class passes one of those three.
     */
    private String getRingtoneTypeName(int type)
    {
    	String result;
    	switch (type)
    	{
    	case RingtoneManager.TYPE_RINGTONE:
    		result = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		result = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		result = getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return result;
    }

	/**
	 * The details in parentheses are joined with ", ". For example, title "Song" with artist
	 * "Band" and album "Live" gives "Song (Band, Live)", and a URL follows after a space when the
	 * item shows it. Without a title, the URL alone is used. A non-empty result is wrapped in the
	 * listening_to string; an empty one is returned as is.
	 */
	private String buildShareText(AudioItem item)
	{
		String item_title = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				boolean artist_valid = artist != null && artist.length() > 0;
				String album = item.album;
				boolean album_valid = album != null && album.length() > 0;
				String year = item.year;
				boolean year_valid = year != null && year.length() > 0;
				if (artist_valid || album_valid || year_valid)
				{
					item_title = title + " (";
					if (artist_valid)
					{
						item_title += artist;
						if (album_valid)
							item_title += ", " + album;
						if (year_valid)
							item_title += ", " + year;
					}
					else if (album_valid)
					{
						item_title += album;
						if (year_valid)
							item_title += ", " + year;
					}
					else if (year_valid)
						item_title += year;
					item_title += ")";
				}
				else
					item_title = title;
				if (item.isRemote())
				{
					if (item_title.length() > 0)
						item_title += " ";
					item_title += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					item_title = item.uri;
			}
		}
		return item_title.length() > 0 ? getString(R.string.listening_to, item_title) : item_title;
    }

    @Override
    public void onClick(View view)
    {
    	if (view == null)
    		return;
		int id = view.getId();
	    // Play hands our playlist to the service and plays its current index, or index 0 with no
	    // playlist. The service is only asked for its pause or stop action.
	    if (id == R.id.play)
	    {
	        if (audioService != null)
	        {
	        	audioService.setPlaylist(playlist);
	        	audioService.startPosition = 0;
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
	            startService(intent);
	            getEventKey();
	            getActivityTitleForAnalytics();
	        }
	    }
	    else if (id == R.id.pause)
	    {
	        if (audioService != null)
	        {
	            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        }
	    }
	    else if (id == R.id.stop)
	    {
	        if (audioService != null)
	        {
	            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        }
	    }
	    else if (id == R.id.prev)
	    {
	    	// Previous and next go through the service only while it plays our playlist. Otherwise
	    	// they just move our playlist's cursor and redraw the list, without starting playback.
	    	if (isPlayingPlaylist())
	        {
		        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	            startService(intent);
	        }
	    	else
	    	{
	    		if (playlist != null)
	    		{
	    			playlist.previous();
		    		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null)
		    			adapter.notifyDataSetChanged();
	    		}
	    		else
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
	    }
	    else if (id == R.id.next)
	    {
	    	if (isPlayingPlaylist())
	    	{
		        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	            startService(intent);
	    	}
	    	else
	    	{
	    		if (playlist != null)
	    		{
	    			playlist.next(Playlist.AdvanceReason.MANUAL);
		    		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null)
		    			adapter.notifyDataSetChanged();
	    		}
	    		else
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
	    }
	    else if (id == R.id.indicator_shuffle)
	    {
	        Playlist.ShuffleMode mode = getShuffleMode();
	        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        else
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
	    else if (id == R.id.indicator_repeat)
	    {
		    // Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back to
		    // OFF.
		    Playlist.RepeatMode mode = getRepeatMode();
		    switch (mode)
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

    /**
     * If the refresh item is not built yet, or was removed because refreshPending is false, the
     * request is kept in startProgressPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation()
    {
    	if (refreshMenuItem != null)
		{
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressPending = false;
		}
		else
	    	startProgressPending = true;
    }

    private void stopRefreshAnimation()
    {
    	if (refreshMenuItem != null)
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	startProgressPending = false;
    }

    /**
     * Looks the seek bar up on every call, because onStop clears it, and returns early if the
     * controls are missing. While the service plays our playlist, it syncs the bar's maximum,
     * position, time labels and title from the service, starts progressUpdater when playing and
     * wires user seeks. In every other case the controls are reset to a disabled bar, "0:00", the
     * no_track title and a blinking time, and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
	    if (seekBar == null)
	    	return;

	    // The service may be playing some other playlist than ours
	    if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when the view was reset, no title has been set, or it
                // still says no_track, so an error message set by the receiver is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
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
                if (audioService.isPlaying())
                	seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
                seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only while our playlist is still the one
                    // playing; progress set by code also fires this listener.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingPlaylist())
                        	audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            setPlayButtonsVisible(audioService.isPlaying());
            return;
        }

	    // No audio service or not playing the playlist
	    seekBar.setEnabled(false);
	    seekBar.setProgress(0);
	    setPlayButtonsVisible(false);
	    setCurrentTimeText("0:00");
	    setTotalTimeText("0:00");
	    setTrackTitle(getString(R.string.no_track));
	    startBlinking();
	    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    if (adapter != null)
	    	adapter.notifyDataSetChanged();
    }

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand instead. maxAge is in milliseconds.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.action.LOAD", null, this, Audio503838_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.action.SAVE", null, this, Audio503838_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", FILENAME);
		// The intent carries only the file name, so the playlist must be placed in the manager's
		// slot before the service starts.
		Audio503838_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * true means playback is running: pause is shown and play hidden. It is forced to false unless
	 * the service plays our playlist, and exactly one of the two buttons is visible afterwards.
	 */
	private void setPlayButtonsVisible(boolean visible)
	{
		if (visible && isPlayingPlaylist())
			visible = true;
		else
			visible = false;
		if (playButton == null)
		{
		    playButton = (ImageButton) findViewById(R.id.play);
		}
	    if (playButton != null)
	    {
			if (visible)
			    playButton.setVisibility(View.GONE);
			else
			    playButton.setVisibility(View.VISIBLE);
	    }
	    if (pauseButton == null)
	    	pauseButton = (ImageButton) findViewById(R.id.pause);
	    if (pauseButton != null)
	    {
			if (visible)
			    pauseButton.setVisibility(View.VISIBLE);
			else
			    pauseButton.setVisibility(View.GONE);
		}
	}

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
	        // SHUFFLE keeps whatever drawable is set and only tints it with the primary color;
	        // every other mode resets the icon and tints it with the secondary color.
	        switch (mode)
	        {
	        case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		        ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
	        case SHUFFLE:
	    		ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	            break;
	        default:
	        	ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		        ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		        break;
	        }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
	        switch (mode)
	        {
	        // ONE_TRACK gets its own icon; OFF and ALL_TRACKS share the plain repeat icon and
	        // differ in tint.
	        case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        	iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	            break;
	        case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    		iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	            break;
	        case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
	    		iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	            break;
	        default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	            break;
	        }
        }
    }

    /**
     * One Toast is reused and its text replaced, so rapid toggles update the message on screen
     * instead of queueing new toasts.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        if (toast != null)
	        {
		        toast.setText(s);
		        toast.show();
	        }
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

	private void setTrackTitle(String s)
	{
		// statusText is updated even when the view is missing, so saved state and the no_track
		// comparisons see the last text requested.
		statusText = s;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(s);
	}

	private void startBlinking()
	{
	    // Blinking starts only once the current time view has been found; it starts from visible.
	    if (blinker != null && currentTimeView != null)
	    {
	        blinker.start();
	        currentTimeView.setVisibility(View.VISIBLE);
	    }
	}

	/*
	 * Whether the cached file at the given path exists.
	 */
	private static boolean isCachedFile(Audio503838 activity, String path)
	{
		return activity.audioCacheService != null && path != null && path.length() > 0
				&& new File(activity.audioCacheService.getLocalPath(path)).exists();
	}

	/*
	 * Hands a newly loaded playlist to the service, keeping the service's current track and state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				if (!current.matches(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
						return;
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					// An index not found in the new list, -1, leaves the new playlist's current
					// index as loaded.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private static boolean refreshRequested()
	{
		return true;
	}

	private static boolean progressTracked()
	{
		return false;
	}

	private static boolean nowPlayingTracked()
	{
		return true;
	}

	private static boolean isAutoStartEnabled()
	{
		return false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles manager results. LOADED and EXPANDED install the manager's playlist with the saved
	 * modes, sync it into the service and rebuild the adapter. NOT_LOADED falls back to expanding.
	 * ERROR reads a PlaylistStatus name from the STATUS extra. PLAYLIST_SAVED is registered but
	 * has no branch, so it is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String status;
			String action = intent.getAction();
			if ("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Give the service the new playlist if it has none or is showing the same one
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio503838_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded playlist back through the manager, with the modes just
					// applied.
					savePlaylist();
					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshRequested();
					refreshPlaybackUi();
					progressTracked();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.stop();
					}
					isAutoStartEnabled();
				}
			}
			else if ("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist, so ask the playlist manager to expand it
				expandPlaylist();
			}
			else if ("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as for a load, minus the save, because the expand request already
				// asked the manager to save after expanding.
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio503838_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isAutoStartEnabled();
				}

				// Stop the refresh animation
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev726603.app866499.Audio503838.PlaylistManager.broadcast.ERROR".equals(action))
			{
				status = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf needs the exact name of a PlaylistStatus constant; only
					// ERROR_EXPANDING changes the screen, by stopping the refresh animation.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);

					switch (statusValue)
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isAutoStartEnabled();
		}
	}

	/**
	 * Every service broadcast is ignored unless the service plays our playlist, errors included.
	 * State changes update the title, the buttons, the seek bar and the blinking, then redraw the
	 * list so row states follow. Position changes update the bar and time, now-playing changes
	 * update the title, and errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        if (!isPlayingPlaylist())
	        	return;
	        if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action))
	        {
	            String s = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
	            intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
	            switch (AudioService.PlaybackState.valueOf(s))
	            {
	            // Preparing already shows the pause button and blinks the time until playback
	            // reports Playing.
	            case Preparing:
	            	if (audioService != null)
	            	    setTrackTitle(audioService.getNowPlayingText());
		            setPlayButtonsVisible(true);
	                startBlinking();
	                if (seekBar != null)
	                	seekBar.setProgress(0);
	                setCurrentTimeText("0:00");
	                break;
	            case Stopped:
	                if (seekBar == null)
	                    seekBar = (SeekBar) findViewById(R.id.seekbar);
	                if (seekBar != null)
	                    seekBar.setProgress(0);
	                setCurrentTimeText("0:00");
	                setPlayButtonsVisible(false);
	                startBlinking();
	                // When playback stops, the title is blanked unless it already says no_track.
	                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	                	setTrackTitle("");
	                break;
	            case Playing:
	                refreshRequested();
	                // A full refresh restarts progressUpdater for the new playing state.
	                refreshPlaybackUi();
	            	setPlayButtonsVisible(true);
	                startBlinking();
	                break;
		        case Paused:
				    setPlayButtonsVisible(false);
					if (blinker != null)
						blinker.stop();
				    break;
		        default:
		            break;
	            }
		        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null)
				    adapter.notifyDataSetChanged();
	        }
	        else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action))
	        {
	            if (seekBar != null)
	            {
	                int position = intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(position);
	                setCurrentTimeText(TimeFormatter.format(position));
	            }
	            else
	                progressTracked();
	        }
	        else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        {
	            nowPlayingTracked();
	            String nowPlayingText = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");
		        // Empty text shows no_track; while stopped, incoming text is blanked unless the
		        // title already says no_track.
		        if (nowPlayingText == null || nowPlayingText.length() == 0)
		        	nowPlayingText = getString(R.string.no_track);
		        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
				        statusText != null && !statusText.equals(getString(R.string.no_track)))
		        	nowPlayingText = "";
				setTrackTitle(nowPlayingText);
	        }
	        else if (!"com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action)
			        && "com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action))
		    {
	            String errorMessage = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
		        if (errorMessage != null)
		        	setTrackTitle(errorMessage);
		    }
		}
	}

	/**
	 * Brings the cache state of the playlist items up to date with the files on disk and the
	 * playback state of the service.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Every member access goes through host, so it must be set before execute.
		 */
		Audio503838 host;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			// The list is redrawn only for an uncancelled run that changed at least one cache
			// entry.
			if (!isCancelled() && updated && host.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist playlist = host.playlist;
			boolean updated = false;
			// Needs both a playlist and the bound cache service. With the player service present,
			// each cached item's file state is checked, queued downloads are resumed, stale
			// playing states are reset, and the current track gets its live state. Without it,
			// only the file checks run. isCancelled is tested before each item, so cancel stops
			// the loop between items.
			if (playlist != null && host.audioCacheService != null)
			{
				boolean useCache = CacheSettings.isCacheEnabled();
				boolean queueDownloads = CacheSettings.isAutoDownload();
				if (host.audioService != null)
				{
					boolean playingFromPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() takes the place
					// of the current item, and playingFromPlaylist being false keeps the
					// current-track branch from running.
					AudioItem currentItem = playingFromPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

					int size = host.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = host.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentItem);
						// See if this item is in the cache
						if (host.audioCacheService.hasItem(url))
						{
							// Make sure a downloaded file still exists
							CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
							// A downloaded flag whose file is gone, or with caching turned off, is
							// cleared. A DOWNLOADED state without the flag gets the flag when the
							// file exists, and is reset to NONE when it does not.
							if (cacheItem.downloaded)
							{
								if (!(useCache && isCachedFile(host, cacheItem.fileName)))
								{
									host.audioCacheService.setDownloadedFlag(url, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (useCache && isCachedFile(host, cacheItem.fileName))
									host.audioCacheService.setDownloadedFlag(url, true);
								else
									host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								updated = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, a QUEUED remote item that is not a live
							// stream is queued again; a PLAYING or STREAMING entry that is no
							// longer the current track of our playlist becomes STOPPED.
							if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED)
							{
								// Queue the download again
								if (item.isRemote() && !item.type.isLiveStream())
									host.audioCacheService.download(item.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!playingFromPlaylist || !isCurrentTrack))
							{
								// Not the current track any more, so mark it as stopped
								host.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// Update the state of the current track
						if (playingFromPlaylist && isCurrentTrack)
						{
							if (host.audioService.isPlaying())
							{
								if (host.audioService.isStreaming())
									host.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								else
									host.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							}
							else
							{
								// A current track that is neither playing nor paused, such as a
								// stopped one, keeps its status and does not count as an update.
								if (!host.audioService.isPaused())
									continue;
								host.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							}
							updated = true;
						}
					}
				}
				else
				{
					int size = host.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = host.playlist.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						// See if this item is in the cache
						if (host.audioCacheService.hasItem(url))
						{
							// Make sure a downloaded file still exists
							CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
							// Same file checks as above; entries whose flag matches the file on
							// disk are skipped without counting as an update.
							if (cacheItem.downloaded)
							{
								if (useCache && isCachedFile(host, cacheItem.fileName))
									continue;
								host.audioCacheService.setDownloadedFlag(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (useCache && isCachedFile(host, cacheItem.fileName))
									host.audioCacheService.setDownloadedFlag(url, true);
								else
									host.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
							updated = true;
						}
					}
				}
			}
			else if (host.playlist != null)
			{
				AudioCacheService audioCacheService = host.audioCacheService;
			}
			return new Boolean(updated);
		}
	}
}
