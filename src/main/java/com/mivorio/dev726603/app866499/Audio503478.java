/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and controls playback through a
 * bound AudioService. onCreate builds the playlist in one of two ways. It either builds it
 * directly from resource arrays, or it asks Audio503478_PlaylistManager to load or expand a JSON
 * playlist file; the manager reports back through local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the player service and registers three receivers, and onStop unbinds and
 * unregisters them, so the code that relies on the service checks audioService for null. Row
 * context menus can set a track as a ringtone, notification or alarm sound (after storage and
 * write-settings permission steps), share text, manage cached downloads, or open a track info
 * dialog filled by background metadata tasks.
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
import android.graphics.Color;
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

/**
 * The activity implements the view click listener, the row click listener and the row context menu
 * listener itself, so refreshPlaylistAdapter passes this same object to PlaylistAdapter for all
 * three roles.
 */
public class Audio503478 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean featureEnabled = true;

	private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable()
	{
		// sharedHelper is static, so every instance of this activity delegates the parent check to
		// the same helper, passing the "material" key.
		return sharedHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio503478_activity_title);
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

	/**
	 * The override has an empty body and does not call the superclass version, so nothing runs
	 * when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	private LocalBroadcastManager localBroadcastManager;
	private Audio503478.CacheSyncTask cacheSyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fetched here because onStart and onStop register and unregister every receiver through
		// this manager, and onCreate always runs before onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio503478_activity_title);

		//Setup the music controls panel.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls panel keeps whatever id its own layout
			// root declares instead of being given a new one.
			stub.setInflatedId(-1);

			View v = stub.inflate();

			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every playback state change. The other control buttons only need
		// this activity as their click listener, and onClick tells them apart by view id.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// prev, next, stop, shuffle and repeat all route to onClick(View). A button that is
		// missing from the inflated layout is simply left without a listener.
		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.stop);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		//Setup the recycler view playlist.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Set before the layout manager and adapter are attached; refreshPlaylistAdapter attaches
		// the adapter later, once a playlist exists.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 means the theme index has not been resolved yet. The resolved app id is later passed
		// to AppInfo.getAppName to build fallback share text.
		if (themeIndex == -1)
		{
			themeIndex = AppInfo.getAppId(this);
		}

		//Initialize some values to their defaults.
		boolean trackInfoRetained = false;

		//Restore the state from any saved instance state.
		if (savedInstanceState != null)
		{
			// trackInfoRetained becomes true if the info dialog was showing when the state was
			// saved, or (just below) if a track info fetch was still pending. Either case lifts
			// the age limit when the playlist is reloaded.
			trackInfoRetained = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoRetained;
			lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_STATE_LAST_BAD_7_HTML);
			// pendingTrack is written to the bundle only while a metadata fetch is running, so a
			// non-null value here means the fetch was interrupted by recreation.
			pendingTrack = (AudioItem)savedInstanceState.getParcelable(SAVED_INSTANCE_STATE_GETTING_TRACK_INFO);

			if (pendingTrack != null)
			{
				trackInfoRetained = true;
			}

			trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_INSTANCE_STATE_STATUS_TEXT);

			if (statusText != null)
			{
				// The saved title is shown at once, so the controls panel does not flash the
				// no-track text before the service reconnects.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
		}

		//Check for any auto-play data from the intent.
		Intent intent = getIntent();

		// Only a fresh launch reads AutoPlayTrack, so recreating the activity (for example after a
		// rotation) does not start the track again. -1 means no auto-play. The index is consumed
		// by whichever of onServiceConnected or refreshPlaylistAdapter first finds both a playlist
		// and a service.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Both onServiceConnected and refreshPlaylistAdapter start track 0 only when this flag is
		// true and no explicit auto-play index was given.
		autoStartPending = false;

		// When the manager is idle, this activity starts the load itself. When the manager is
		// busy, its result arrives later through PlaylistManagerReceiver, which onStart registers.
		if (!Audio503478_PlaylistManager.isLoadingOrExpanding(this))
		{
			//Check to see if we have playlist data.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio503478_track_types, R.array.Audio503478_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				//If the track info dialog is being displayed or track info was being retrieved, load without an age limit.
				final long maxAgeInMs = (!showingTrackInfo && !trackInfoRetained) ? 86400000L : 0L;
				// Passed to the manager as MAX_AGE_MILLISECS. 86400000 ms is 24 hours, and 0 drops
				// the limit while track info is involved.
				loadPlaylist(maxAgeInMs);
			}
			else
			{
				//Populate the playlist from the array of audio track info.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The path is built from the activity name and PLAYLIST_ID. expandPlaylist uses
				// the same path, so playlists built either way carry the same path.
				builder.path = "Audio503478/" + PLAYLIST_ID;
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio503478_track_files, R.array.Audio503478_track_titles, R.array.Audio503478_track_descriptions, R.array.Audio503478_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat modes come from the shared preferences file through
				// getShuffleMode and getRepeatMode, so they survive restarts.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = this.getClass().getName();
				playlist = trackBuilder.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// With a saved state, playlistExpandable and needRefreshAction were already restored
			// above. They are recomputed only on a fresh launch.
			if (savedInstanceState == null)
			{
				//Only fetch the playlist info if no instance state data was saved.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio503478_track_types, R.array.Audio503478_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the options menu does not exist yet, showRefreshAction only sets
			// startProgressWhenReady, and onCreateOptionsMenu expands the refresh item later.
			if (Audio503478_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		//Initialize the audio stream to be the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);

		//Get the current screen orientation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// The rotation is kept in lastRotation when a default display is available; otherwise
		// lastRotation stays at -1.
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		//Apply the color theme.
		applyColorTheme(Color.WHITE);
	}

	/**
	 * Color.WHITE works as a marker: instead of tinting white, the active tint is read from the
	 * toolbar theme's text color, and any other value is used directly. If the toolbar_theme
	 * attribute resolves to 0, activeTint keeps its previous value, which starts as 0xDFFFFFFF.
	 * The inactive tint is then derived from the active tint.
	 */
	private void applyColorTheme(int baseTint)
	{
		//Initialize the UI color theme.
		if (baseTint == Color.WHITE)
		{
			int styleResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			// resolveResourceId returns 0 when the theme does not define toolbar_theme. This check
			// stops getThemedContext from being called with an invalid style.
			if (styleResourceId != 0)
			{
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResourceId));
			}
		}
		else
		{
			activeTint = baseTint;
		}

		//Create a "faded" inactive tint.
		inactiveTint = activeTint;
		// inactiveTint starts equal to activeTint, so the indicators are not faded when the theme
		// attribute is missing.
		int styleResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (styleResourceId != 0)
		{
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleResourceId), activeTint);
		}

		//Apply the color theme to image views.
		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(activeTint);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(activeTint);
		}

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		// The shuffle and repeat indicators start with the inactive tint. updateShuffleIcon and
		// updateRepeatIcon switch them to the active tint when their mode is on.
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(activeTint);
		}
	}

	/**
	 * A white toolbar swatch leaves the controls background unchanged. The text color is then
	 * passed to applyColorTheme, where white again means "derive from the toolbar theme" and any
	 * other color becomes the active tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if (toolbarColor != Color.WHITE)
		{
			controlsColor = toolbarColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(controlsColor);
			}
		}

		applyColorTheme(textColor);
	}

	/**
	 * Always returns "audio_event", since "Audio" lower-cased is "audio".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * -1 until onCreate resolves it through AppInfo.getAppId; used only as the argument to
	 * AppInfo.getAppName.
	 */
	int themeIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int controlsColor;
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
	 * onStop. bindRequested covers the gap between bindService and the connection callback.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * This is the playlist the activity shows. After onServiceConnected or a manager broadcast, it
	 * may be the same instance the service holds.
	 */
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * statusText is the last text passed to setTrackTitle. It is saved in the instance state and
	 * compared against the no_track string to decide whether a title may be overwritten.
	 */
	private String statusText;
	/**
	 * titleBlinker flips this flag on every tick to alternate the current time view between
	 * visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created when the activity object is constructed, so posted runnables run on that thread's
	 * looper. The showTrackInfo and dialog removal posts depend on this.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private int autoPlayTrackIndex = -1;
	private boolean playlistExpandable;
	private boolean autoStartPending;
	private boolean retainingInstance;

	/**
	 * Receives the AudioService instance, adopts or seeds the service playlist, then carries out
	 * any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			// The service instance comes from the binder's reference; the code below checks
			// audioService for null before using it.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			//Reapply the blinker after the UI has been refreshed.
			if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (titleBlinker != null)
				{
					titleBlinker.start();
				}
			}

			//If auto-play was requested, start playing now that the service has been connected.
			if ((playlist != null) && (audioService != null))
			{
				// If the service already holds a non-empty playlist, the activity adopts that
				// instance only when isSamePlaylist matches, so the service's current track and
				// order are kept. A service playlist that differs is left alone. A missing or
				// empty one is replaced by the activity's playlist.
				Playlist serviceQueue = audioService.getPlaylist();

				if ((serviceQueue != null) && (serviceQueue.size() != 0))
				{
					//The service has a playlist. Adopt it if it is the same playlist.
					if (playlist.isSamePlaylist(serviceQueue))
					{
						// From here on, the activity and the service share one Playlist object, so
						// index and order changes on either side are seen by both.
						playlist = serviceQueue;
						// Every handoff to the service resets startPosition to 0 and turns off
						// auto-play, so an earlier request cannot resume at an old position.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(serviceQueue);
						}
					}
				}
				else
				{
					//We have no current playlist stored in the service, or the playlist is empty. Store our current playlist.
					audioService.setPlaylist(playlist);
					// The activity's playlist was just given to the service, so a later play
					// request starts from the beginning of the track.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				//Now perform the actual desired action.
				if (autoPlayTrackIndex >= 0)
				{
					//When auto-playing, specify the track index to start.
					playTrack(autoPlayTrackIndex);

					//Disable the attempt to auto-play another track.
					autoPlayTrackIndex = -1;

					//Disable the auto-start as well.
					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					//When just auto-starting, start with the first track in the playlist.
					playTrack(0);

					//Disable the next auto-start attempt
					autoStartPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared here. The audioService reference is kept until onDestroy
		// sets it to null.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Returns true when the service currently holds a playlist that isSamePlaylist matches to this
	 * activity's playlist, whether or not audio is actually playing. Returns false if either side
	 * is null.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isCurrent = false;

		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if ((playlist.isSamePlaylist(servicePlaylist)))
			{
				isCurrent = true;
			}
		}

		return isCurrent;
	}

	/**
	 * On connect, this stores the cache service, points it at audio_cache.dat and merges entries
	 * from CACHE_FILENAME_OLD. A disconnect clears the bound flag and the cache session.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			// cacheService is the object that the context menu actions and CacheSyncTask use. When
			// it is null, those actions fall back to sending intents to AudioCacheService, and
			// action 13 does nothing.
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			//Set the filename used for caching.
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge(CACHE_FILENAME_OLD);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// cacheService itself is not cleared here, only the flag and cacheSession.
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Shows the refresh progress now if the menu item exists. Otherwise it records the request in
	 * startProgressWhenReady, which onCreateOptionsMenu and onSaveInstanceState carry forward.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears startProgressWhenReady, so a refresh that ends before the menu is created does
	 * not show progress later.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Binds the player service and registers the receivers for service state, ringtone results and
	 * playlist manager results. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read from PodcastPreferences again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		//If the service is not currently bound, attempt to bind it.
		if ((!serviceBound) && (!bindRequested))
		{
			// bindRequested blocks a second bindService while one is still pending, for example
			// when onStart runs again before onServiceConnected. Only onStop resets it, when it
			// unbinds a bound or pending connection.
			bindRequested = true;
			// The bind intent carries the START action and player type 0. playTrack reuses its own
			// PLAY intent when it needs to bind.
			Intent intent = new Intent("com.mivorio.dev726603.app866499.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
			// asynchronously in onServiceConnected, so audioService is not set by the time onStart
			// finishes.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		//Register to get service status broadcast messages.
		if (audioServiceReceiver == null)
		{
			// Registered with LocalBroadcastManager, so only broadcasts that AudioService sends
			// in-process through the same manager reach this receiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		//Register to get ringtone broadcast messages.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		//Register to get playlist management broadcast messages.
		if (playlistManagerReceiver == null)
		{
			// Covers the manager's load, save and expand results plus its error broadcast.
			// PlaylistManagerReceiver dispatches on the action string.
			IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		//Make sure the player UI has been initialized.
		refreshPlayerUi();
	}

	/**
	 * Runs only when the activity comes back from the stopped state. If the manager finished an
	 * expansion while the activity was stopped, the activity asks for the expansion again. If the
	 * manager saved the playlist, it reloads the file with the 24-hour limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.refresh();

			//Check if the playlist manager's active playlist is expanded or saved.
			PlaylistStatus status = Audio503478_PlaylistManager.getStatus(this);

			// Any other manager status leaves the current playlist unchanged.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeInMs = 86400000L;
				loadPlaylist(maxAgeInMs);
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
	 * Saves the scroll position and selection on every pause, so refreshPlaylistAdapter can
	 * restore them after a restart.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the first completely visible row and, when a playlist exists, its playback state
		// and current index in the activity-private preferences.
		savePlaylistPosition();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
	}

	/**
	 * Order matters here. The expandable playlist is saved before anything else is torn down, then
	 * the sync task is cancelled, the service is unbound and all three receivers are unregistered.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		//Save the playlist if it is expandable and the playlist manager has not saved it.
		if (playlistExpandable && !Audio503478_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// cancel(true) may interrupt the background loop. isCancelled() stops the track loop
		// early, and onPostExecute skips the adapter refresh.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		//Unbind the service if it's bound or a bind is pending.
		if (serviceBound || bindRequested)
		{
			// unbindService is called for a pending bind as well as a completed one, so a
			// connection that was requested but never delivered is also released.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		//Unregister the service status listener.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		//Unregister the ringtone service status listener.
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		//Unregister the playlist manager status listener.
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		//Clear the views since the UI will be gone.
		titleView = null;
		// titleView and seekBar are cleared because the UI is gone. setTrackTitle, refreshPlayerUi
		// and the Stopped broadcast branch look them up again with findViewById. currentTimeView
		// and totalTimeView stay cached.
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels any metadata task so its callback cannot show a dialog on a destroyed activity, and
	 * stops the blinker before the service reference is dropped.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrack = null;
		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Set when the system keeps a non-configuration instance for recreation; onPause resets it to
	 * false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Starts the manager's EXPAND action. The result comes back as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and the refresh progress is shown while the manager works.
	 */
	private void expandPlaylist()
	{
		//Start the background playlist loader to expand the playlist, and save the expanded playlist.
		Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio503478_PlaylistManager.class);

		// This builder adds no tracks, only the path, modes and activity name. The manager expands
		// the tracks itself from the resource ids passed below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio503478/" + PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();

		// Stored on the manager before startService, because the EXPAND intent does not carry the
		// playlist.
		Audio503478_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503478_track_files);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503478_track_titles);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503478_track_descriptions);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503478_track_types);
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503478_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the expanded result to
		// Audio503478_playlist.json itself. This is why the PLAYLIST_EXPANDED branch of the
		// receiver does not call savePlaylist.
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Called after startService so the progress indicator reflects a request that has already
		// been sent.
		showRefreshAction();
	}

	/**
	 * Builds the toolbar menu. The share item is always shown as an action or removed, and the
	 * refresh item is kept only when the playlist can be expanded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		//Inflate the base menu.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		//Set the visibility of the share menu item based on the activity setting.
		if (shareActionEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null)
			{
				//Make the share action item always display in the action bar.
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			//Remove the share item from the menu.
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is what showRefreshAction and hideRefreshAction expand and collapse. It
		// is null whenever no refresh item exists.
		if (needRefreshAction)
		{
			// A show request that arrived before the menu existed (startProgressWhenReady) is
			// applied now that the item is available.
			refreshMenuItem = menu.findItem(R.id.refresh);

			//Initialize the refresh menu item.
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		//Inflate the contributed menu items.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Marks the checked submenu entry from the stored modes every time the menu opens, so it
	 * matches any change made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);

		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();

			if (submenu != null)
			{
				//Check the current shuffle mode item.
				int selectedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(selectedId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);

		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();

			if (submenu != null)
			{
				//Check the current repeat mode item.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
				// and OFF or any other value checks repeat_mode_off.
				int selectedId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ALL_TRACKS:
						{
							selectedId = R.id.repeat_mode_all;
							break;
						}

					case ONE_TRACK:
						{
							selectedId = R.id.repeat_mode_single;
							break;
						}

					default:
						break;
				}

				MenuItem item = submenu.findItem(selectedId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled stays false for cases that need a playlist when none exists, so those items reach
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		//Handle item selection.
		switch (item.getItemId())
		{
			// This item always shows the no_current_track toast and does not look at the playlist
			// or the service.
			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
					break;
				}

			case R.id.repeat_mode_off:
				{
					// Without a playlist, the repeat selection is ignored here and passed to the
					// superclass.
					if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						handled = true;
					}

					break;
				}

			case R.id.repeat_mode_single:
				{
					if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						handled = true;
					}

					break;
				}

			case R.id.repeat_mode_all:
				{
					if (playlist != null)
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						handled = true;
					}

					break;
				}

			case R.id.shuffle_mode_off:
				{
					// handled stays false in both shuffle cases, so after the mode changes the
					// item is also passed to super.onOptionsItemSelected.
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
					break;
				}

			case R.id.shuffle_mode_on:
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
					break;
				}

			// Text precedence: the service's loaded track wins, then the playlist's selected item,
			// then the app name. Example: a remote track whose now-playing text is "Song" shares
			// listening_to("Song") followed by a space and the track URI.
			case R.id.share:
				{
					String sharedText = "";

					// When the service reports no loaded track, its now-playing text is ignored
					// and the playlist's own selection is used instead.
					if ((audioService != null) && (audioService.isTrackLoaded()))
					{
						//Set the text to the "now playing" status.
						String nowPlayingText = audioService.getNowPlayingText();

						if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track))))
						{
							sharedText = getString(R.string.listening_to, nowPlayingText);
						}

						AudioItem currentTrack = audioService.getCurrentItem();

						// Only remote tracks add their URI, since a local or asset URI is not
						// useful to the receiver of the share.
						if ((currentTrack != null) && (currentTrack.isRemote()))
						{
							if (sharedText.length() > 0)
							{
								sharedText += " ";
							}

							sharedText += currentTrack.uri;
						}
					}
					else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						//Get the now playing text from the selected item.
						sharedText = getNowPlayingText(playlist.getCurrentItem());
					}

					// Reached when no track text could be built, so the share always carries some
					// text.
					if (sharedText.length() == 0)
					{
						//Only share the app name.
						sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, sharedText);
					startActivity(intent);

					handled = true;
					break;
				}

			case R.id.refresh:
				{
					// The scroll position is saved first, because the expanded playlist refreshes
					// the adapter and refreshPlaylistAdapter scrolls back to the saved listIndex.
					savePlaylistPosition();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}

			case R.id.stop:
				{
					if (audioService != null)
					{
						// The stop intent uses the action and class the service reports about
						// itself, so it reaches the running service instance.
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					handled = true;
					break;
				}
		}

		// super is consulted only for items this switch did not fully handle.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * -1 means nothing is pending. These fields carry the requested action and track index across
	 * the permission dialog, the system settings screen and the permission result callback.
	 */
	private int pendingRequestCode = -1;
	private int pendingOption = -1;

	/**
	 * Records the request, then asks the user to allow system settings changes. Confirming opens
	 * the settings screen, and onActivityResult resumes the request. Any other button or a cancel
	 * clears the pending pair.
	 */
	private void setAudioWithWriteSettings(final int requestCode, final int option)
	{
		pendingRequestCode = requestCode;
		pendingOption = option;

		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							//Show the settings screen to allow changing this permission. The response is received in onActivityResult.
							final int WRITE_SETTINGS_REQUEST_CODE = 50;
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
							// This request code must equal the case 50 in onActivityResult, which
							// is where the pending ringtone request resumes.
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							break;
						}

					case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingOption = -1;
							break;
						}

					default:
						{
							pendingRequestCode = -1;
							pendingOption = -1;
							break;
						}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingOption = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Before API 23 there is no runtime check for changing system settings, so canWrite stays
		// true.
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * requestCode is both the action selector (REQUEST_CODE_RINGTONE, NOTIFICATION or ALARM) and
	 * the runtime permission request code, and option is the track index. When storage permission
	 * is already granted, the action runs at once and the pending pair is cleared. Otherwise
	 * onRequestPermissionsResult finishes it.
	 */
	private void setAudioWithPermission(int requestCode, int option)
	{
		pendingRequestCode = requestCode;
		pendingOption = option;

		// Writing the chosen sound needs external storage write access. This check runs after the
		// write-settings check, or after onActivityResult confirms that access.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog is shown only when the system says the user has declined
			// before. Otherwise the permission is requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								{
									//Use the response code to identify the task to perform if permission is granted.
									ActivityCompat.requestPermissions(Audio503478.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								}

							case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingRequestCode = -1;
									pendingOption = -1;
									break;
								}

							default:
								{
									pendingRequestCode = -1;
									pendingOption = -1;
									break;
								}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingOption = -1;
					}
				});
			}
			else
			{
				//Use the response code to identify the task to perform if permission is granted.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			//Perform an action using the request code and option.
			switch (requestCode)
			{
				// Any other request code is ignored, but the pending pair is still reset below.
				case REQUEST_CODE_RINGTONE:
					{
						setAudioAsRingtone(option, RingtoneManager.TYPE_RINGTONE);
						break;
					}

				case REQUEST_CODE_NOTIFICATION:
					{
						setAudioAsRingtone(option, RingtoneManager.TYPE_NOTIFICATION);
						break;
					}

				case REQUEST_CODE_ALARM:
					{
						setAudioAsRingtone(option, RingtoneManager.TYPE_ALARM);
						break;
					}

				default:
					break;
			}

			//Reset the pending request code and option.
			pendingRequestCode = -1;
			pendingOption = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument. The
	 * cancel listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * The request code selects the sound type, and pendingOption supplies the track index saved
	 * before the request. For every request code, including ones passed to the superclass, the
	 * pending pair is reset afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE:
				{
					// grantResults is empty when the permission request was interrupted, so the
					// length check stops a denied or cancelled request from running.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAudioAsRingtone(pendingOption, RingtoneManager.TYPE_RINGTONE);
					}

					break;
				}

			case REQUEST_CODE_NOTIFICATION:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAudioAsRingtone(pendingOption, RingtoneManager.TYPE_NOTIFICATION);
					}

					break;
				}

			case REQUEST_CODE_ALARM:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAudioAsRingtone(pendingOption, RingtoneManager.TYPE_ALARM);
					}

					break;
				}

			default:
				{
					// Unknown request codes are passed to the superclass; the pending pair is
					// still cleared afterwards.
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
		}

		//Reset the pending request code and option.
		pendingRequestCode = -1;
		pendingOption = -1;
	}

	/**
	 * The settings screen's resultCode is not used; the permission is checked again with
	 * canWriteSettings.
	 */
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				{
					// On success, setAudioWithPermission may still ask for storage access. The
					// request then continues in onRequestPermissionsResult with the same pending
					// pair.
					if (canWriteSettings())
					{
						//Write settings permission granted. Perform any pending request using the request code and option.
						if ((pendingRequestCode != -1) && (pendingOption != -1))
						{
							setAudioWithPermission(pendingRequestCode, pendingOption);
						}
					}
					else
					{
						//Reset the pending request code and option.
						pendingRequestCode = -1;
						pendingOption = -1;
					}

					break;
				}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts as true, so a device whose telephony service is unavailable is treated as having a
	 * phone.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			//A device without a phone component reports PHONE_TYPE_NONE.
			hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasTelephony;
	}

	/**
	 * The checks run in a fixed order, each failure giving its own toast: external storage must be
	 * mounted, a playlist must exist, the index must be valid, the track must not be a live
	 * stream, and a ringtone (not a notification or alarm sound) needs a phone. Only then does
	 * SetRingtoneService start, with the item, the playlist folder and the type.
	 */
	private void setAudioAsRingtone(int trackIndex, int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();

		// MEDIA_MOUNTED means read-write. A read-only mount or missing storage takes the toast
		// branch at the end.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			//Get the selected playlist item.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (audioItem != null)
				{
					// Live streams have no fixed file to copy, so the toast names the target type
					// through getTypeLabel.
					if (audioItem.type.isLiveStream() == false)
					{
						//A ringtone can only be set on devices that have a phone component.
						if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
						{
							//Start the ringtone setter service.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value. setAudioAsRingtone passes only the types chosen in this file.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		String result = "";

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				{
					result = getString(R.string.ringtone);
					break;
				}

			case RingtoneManager.TYPE_NOTIFICATION:
				{
					result = getString(R.string.notification_sound);
					break;
				}

			case RingtoneManager.TYPE_ALARM:
				{
					result = getString(R.string.alarm_sound);
					break;
				}

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * Builds "title (artist, album, year)" with only the non-empty parts. For example, title
	 * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A shareable item gets "
	 * " + uri appended. With no title the URI alone is used. A non-empty result is wrapped in
	 * listening_to; an empty one is returned as is.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if ((title != null) && (title.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				//Append the available details in parentheses.
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";

					if (hasArtist)
					{
						details = details + artist;

						if (hasAlbum)
						{
							details = details + ", " + album;
						}

						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;

						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}

					title = details + ")";
				}

				if (audioItem.isRemote())
				{
					text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				String uri = audioItem.uri;

				if ((uri != null) && (uri.length() > 0))
				{
					text = audioItem.uri;
				}
			}
		}

		return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Each entry's item id is the row position and its group id names the action;
	 * onContextItemSelected decodes both. The track info entry is added only when the row has an
	 * item, and the ringtone entry only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem selectedItem = playlist.getItem(position);

				if (selectedItem != null)
				{
					menu.setHeaderTitle(selectedItem.title);
					menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// ringtoneMenuEnabled and the other menu flags are checked again when an item is
				// selected, so turning a flag off also blocks a menu that was already built.
				if (ringtoneMenuEnabled)
				{
					//Only enable setting as a ringtone for devices that have a "phone" component.
					if (hasTelephony())
					{
						menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationMenuEnabled)
				{
					menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled)
				{
					menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled)
				{
					menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The item id carries the row position and the group id selects the action. Track info is
	 * handled before the switch, and unknown groups are passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		// An id of -1 cannot be a row position, so such items belong to the superclass.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// The progress dialog is shown first; onPrepareDialog for DIALOG_GET_TRACK_INFO then reads
		// pendingTrack and starts the fetch.
		if (groupId == GROUP_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					// pendingTrack must be set before showDialog, because onPrepareDialog reads it
					// during the showDialog call.
					pendingTrack = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case GROUP_RINGTONE:
				{
					if (ringtoneMenuEnabled)
					{
						// Write-settings access is checked first. Example on API 23+ without it:
						// rationale dialog, settings screen, onActivityResult,
						// setAudioWithPermission, storage check, and finally setAudioAsRingtone.
						if (canWriteSettings())
						{
							setAudioWithPermission(REQUEST_CODE_RINGTONE, position);
						}
						else
						{
							setAudioWithWriteSettings(REQUEST_CODE_RINGTONE, position);
						}
					}

					break;
				}

			case GROUP_NOTIFICATION:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setAudioWithPermission(REQUEST_CODE_NOTIFICATION, position);
						}
						else
						{
							setAudioWithWriteSettings(REQUEST_CODE_NOTIFICATION, position);
						}
					}

					break;
				}

			case GROUP_ALARM:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setAudioWithPermission(REQUEST_CODE_ALARM, position);
						}
						else
						{
							setAudioWithWriteSettings(REQUEST_CODE_ALARM, position);
						}
					}

					break;
				}

			case GROUP_SHARE:
				{
					// Without a playlist or a valid item, intent stays null and only an error
					// toast is shown.
					if (shareMenuEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null)
							{
								String sharedText = getNowPlayingText(audioItem);

								if (sharedText.length() == 0)
								{
									sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
						{
							startActivity(intent);
						}
					}

					break;
				}

			// Downloads a remote, non-live track and plays it once the download finishes. The PLAY
			// intent is wrapped in a PendingIntent and handed to the cache service, which fires it
			// when the download completes.
			case 11:
				{
					//Download the track and play it when the download is done.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
						{
							// Each PendingIntent gets its own request code from IdGenerator.
							// PendingIntent matching ignores extras, so reusing a code would
							// return an earlier intent with stale extras.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX", Audio503478_PlaylistManager.getActionPrefix());

							if ((title != null) && (!title.isEmpty()))
							{
								playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", title);
							}

							// The load intent is passed as a PendingIntent, so the PLAY request
							// can reload Audio503478_playlist.json through the manager before it
							// plays the track.
							Intent loadIntent = Audio503478_PlaylistManager.createLoadIntent(this, "Audio503478_playlist.json");
							playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							// With flags 0, an existing matching PendingIntent is reused as is;
							// the fresh requestCode stops that from happening.
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (autoplayIntent != null)
							{
								// When the cache service is bound, it starts the download
								// directly. Otherwise the same request is sent as a DOWNLOAD
								// intent with the autoplay extras.
								if (cacheService != null)
								{
									cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

			// Same eligibility as the download-and-play case (remote, not live), but AUTOPLAY is
			// false and no play intent is attached.
			case 12:
				{
					//Download the track.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}

					break;
				}

			// Cancelling a download needs the bound cache service; when it is not bound, nothing
			// happens.
			case 13:
				{
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

			// Both this group and the next one start the track at the row position through
			// playTrack.
			case 14:
				{
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

			case 15:
				{
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

			// The pause is sent only when the service holds this playlist and the row is its
			// current track, so pausing another row does not affect what is playing.
			case 16:
				{
					//Pause the track if it is the current one.
					if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}

					break;
				}

			case 17:
				{
					//Stop the track if it is the current one.
					if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					break;
				}

			// Resets the saved playback position of the row. For the current track of this
			// playlist, the service seeks to 0 and the cached progress is cleared. For any other
			// row, only the cache service is updated, and only when it is bound.
			case 18:
				{
					//Reset the saved playback position of the track.
					if ((audioService != null) && (playlist != null))
					{
						boolean reset = false;

						// isCurrentIndex is checked against the activity's playlist. After
						// isSamePlaylist matches, it stands for the service's current track.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress2(playlist.getUri(position), 0);
							}

							reset = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(position), 0);
							reset = true;
						}

						// The adapter is refreshed only when something was reset, so rows showing
						// progress redraw from 0.
						if (reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

			// When the cache service is not bound, the deletion is sent to AudioCacheService as a
			// DELETE intent with the track URI.
			case 19:
				{
					//Delete the cached copy of the track.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteFromCache(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}

					break;
				}

			default:
				return super.onContextItemSelected(item);
		}

		// Every group handled in the switch, including ones whose checks failed, reports the event
		// as consumed.
		return true;
	}

	/**
	 * Group ids must stay distinct from each other. Request codes are a separate namespace, so
	 * sharing the values 1 to 3 with the groups is harmless.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;

	/**
	 * Selects the index on the activity's playlist, then gives the whole playlist to the service
	 * and sends a PLAY intent with TRACK_INDEX. The item is read from the adapter, so nothing is
	 * played while no adapter is attached or while the service is null.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			//Set the selected track index.
			playlist.setCurrentIndex(index);
		}

		//Get the selected track.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		// A null item (for example an index the adapter does not have) skips the play request
		// entirely, although setCurrentIndex has already run.
		AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;

		if ((audioItem != null) && (audioService != null))
		{
			//Start playing this track.
			audioService.setPlaylist(playlist);
			// startPosition 0 and auto-play off make the service start the chosen track from its
			// beginning.
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// The same PLAY intent is reused below as the bind intent when the service is not yet
			// bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", index);
			startService(intent);

			//Reset the cached view of the (title) status.
			titleView = null;

			// If not bound, the activity binds now, and onServiceConnected refreshes the UI. If
			// bound, the UI is refreshed at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Negative indices are ignored, so a click that does not map to a row does nothing.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index >= 0)
		{
			//Play the track at the specified index.
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each key must match between onSaveInstanceState and onCreate. Renaming one on only one side
	 * silently drops that piece of state.
	 */
	protected static final String SAVED_INSTANCE_STATE_LAST_BAD_7_HTML = "LastBad7Html";
	protected static final String SAVED_INSTANCE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	protected static final String SAVED_INSTANCE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	protected static final String SAVED_INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	protected static final String SAVED_INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	protected static final String SAVED_INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	protected static final String SAVED_INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	protected static final String SAVED_INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	protected static final String SAVED_INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	protected static final String SAVED_INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	protected static final String SAVED_INSTANCE_STATE_STATUS_TEXT = "StatusText";
	protected static final String SAVED_INSTANCE_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	protected static final String SAVED_INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	protected static final String SAVED_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Forms the playlist path "Audio503478/" plus this id in both onCreate and expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "playlist_866499_726603_503478";

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheBinding cacheSession;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;

	/**
	 * Evaluates to "Audio503478_cache.dat" and is merged into the cache service when it connects.
	 */
	private static final String CACHE_FILENAME_OLD = "Audio503478" + "_cache.dat";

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
	 * These fields are filled by showTrackInfo or the TrackInfoCallback, displayed by
	 * onPrepareDialog for DIALOG_TRACK_INFO, and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while the progress dialog is waiting on a metadata fetch. Each completion,
	 * error-cleanup and cancel path sets it back to null.
	 */
	AudioItem pendingTrack;
	MetadataTask infoTask;
	/**
	 * Holds the URI of the last stream whose station info fetch failed. hasNewInfoUrl compares
	 * against it so the same stream is not fetched again.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The scroll offset of the info dialog's scroll view. It is saved in onSaveInstanceState and
	 * applied by a post in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * These are managed dialogs: onCreateDialog runs once per id until removeDialog discards the
	 * cached dialog, and onPrepareDialog runs on every showDialog. The code relies on this to
	 * restart the fetch each time the progress dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					LayoutInflater li = LayoutInflater.from(this);
					// The view is kept in a field so onPrepareDialog can fill it and
					// onSaveInstanceState can read its scroll position.
					trackInfoView = li.inflate(R.layout.audio_track_info, null);

					dialog = new android.support.v7.app.AlertDialog.Builder(this)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							})
							.create();

					break;
				}

			case DIALOG_GET_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling the progress dialog stops the task and calls removeDialog, so the
					// next request builds a fresh dialog and starts a new fetch.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							//Cancel the task and clear the current track so that another retrieve will be done.
							if (infoTask != null)
							{
								// cancel(true) may interrupt the task; clearing pendingTrack stops
								// a recreated activity from treating the fetch as still pending.
								infoTask.cancel(true);
								infoTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					});

					break;
				}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For the info dialog, this fills the views from the trackInfo fields. For the progress
	 * dialog, it starts the metadata fetch that matches the track type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					// When showingTrackInfo is false the views are left as they were, for example
					// when the dialog is re-shown after it was dismissed.
					if (showingTrackInfo)
					{
						if (trackInfoView != null)
						{
							TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

							if (textView != null)
							{
								if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
								{
									textView.setText(getString(R.string.track_has_no_title));
								}
								else
								{
									textView.setText(trackInfoTitle);
								}
							}

							// For each field, the heading, the divider line and the text are shown
							// together, or hidden with GONE together when the value is null or
							// empty, so no empty section remains.
							View headingView = trackInfoView.findViewById(R.id.artist_heading);
							View lineView = trackInfoView.findViewById(R.id.artist_line);
							TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

							if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
							{
								if (headingView != null)
								{
									headingView.setVisibility(View.VISIBLE);
								}

								if (lineView != null)
								{
									lineView.setVisibility(View.VISIBLE);
								}

								if (artistText != null)
								{
									artistText.setText(trackInfoArtist);
									artistText.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (headingView != null)
								{
									headingView.setVisibility(View.GONE);
								}

								if (lineView != null)
								{
									lineView.setVisibility(View.GONE);
								}

								if (artistText != null)
								{
									artistText.setVisibility(View.GONE);
								}
							}

							headingView = trackInfoView.findViewById(R.id.album_heading);
							lineView = trackInfoView.findViewById(R.id.album_line);
							TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

							if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
							{
								if (headingView != null)
								{
									headingView.setVisibility(View.VISIBLE);
								}

								if (lineView != null)
								{
									lineView.setVisibility(View.VISIBLE);
								}

								if (albumText != null)
								{
									albumText.setText(trackInfoAlbum);
									albumText.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (headingView != null)
								{
									headingView.setVisibility(View.GONE);
								}

								if (lineView != null)
								{
									lineView.setVisibility(View.GONE);
								}

								if (albumText != null)
								{
									albumText.setVisibility(View.GONE);
								}
							}

							headingView = trackInfoView.findViewById(R.id.year_heading);
							lineView = trackInfoView.findViewById(R.id.year_line);
							TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

							if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
							{
								if (headingView != null)
								{
									headingView.setVisibility(View.VISIBLE);
								}

								if (lineView != null)
								{
									lineView.setVisibility(View.VISIBLE);
								}

								if (yearText != null)
								{
									yearText.setText(trackInfoYear);
									yearText.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (headingView != null)
								{
									headingView.setVisibility(View.GONE);
								}

								if (lineView != null)
								{
									lineView.setVisibility(View.GONE);
								}

								if (yearText != null)
								{
									yearText.setVisibility(View.GONE);
								}
							}

							headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
							lineView = trackInfoView.findViewById(R.id.shoutcast_line);
							TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

							if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
							{
								if (headingView != null)
								{
									headingView.setVisibility(View.VISIBLE);
								}

								if (lineView != null)
								{
									lineView.setVisibility(View.VISIBLE);
								}

								if (shoutcastText != null)
								{
									shoutcastText.setText(trackInfoShoutcast);
									shoutcastText.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (headingView != null)
								{
									headingView.setVisibility(View.GONE);
								}

								if (lineView != null)
								{
									lineView.setVisibility(View.GONE);
								}

								if (shoutcastText != null)
								{
									shoutcastText.setVisibility(View.GONE);
								}
							}

							headingView = trackInfoView.findViewById(R.id.description_heading);
							lineView = trackInfoView.findViewById(R.id.description_line);
							TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

							if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
							{
								if (headingView != null)
								{
									headingView.setVisibility(View.VISIBLE);
								}

								if (lineView != null)
								{
									lineView.setVisibility(View.VISIBLE);
								}

								if (descriptionText != null)
								{
									descriptionText.setText(trackInfoDescription);
									descriptionText.setVisibility(View.VISIBLE);
									// Only the description section restores the scroll position,
									// since it is the part of the dialog long enough to need
									// scrolling.
									final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

									if (scrollView != null)
									{
										// Posted so the scroll is applied after the newly set text
										// has been laid out; scrolling before layout would be
										// clamped to the old content height.
										scrollView.post(new Runnable()
										{
											@Override
											public final void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
									}
								}
							}
							else
							{
								if (headingView != null)
								{
									headingView.setVisibility(View.GONE);
								}

								if (lineView != null)
								{
									lineView.setVisibility(View.GONE);
								}

								if (descriptionText != null)
								{
									descriptionText.setVisibility(View.GONE);
								}
							}
						}
					}

					break;
				}

			case DIALOG_GET_TRACK_INFO:
				{
					// pendingTrack is read once into a final local, so the callbacks below keep
					// this item even after the field is cleared.
					final AudioItem audioItem = pendingTrack;

					if (audioItem != null)
					{
						// Live streams get station information through MetadataFetchTask. Files
						// and assets get tag metadata through the TrackInfoCallback path further
						// down.
						if (audioItem.type.isLiveStream())
						{
							//Streaming. Retrieve the station info unless it failed for this URL before.
							if (hasNewInfoUrl(audioItem.uri))
							{
								// Kept set while the fetch runs, so onSaveInstanceState stores it
								// if the activity is recreated in the meantime.
								pendingTrack = audioItem;
								MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback()
								{
									@Override
									public void onShoutcastInfo(ShoutcastInfo info)
									{
										showTrackInfo(audioItem, info);
									}

									@Override
									public void onError(String html, int code)
									{
										// The failing URI is recorded so a later request skips the
										// fetch and shows the item's own title and description.
										lastBadHtml = audioItem.uri;
									}
								});
								infoTask = task;
								task.execute(new String[]{audioItem.uri});
								// return rather than break skips the dialog removal posted at the
								// end of this case, so the progress dialog stays up while the task
								// runs.
								return;
							}

							// This stream failed before, so the dialog shows only the playlist's
							// title and description without a network request.
							showTrackInfo(audioItem, ShoutcastInfo.empty());
							return;
						}

						//This is a "non-streamed" file.
						pendingTrack = audioItem;
						// The callback replaces the progress dialog with the info dialog. Missing
						// tag fields stay null and their sections are hidden. An empty tag title
						// falls back to the playlist title.
						TrackInfoCallback metadataListener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// A file that could not be read (null) shows the playlist's title and description.
								String title = (info != null) ? info.title : null;
								String album = (info != null) ? info.album : null;
								String artist = (info != null) ? info.artist : null;
								String year = (info != null) ? info.year : null;
								infoTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
								// Example: tag title "" and playlist title "Intro" gives "Intro";
								// tag title "Live Take" gives "Live Take".
								trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};

						// Bundled assets are opened through the AssetManager; any other non-live
						// item is read by StreamInfoTask from its URI.
						if (audioItem.isAsset())
						{
							//Read the track info from the bundled asset.
							AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
							infoTask = assetMetadataTask;

							try
							{
								String trackPath = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
								// null or empty folder leaves "a.mp3".
								String assetTrackPath = (folder != null && !"".equals(folder)) ? folder + "/" + trackPath : trackPath;
								assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetTrackPath)});
								return;
							}
							catch (IOException e)
							{
								// When openFd fails, the task never starts, so the pending state
								// is cleared here and the progress dialog is removed.
								e.printStackTrace();
								infoTask = null;
								pendingTrack = null;

								if (handler != null)
								{
									// Posted so the removal runs after the current showDialog
									// call, not during the prepare step of the same dialog.
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(DIALOG_GET_TRACK_INFO);
										}
									});
								}

								return;
							}
						}

						//Start a background task to retrieve the stream metadata.
						StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
						// The task is stored before execute so the cancel listener and onDestroy
						// can stop it.
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
						return;
					}

					// With no pending track there is nothing to fetch, for example after a cancel,
					// so the progress dialog is removed on the next loop pass.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}

					break;
				}
		}
	}

	/**
	 * Clears the pending fetch at once, then posts all dialog work to the handler, so a callback
	 * may call this method from a task. Stream info fills only the title and the station block;
	 * artist, album and year are left blank.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		//First, clear the busy dialog.
		infoTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			// If the activity has gone, nothing runs after this post.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);

					// Both null and the object returned by ShoutcastInfo.empty() (compared by
					// reference) show the plain playlist title with no station block.
					if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
					{
						final String nlCr = System.getProperty("line.separator");

						// Example: title "Radio X" and song "Tune" give "Radio X", a blank line,
						// then "Tune", using the platform line separator.
						if (shoutcastInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = audioItem.title + nlCr + nlCr + shoutcastInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}

						// Any non-zero status is shown as online and zero as offline; the listener
						// counts and the bitrate follow, one per line.
						String status = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = status + nlCr + getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
								nlCr + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
								nlCr + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
								nlCr + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Station info has no artist, album or year, so these are blanked and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The boolean result is not used here.
					hasNewInfoUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null URI or for the URI of the last failed fetch, and true otherwise.
	 */
	private boolean hasNewInfoUrl(String baseURL)
	{
		return ((baseURL != null) && (!baseURL.equals(lastBadHtml)));
	}

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Saves the dialog and fetch state. pendingTrack is stored only while a fetch is running, and
	 * onCreate takes its presence as a fetch in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// An absent key restores as null, so an idle state and a pending fetch stay
		// distinguishable.
		if (pendingTrack != null)
		{
			outState.putParcelable(SAVED_INSTANCE_STATE_GETTING_TRACK_INFO, pendingTrack);
		}

		outState.putString(SAVED_INSTANCE_STATE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SAVED_INSTANCE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise no offset is saved and onCreate restores 0.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_INSTANCE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVED_INSTANCE_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_INSTANCE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(SAVED_INSTANCE_STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
	 * service holds this activity's playlist, which also covers the case where audioService is
	 * null.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean selectedItemIsPlaying = true;

			String action = intent.getAction();

			//Do not set the state unless the current playlist is playing.
			selectedItemIsPlaying = isPlayingCurrentPlaylist();

			// This early return covers ERROR and the now-playing text too, so messages about
			// another playlist never reach this title.
			if (!selectedItemIsPlaying)
			{
				return;
			}

			if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
				intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown name, so the service must always send
				// a valid PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// Preparing resets the progress to zero and shows the pause button while the
					// track loads; the real time arrives with the next position broadcast.
					case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							resetTitleBlink();

							//Reset the progress. The time will be updated when the audio starts playing.
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;
						}

					// Stopped rewinds the display and shows the play button. The title is blanked
					// only when it shows something other than the no_track text.
					case Stopped:
						{
							//The seek bar is cleared in onStop(), so look it up again if needed.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							resetTitleBlink();

							//Clear the title unless it is showing the "no track" text.
							if ((statusText != null) && ((!statusText.equals(getString(R.string.no_track)))))
							{
								// A null statusText skips this branch, so the title view keeps its
								// text.
								setTrackTitle("");
							}

							break;
						}

					case Playing:
						{
							refreshPlayerUi();
							updatePlayPauseButtons(true);
							resetTitleBlink();

							break;
						}

					// Paused leaves the time in place and starts the blinker, which makes the
					// current time view flash until play or stop resets it.
					case Paused:
						{
							updatePlayPauseButtons(false);

							if (titleBlinker != null)
							{
								titleBlinker.start();
							}

							break;
						}

					default:
						break;
				}

				// Runs after every state change so that rows showing playback or cache state
				// redraw.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action))
			{
				// Progress and the formatted time are both driven by the broadcast position. While
				// seekBar is null the update is skipped.
				if (seekBar != null)
				{
					int seekTime = intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTime);
					setCurrentTime(TimeFormatter.format(seekTime));
				}
			}
			else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string. A non-empty text that arrives while
				// the service is stopped is blanked, unless the title already shows no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					//In the stopped state, do not change the track text.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						// Example: the service is stopped and the title shows "Song A", so a new
						// "Song B" text becomes "". If the title shows no_track, "Song B" is
						// displayed.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");

				// Errors are shown in the title area in place of the track name; a broadcast
				// without a message changes nothing.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}

	}

	//This approach prevents a current, selected, and playing item from ever having its
	//cache state changed to STOPPED.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * activity must be set before execute(), because every step of the background work reads
		 * it.
		 */
		Audio503478 activity;

		/**
		 * Runs on a background thread. It compares each track's cache record with the files on
		 * disk and with the current playback state, and returns whether any record changed so
		 * onPostExecute can redraw the list.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				// The settings are read once per run, so a change made while the loop runs takes
				// effect on the next run.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (activity.audioService != null)
				{
					// samePlaylist decides whether any row can count as the current track.
					final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() is used for another playlist, so no track here counts as
					// current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changed = false;

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String key = audioItem.uri;
							boolean currentAudio = audioItem.isSameTrack(currentItem);

							if (activity.cacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);

								// A record marked downloaded whose file is missing, or one kept
								// while caching is disabled, loses the flag. A record in
								// DOWNLOADED state without the flag regains the flag if the file
								// exists; otherwise it is reset to NONE.
								if (cacheItem.downloaded)
								{
									//The item should be cached. Ensure the cached data still exists.
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setDownloadedFlag(key, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Example: state DOWNLOADED, flag false, caching on and the
									// file present gives the flag back; a missing file gives state
									// NONE.
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										//The data is where it was left when it was downloaded.
										activity.cacheService.setDownloadedFlag(key, true);
									}
									else
									{
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued items start downloading only when auto-download is on,
								// and only remote, non-live tracks can be downloaded.
								if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
								{
									//Start the download of the queued item.
									if ((audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
									{
										activity.cacheService.download(audioItem.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!currentAudio)))
								{
									// A row still marked PLAYING or STREAMING that is no longer
									// the service's current track is set to STOPPED.
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused. A stopped current track keeps its cache state,
							// which is why the stale-state step above skips it.
							if ((samePlaylist) && (currentAudio))
							{
								//Mark the current item.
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
								}
								else
								{
									// Neither playing nor paused means stopped, so the loop
									// continues without setting a state or counting a change.
									if (!activity.audioService.isPaused())
									{
										continue;
									}

									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								}

								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service no row can be current, so only the downloaded-flag checks
					// run.
					int trackCount = activity.playlist.size();
					changed = false;

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null)
						{
							String key = audioItem.uri;

							if (activity.cacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);

								// An intact download (flag set, caching enabled, file present)
								// needs no change and continues without counting one.
								if (cacheItem.downloaded)
								{
									//The item should be cached. Ensure the cached data still exists.
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}

									activity.cacheService.setDownloadedFlag(key, false);
								}
								else
								{
									// A record that is neither flagged nor in DOWNLOADED state is
									// left untouched.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setDownloadedFlag(key, true);
									}
									else
									{
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// The result is boxed because this AsyncTask is raw-typed, and onPostExecute unboxes
			// it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{

		}

		/**
		 * Runs on the UI thread. A cancelled run or one that changed nothing skips the adapter
		 * refresh.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			// recyclerView is checked because the activity may have lost its views by the time the
			// task finishes.
			if ((isCancelled() == false) && (changed) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Returns false for a missing cache service or an empty file name, and otherwise checks the
	 * file at the cache service's local path.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getLocalPath(fileName)).exists());
	}

	/**
	 * Rebuilds the controls from the service. When the service holds this playlist, it sets the
	 * seek bar range, position, times and title and wires user seeking. Otherwise it resets
	 * everything to the no-track state.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			//Enable the seekbar if the service is playing the playlist of this activity.
			if ((audioService != null) && (isPlayingCurrentPlaylist()))
			{
				// The seek bar is enabled only for this playlist, so dragging cannot move another
				// playlist's track.
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded())
				{
					// Progress and max share the service's position unit, and the same value is
					// formatted for the time labels.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when it is unknown or shows no_track, so a
					// message already shown is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();

					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// Starts the one-second progressUpdater loop, which keeps reposting itself
						// only while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is attached on every refresh. Only changes made by the user seek,
				// and only while the service still holds this playlist; otherwise just the label
				// moves.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if ((fromUser) && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				// updatePlayPauseButtons checks the playlist again, so the pause button appears
				// only when this playlist is the one playing.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Also used when the service is not yet bound, so the screen starts disabled and
				// shows no_track until onServiceConnected refreshes it.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each run copies the service position to the seek bar and the time label, then posts itself
	 * again after 1000 ms while playing. It stops once playback stops or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);

						//Also update the status text.
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						//Also update the status text.
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						// postDelayed on the seek bar ties the next tick to that view's message
						// queue.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Routes the control panel buttons by view id. The transport buttons talk to the service; the
	 * shuffle and repeat buttons change the stored modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			// Play gives this playlist to the service and resumes at the playlist's current index,
			// or 0 without a playlist. Without a bound service, the tap does nothing.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Example: a selection moved to index 4 with next while nothing was playing
					// makes play start track 4.
					intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// If the service holds this playlist, it handles previous. Otherwise only the
				// local selection moves, and the list redraws to show it.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Only the selection on the activity's playlist changes; nothing is sent to
					// the service until play is pressed.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// MANUAL tells the playlist the advance came from the user.
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
			else if (id == R.id.indicator_shuffle)
			{
				// The two modes alternate, and each change shows a toast naming the new mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
				// The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}

					case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}

					case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}

					default:
						break;
				}
			}
		}
	}

	/**
	 * statusText is updated even when no title view is found, so the text is still saved and
	 * compared later.
	 */
	private void setTrackTitle(String text)
	{
		// The title view is looked up lazily because onStop and playTrack clear the cached
		// reference.
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Each tick flips the current time view between visible and invisible. resetTitleBlink stops
	 * the timer and makes the view visible again, so it never stays hidden.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Nothing happens while currentTimeView is null; the view is looked up by setCurrentTime.
	 */
	private void resetTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes listIndex, and when a playlist exists also playerState and currentTrack, to the
	 * activity-private preferences. refreshPlaylistAdapter reads listIndex back to restore the
	 * scroll.
	 */
	private void savePlaylistPosition()
	{
		//Save the first list item position and the playlist state.
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION (no row fully visible, for example an empty list) is stored as 0.
			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}

			// getPreferences is private to this activity, unlike getPrefs, which opens the
			// PREFS_FILE_NAME file.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// may be killed after onPause.
					editor.commit();
				}
			}
		}
	}

	/**
	 * REPEAT_MODE and PLAYLIST_MODE live in this named file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored REPEAT_MODE, defaulting to OFF when none is stored. The fallbacks to the
	 * playlist, then the service, then OFF apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String repeatState = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name, so only mode.name() should ever be written under this key.
			repeatMode = Playlist.RepeatMode.valueOf(repeatState);
		}

		// getString has already supplied a default, so this branch runs only when getPrefs
		// returned null.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				//Get the state from the playlist.
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				//Get the state from the service.
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * The new mode goes to the service, the activity playlist, the icon and the preferences, in
	 * that order. The menu passes a null message (no toast); the indicator button passes a text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String displayMessage)
	{
		if (audioService != null)
		{
			//Set the repeat state in the service.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			//Set the state of the playlist.
			playlist.repeatMode = mode;
		}

		//Refresh the UI icon.
		updateRepeatIcon(mode);

		//Save the preference.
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

		// A null or empty message shows no toast; the mode has already been applied.
		if (displayMessage != null)
		{
			if (displayMessage.length() > 0)
			{
				showToast(displayMessage);
			}
		}
	}

	/**
	 * SHUFFLE reorders the activity's playlist and, separately, the service's playlist, unless
	 * both already share one order. SEQUENTIAL only records the mode, and neither list is
	 * reordered here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String displayMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			// The shuffle happens as soon as the mode is set, so the list shows the new order at
			// the next redraw.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				//Shuffle the service playlist unless it is the same instance that was just shuffled.
				boolean sameAsActivityPlaylist = (playlist != null) && (servicePlaylist.hasSameOrder(playlist));

				if (!sameAsActivityPlaylist)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		//Refresh the UI icon.
		updateShuffleIcon(mode);

		//Save the preference.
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

		if (displayMessage != null)
		{
			if (displayMessage.length() > 0)
			{
				showToast(displayMessage);
			}
		}
	}

	/**
	 * Returns the stored PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallback chain applies only
	 * when the preferences object is null, as in getRepeatMode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String state = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(state);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				//Get the state from the playlist.
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				//Get the state from the service.
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Attaches or updates the list adapter, restores the saved scroll, then serves a pending
	 * auto-play request. It is safe before onCreate has set recyclerView and simply returns.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as all of its listeners. Later
		// calls only swap the playlist, which keeps the scroll state and the listeners.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio503478);
			recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
			PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (listAdapter != null)
			{
				listAdapter.setPlaylist(playlist);
			}
		}

		//Restore the last scroll position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// listIndex is written by savePlaylistPosition; a missing value scrolls to the top.
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play runs only when the service is stopped, or paused on a different playlist.
		// Example: the service is paused on this same playlist, so the request is dropped and the
		// paused track stays.
		if ((playlist != null) && (audioService != null))
		{
			//Start the selected track, or the first track.
			if (autoPlayTrackIndex >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// An explicit index is consumed whether or not it played, so a later refresh does
				// not retry it.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
				{
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!autoStartPending)
				{
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
				{
					playTrack(0);
				}
			}

			autoStartPending = false;
		}
	}

	/**
	 * Asks the manager to load Audio503478_playlist.json if it is younger than maxAgeInMs. The
	 * result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeInMs)
	{
		//Start the background playlist loader to load the JSON playlist file.
		Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.action.LOAD", null, this, Audio503478_PlaylistManager.class);

		//Add playlist options.
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503478_playlist.json");
		// The age is a long in milliseconds; 0 is passed when track info was involved in onCreate.
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);

		startService(intent);
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist is handed to the manager through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist()
	{
		//Save the playlist asynchronously.
		Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.action.SAVE", null, this, Audio503478_PlaylistManager.class);

		//Add playlist options.
		intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503478_playlist.json");

		//Set the active playlist.
		Audio503478_PlaylistManager.setCurrentPlaylist(playlist);

		// The save runs in the manager service; a PLAYLIST_SAVED broadcast follows, and the
		// receiver ignores it.
		startService(intent);
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playing and the service holds
	 * this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Example: the service is playing another activity's playlist, so this screen still shows
		// play.
		boolean samePlaylist = (isPlaying) && (isPlayingCurrentPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (samePlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (samePlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL and any unknown mode reset the drawable and use the inactive tint. SHUFFLE keeps
	 * the current drawable and only switches to the active tint.
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					{
						Drawable shuffleOff = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
						button.setImageDrawable(shuffleOff);
						button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
						break;
					}

				// No drawable is set in this case, so it relies on the shuffle drawable already
				// being on the button.
				case SHUFFLE:
					{
						button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
						break;
					}

				default:
					{
						Drawable shuffleOff = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
						button.setImageDrawable(shuffleOff);
						button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
						break;
					}
			}
		}
	}

	/**
	 * OFF and ALL_TRACKS share the repeat drawable and differ only in tint; ONE_TRACK uses the
	 * repeat-one drawable with the active tint.
	 */
	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
					{
						Drawable repeatOff = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
						imageView.setImageDrawable(repeatOff);
						imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
						break;
					}

				// The active tint together with the repeat-one icon tells single-track repeat
				// apart from all-track repeat.
				case ONE_TRACK:
					{
						Drawable repeatOne = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
						imageView.setImageDrawable(repeatOne);
						imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
						break;
					}

				case ALL_TRACKS:
					{
						Drawable repeatAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
						imageView.setImageDrawable(repeatAll);
						imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
						imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
						break;
					}

				default:
					{
						Drawable repeatOff = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
						imageView.setImageDrawable(repeatOff);
						imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
						break;
					}
			}
		}
	}

	/**
	 * Reuses one Toast, so rapid mode taps replace the text shown instead of queueing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				// The toast is created on first use with empty text; setText supplies the message
				// each time.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Opened by getPrefs for the repeat and shuffle modes, separately from the activity-private
	 * preferences used for the scroll position.
	 */
	private static final String PREFS_FILE_NAME = "com.mivorio.dev726603.app866499.AudioActivity";

	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the activity's
	 * playlist, keeps the stored modes, takes over the service's current track and redraws. A
	 * failed load starts an expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				//Determine if the service playlist is the same as the current playlist.
				boolean samePlaylist = (audioService != null) ?
						(((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))) ? true : false) : false;
				// samePlaylist, computed just above, compares the service playlist with the
				// activity's old playlist before it is replaced; a service with no playlist also
				// counts as matching.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio503478_PlaylistManager.getCurrentPlaylist();

				// A null manager playlist leaves the screen unchanged.
				if (newPlaylist != null)
				{
					//Update the existing instance with the newly loaded track info.
					playlist = newPlaylist;

					//Set the playlist options from the saved preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// unifyExpandedPlaylist runs before the adapter refresh, so the rows and the
					// restored selection already reflect the service's current track. The loaded
					// playlist is then saved back through the manager.
					unifyExpandedPlaylist(playlist);

					//Refresh the UI with the list item data.
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					//Save the playlist.
					savePlaylist();

					//If the service playlist matched this playlist, store the loaded playlist in the service.
					if (samePlaylist)
					{
						// When the service playlist matched, or there was none, the loaded
						// playlist replaces it in the service, so the list and playback share one
						// instance.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					//Update the player state indicator for the loaded item.
					refreshPlayerUi();

					//Reapply the blinker after the UI has been refreshed.
					if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//Expand the playlist.
				expandPlaylist();
			}
			else if ("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				//Determine if the service playlist is the same as the current playlist.
				boolean samePlaylist = (audioService != null) ?
						(((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))) ? true : false) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// This branch mirrors the load branch but does not save, since expandPlaylist
				// asked the manager to save after expanding.
				Playlist newExpandedPlaylist = Audio503478_PlaylistManager.getCurrentPlaylist();

				if (newExpandedPlaylist != null)
				{
					//Update the existing instance with the newly loaded track info.
					playlist = newExpandedPlaylist;

					//Set the playlist options from the saved preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Because playlist was just assigned, unifyExpandedPlaylist compares the
					// service playlist with the new playlist itself.
					unifyExpandedPlaylist(playlist);

					//Refresh the UI with the list item data.
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					//If the service playlist matched this playlist, store the expanded playlist in the service.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs even when the manager had no playlist, so the refresh progress never stays
				// visible after an expansion broadcast.
				hideRefreshAction();
			}
			else if (("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)))
			{
				//Do nothing for saved operations.
			}
			else if ("com.mivorio.dev726603.app866499.Audio503478.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// An error broadcast without a STATUS extra is ignored.
				String result = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");

				if (result != null)
				{
					// valueOf throws for a name that is not a PlaylistStatus, so the manager must
					// send one of its constant names.
					PlaylistStatus status = PlaylistStatus.valueOf(result);

					switch (status)
					{
						case ERROR_LOADING:
							{
								break;
							}

						case ERROR_EXPANDING:
							{
								// Only an expansion error affects the UI, by ending the refresh
								// progress; load and save errors change nothing here.
								hideRefreshAction();
								break;
							}

						case ERROR_SAVING:
							{
								break;
							}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Carries the service's current track and playback state over to the new playlist, then gives
	 * it to the service. If the service playlist neither matches nor has the same identity as the
	 * new one, the method returns and the service is left untouched. With no service playlist, the
	 * new one is simply set.
	 */
	private void unifyExpandedPlaylist(Playlist newPlaylist)
	{
		//Carry the service's current track and playback state over to the new playlist, then hand it to the service.
		if ((audioService != null) && (newPlaylist != null))
		{
			// A null service playlist skips the index and state transfer, but the new playlist is
			// still given to the service below.
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				// Playlist.prepare() runs before the matches() comparison below.
				Playlist.prepare();

				// When matches() holds, the index search is skipped and only the playback state is
				// copied.
				if (!servicePlaylist.matches(playlist))
				{
					// A playlist with a different identity belongs to another source, so this
					// early return leaves the service playing its own playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service playlist's index is trusted only if its item is the service's
					// current item; otherwise the new playlist is searched, first by item and then
					// by URI.
					int index = servicePlaylist.getCurrentIndex();

					// Example: the service index is 2 but its current item was track 5 of an older
					// order. The new playlist is then searched for track 5's item, and then for
					// its URI.
					if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							// indexOf returns -1 when the item is not found, which sends the
							// search on to the URI lookup.
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's Playing, Paused or Stopped state is copied so the rows show the
				// same state as the service.
				newPlaylist.playbackState = audioService.getState();
			}

			// startPosition is reset, as in every other handoff, so no stale resume offset applies
			// to the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

}
