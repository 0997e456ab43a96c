/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives a bound AudioService that plays
 * them, mirroring the service's state in a seek bar, time labels, a title line and play/pause
 * buttons. The playlist is built in memory from four resource arrays, or, when it is expandable,
 * obtained from Audio503508_PlaylistManager, which loads, expands and saves it in the background
 * and answers through local broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them, so every
 * update arrives between those two calls. Shuffle and repeat modes live in shared preferences and
 * are pushed to both the local playlist and the service's copy. Row context menus set ringtones
 * through a two-step permission flow, share tracks, show track info fetched by background tasks
 * and drive cache downloads.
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

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control buttons and for the adapter's item-click and context-menu
 * callbacks; refreshPlaylistView passes this activity to PlaylistAdapter in all three listener
 * slots.
 */
public class Audio503508 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Background colour given to the controls bar once a toolbar swatch is known; it is only
	 * written in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	@Override
	public String[] getParentClassNamesArray() {
		return Audio503508.this.getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isParentReachable() {
		final String className = "material";
		return activityHelper.isParentReachable( this, className );
	}

	static private boolean initialState = true;

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	static private MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Starting value for the play, pause, skip and time colours; applyColors replaces it unless
	 * the toolbar theme attribute fails to resolve and no explicit colour is given.
	 */
	private int accentColor = -536870913;

	/**
	 * Dimmer colour for the shuffle and repeat indicators in their off state; applyColors derives
	 * it from accentColor.
	 */
	private int tintColor = -536870913;

	// Broadcast receiver for playback state updates
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {

			// Handles state, position, now-playing text and error broadcasts from the playback
			// service.
			final String action = intent.getAction();

			// The service is shared across playlists, so any broadcast is dropped unless it is
			// playing this activity's playlist; otherwise another playlist's progress would show
			// on these controls.
			if( !isPlayingThisPlaylist() )
				return;

			if( "com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals( action ) ) {
				// The state arrives as the name of a PlaybackState constant, not as an ordinal.
				final String stateStr = intent.getStringExtra( "com.mivorio.dev726603.app866499.extra.STATE" );
				final int player = intent.getIntExtra( "com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0 );
				// The extra must be the exact name of an AudioService.PlaybackState constant, because
				// Enum.valueOf throws on null or on any other string.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateStr );

				switch( state ) {
					// A new track is starting, so the title is taken from the service and the
					// position and time label go back to zero before any POSITION_CHANGED arrives.
					case Preparing:
						if( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						resetBlink();
						if( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
						break;
					// refreshControls re-reads duration and position and restarts the one-second
					// progress updater, which stops itself when playback stops.
					case Playing:
						refreshControls();
						updatePlayPauseButtons( true );
						resetBlink();
						break;
					// Showing the play button and starting the blink timer makes the current time
					// flash while playback is paused.
					case Paused:
						updatePlayPauseButtons( false );
					{
						final BlinkTimer blinkController = Audio503508.this.blinkController;
						if( blinkController != null ) {
							blinkController.start();
						}
					}
					break;
					case Stopped:
						// onStop clears seekBar, so it may need to be found again before it is
						// reset.
						if( seekBar == null ) {
							seekBar = (SeekBar)findViewById( R.id.seekbar );
						}
						if( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
						updatePlayPauseButtons( false );
						resetBlink();
						// The title is blanked only when it is not already the no-track text, so a
						// "no track" line set earlier stays visible.
						if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after any state change, since they can show which track is
				// playing or paused.
				final RecyclerView.Adapter adapter = recycler.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if( "com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals( action ) ) {
				if( seekBar != null ) {
					// The position uses the same unit as the seek bar's maximum, which
					// refreshControls sets from getDuration, so it can go straight into
					// setProgress and TimeFormatter.
					final int position = intent.getIntExtra( "com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position ) );
				}
			} else if( "com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String metaText = intent.getStringExtra( "com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT" );
				// A null or empty text becomes the no-track string. While the service is stopped a
				// real text is replaced by an empty one unless the no-track string is on screen,
				// so a new title does not appear during a stop.
				if( metaText == null || metaText.length() == 0 ) {
					metaText = getString( R.string.no_track );
				} else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
					final String current_text = statusText;
					// Don't show 'stopped' status (for example at track change)
					if( current_text != null && !current_text.equals( getString( R.string.no_track ) ) ) {
						metaText = "";
					}
				}
				setTrackTitle( metaText );
			} else if( "com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals( action ) ) {

			} else if( "com.mivorio.dev726603.app866499.broadcast.ERROR".equals( action ) ) {
				// A null message leaves the current title in place.
				String errorText = intent.getStringExtra( "com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE" );
				if( errorText != null ) {
					setTrackTitle( errorText );
				}
			}
		}
	}

	// Broadcast receiver for ringtone updates
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();
			if( "com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			} else if( "com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals( action ) ) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive( Context context, Intent intent ) {
		}

	}

	// Broadcast receiver for playlist manager updates
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Applies playlists loaded or expanded by Audio503508_PlaylistManager, which hands
			// them over through its static current-playlist slot rather than in the intent.
			final String action = intent.getAction();
			if( "com.mivorio.dev726603.app866499.Audio503508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				final AudioService audioService = Audio503508.this.audioService;
				// This is computed before `playlist` is replaced, because isSamePlaylist() must compare
				// against the old playlist. A service with no playlist at all counts as playing
				// this one, so it receives the loaded list.
				final boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
				// The modes are read before the swap, so the loaded playlist takes the stored
				// modes instead of the ones it was saved with, and any fallback in getRepeatMode
				// or getShuffleMode looks at the old playlist.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio503508_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist first moves the new playlist to the service's current
					// track when the service is on the same playlist.
					syncServicePlaylist( playlist );

					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
					// The loaded playlist is written back through the manager at once.
					savePlaylist();

					// The service receives the new object again so that it plays exactly this
					// instance, with the start position reset.
					if( wasPlayingThisPlaylist ) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					refreshControls();

					final AudioService playerService = Audio503508.this.audioService;
					// Re-applies the paused blink, since refreshControls does not start it.
					if( playerService != null && isPlayingThisPlaylist() ) {
						final AudioService.PlaybackState playerState = playerService.getState();
						if( playerState == AudioService.PlaybackState.Paused ) {
							final BlinkTimer blinkController = Audio503508.this.blinkController;
							if( blinkController != null ) {
								blinkController.start();
							}
						}
					}
				}
			} else if( "com.mivorio.dev726603.app866499.Audio503508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// No stored playlist could be loaded, so a new one is built by expanding the
				// resource arrays; the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if( "com.mivorio.dev726603.app866499.Audio503508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				final AudioService audioService = Audio503508.this.audioService;
				// Same steps as PLAYLIST_LOADED except that no save is sent here, because
				// expandPlaylist already asks the manager to save after expanding.
				final boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio503508_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if( wasPlayingThisPlaylist ) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when no playlist came back, so the refresh action does
				// not keep spinning.
				stopRefreshSpinner();
			} else if( "com.mivorio.dev726603.app866499.Audio503508.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				final String stateStr = intent.getStringExtra( "com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS" );
				if( stateStr != null ) {
					// The status extra must name a PlaylistStatus constant. Only an expansion
					// error changes the UI, by stopping the refresh spinner.
					final PlaylistStatus state = PlaylistStatus.valueOf( stateStr );

					switch( state ) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Chooses between the manager path and the in-memory build; it is kept in the saved instance
	 * state so recreation does not recompute it while the manager is busy.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * Requests playback of track 0 once the service is available; onCreate sets it false and it is
	 * cleared after use.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	// Views
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu starts it and clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved with
	 * the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * Background cache reconciliation task, cancelled in onStop.
	 */
	private Audio503508.CacheSyncTask metadataTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; several branches
	 * compare it with the no-track string to decide whether to overwrite it.
	 */
	String statusText;
	/**
	 * String resource for the app name used in share texts; -1 until onCreate fills it.
	 */
	int sourceNameRes = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Sound type waiting for a permission (1 ringtone, 2 notification, 3 alarm), or -1 when none;
	 * it doubles as the permission request code.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position of the track waiting for that permission, or -1.
	 */
	private int pendingPermissionItem = -1;

	/**
	 * Replaced from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {

		setContentView( R.layout.audio_main );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );
		// The manager must exist before onStart registers the receivers with it.
		localBroadcast = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio503508_activity_title );

		// The controls layout is inflated into the stub; an inflated id of -1 (View.NO_ID) lets
		// the inflated root keep its own id, which applyColors and onToolbarSwatchReady look up.
		final ViewStub controlsStub = (ViewStub)findViewById( R.id.music_controls );
		if( controlsStub != null ) {
			controlsStub.setLayoutResource( R.layout.music_controls );
			controlsStub.setInflatedId( -1 );
			final View v = controlsStub.inflate();
			if( v == null ) {
				controlsStub.setVisibility( View.GONE );
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons only need a click listener.
		if( playButton == null ) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if( playButton != null )
			playButton.setOnClickListener( this );

		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if( pauseButton != null )
			pauseButton.setOnClickListener( this );

		ImageButton btn = (ImageButton)findViewById( R.id.prev );
		if( btn != null )
		btn.setOnClickListener( this );

		btn = (ImageButton)findViewById( R.id.next );
		if( btn != null )
		btn.setOnClickListener( this );

		btn = (ImageButton)findViewById( R.id.stop );
		if( btn != null )
		btn.setOnClickListener( this );

		btn = (ImageButton)findViewById( R.id.indicator_shuffle );
		if( btn != null )
		btn.setOnClickListener( this );


		btn = (ImageButton)findViewById( R.id.indicator_repeat );
		if( btn != null )
		btn.setOnClickListener( this );

		// Set up recycler view
		recycler = (RecyclerView)findViewById( R.id.recycler );
		// Rows do not change the list's size, so RecyclerView can skip re-measuring itself when
		// items change.
		recycler.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recycler.setLayoutManager( layoutManager );

		if( sourceNameRes == -1 ) {
			sourceNameRes = AppInfo.getAppId( this );
		}

		// True when the track info dialog was open or its data was being fetched before
		// recreation; it selects the age limit for reloading the playlist.
		boolean manualShowingTrackInfo = false;

		if( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			manualShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			// A non-null item means a track info fetch was running; onPrepareDialog for dialog 3
			// restarts it.
			pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			if( pendingItem != null ) {
				manualShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			// The title line is restored right away so it does not flash empty until the service
			// connects.
			if( statusText != null ) {
				setTrackTitle( statusText );
			}
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		// Check the Intent to see if we were launched with a command
		Intent intent = getIntent();
		// The auto-play extra is read only on first creation, so a rotation does not start the
		// same track again; -1 means no request.
		if( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		pendingAutoPlay = false;

		//
		// Try to expand playlist, if applicable
		//
		if( !Audio503508_PlaylistManager.isLoadingOrExpanding( this ) ) {

			// Check if the playlist actually supports expansion
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio503508_track_types, R.array.Audio503508_track_files );
			if( playlistExpandable ) {
				needRefreshAction = true;
				// The age limit passed to the manager is 0 when track info was showing or pending,
				// otherwise 86400000 ms, which is 24 hours.
				loadPlaylist( (manualShowingTrackInfo || showingTrackInfo) ? 0L : 86400000L );
			} else {
				// Regular, non-expandable playlist.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.path = "Audio503508/playlist_866499_726603_503508";
				final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks( this, R.array.Audio503508_track_files, R.array.Audio503508_track_titles, R.array.Audio503508_track_descriptions, R.array.Audio503508_track_types );
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				// The class name names the owning activity; expandPlaylist sets the same.
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation these flags come from the saved state; only a fresh start
			// recomputes them.
			if( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio503508_track_types, R.array.Audio503508_track_files );
				needRefreshAction = playlistExpandable;
			}
			if( Audio503508_PlaylistManager.isExpanding( this ) ) {
				// If the menu is not built yet, startRefreshSpinner only sets
				// startProgressWhenReady.
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdLoader.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		final Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).
			getDefaultDisplay();
		if( display != null ) {
			displayRotation = display.getRotation();
		}

		// -1 takes the accent from the toolbar theme; onToolbarSwatchReady later calls this again
		// with the swatch text colour.
		applyColors( -1 );
	}

	// -1 takes the accent color from the toolbar theme
	private void applyColors( int selectedColor  ) {
		if( selectedColor == -1 ) {
			final int resId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if( resId != 0 ) {
				accentColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, resId ) );
			}
		} else {
			accentColor = selectedColor;
		}
		// The tint starts as the accent and is replaced by ThemeUtils' inactive variant when the
		// toolbar theme resolves.
		tintColor = accentColor;
		final int resId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if( resId != 0 ) {
			tintColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, resId ), accentColor );
		}

		// Play, pause, skip buttons, title and time labels use the accent, while shuffle and
		// repeat use the tint, because their indicator methods switch between tint for off and
		// accent for on.
		ImageView imageView = (ImageView)findViewById( R.id.play );
		if( imageView != null ) {
			imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.pause );
		if( imageView != null ) {
			imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		TextView textView = (TextView)findViewById( R.id.track_title );
		if( textView != null ) {
			textView.setTextColor( accentColor );
		}

		textView = (TextView)findViewById( R.id.time_current );
		if( textView != null ) {
			textView.setTextColor( accentColor );
		}

		imageView = (ImageView)findViewById( R.id.prev );
		if( imageView != null ) {
			imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.next );
		if( imageView != null ) {
			imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.indicator_shuffle );
		if( imageView != null ) {
			imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView)findViewById( R.id.indicator_repeat );
		if( imageView != null ) {
			imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}

		textView = (TextView)findViewById( R.id.time_total );
		if( textView != null ) {
			textView.setTextColor( accentColor );
		}
	}

	@Override
	protected void onToolbarSwatchReady( int swatchColor, int textColor ) {
		// -1 means no swatch colour was found, so the controls keep their current background.
		if( swatchColor != -1 ) {
			toolbarColor = swatchColor;
			final LinearLayout controls = (LinearLayout)findViewById( R.id.music_controls );
			if( controls != null ) {
				controls.setBackgroundColor( toolbarColor );
			}
		}

		// The text colour becomes the accent passed to applyColors, and -1 falls back to
		// the toolbar theme.
		applyColors( textColor );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio503508_activity_title );
	}


	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder iBinder ) {
			// The binder carries a reference to the service instance, which is read out and stored
			// directly.
			AudioService binder = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			audioService = binder;
			serviceBound = true;
			// The controls are refreshed as soon as the service is known, before the playlist is
			// reconciled.
			refreshControls();

			final AudioService playerService = audioService;
			// A paused state found on connection starts the time blink, as the Paused broadcast
			// would.
			if( playerService != null && isPlayingThisPlaylist() ) {
				final AudioService.PlaybackState playerState = playerService.getState();
				if( playerState == AudioService.PlaybackState.Paused ) {
					final BlinkTimer blinkController = Audio503508.this.blinkController;
					if( blinkController != null ) {
						blinkController.start();
					}
				}
			}

			final Playlist localPlaylist = Audio503508.this.playlist;
			final AudioService service = audioService;
			if( localPlaylist != null && service != null ) {

				final Playlist playerPlaylist = service.getPlaylist();

				// A service with no tracks gets this playlist without auto-play, so it is ready
				// but silent.
				if( playerPlaylist == null || playerPlaylist.size() == 0 ) {
					service.setPlaylist( Audio503508.this.playlist );
					service.startPosition = 0;
					service.setAutoPlay( false );
				} else if( localPlaylist.isSamePlaylist( playerPlaylist ) ) {

					// Use the service's playlist, which holds the current track position
					Audio503508.this.playlist = playerPlaylist;
					service.startPosition = 0;
					service.setAutoPlay( false );

					final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if( adapter != null ) {
						adapter.setPlaylist( playerPlaylist );
					}
				}

				// An auto-play index from the launching intent wins over pendingAutoPlay; both are
				// cleared so the request runs once.
				if( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if( pendingAutoPlay ) {
					playTrack( 0 );
					pendingAutoPlay = false;
				}
			}

			// The indicators are redrawn because the service may hold different modes than the
			// preferences.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName componentName, IBinder iBinder ) {
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;

			// The cache file is switched first and the per-activity file merged into it
			// afterwards; the order matters because the merge adds entries to whichever file is
			// active.
			cacheService.switchFile( "audio_cache.dat" );
			cacheService.loadAndMerge( "Audio503508_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName componentName ) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Reconciles the cache record of each playlist item with the files on disk and with current
	 * playback off the UI thread, returning whether any record changed so onPostExecute can redraw
	 * the list. The activity field must be set before execute, because doInBackground dereferences
	 * it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Audio503508 activity;

		@Override
		protected final Boolean doInBackground( Object[] objects ) {
			boolean changed = false;
			String item_id;
			boolean current_item;
			int i;

			// Nothing to reconcile without a playlist or a bound cache service, so the result is
			// false.
			if( activity.playlist == null || activity.cacheService == null ) {
				return new Boolean( changed );
			}

			// Both settings are read once per run, so a change during the loop takes effect next
			// run.
			final boolean cacheEnabled = CacheSettings.isCacheEnabled();
			final boolean deleteEnabled = CacheSettings.isAutoDownload();

			if( activity.audioService != null ) {
				final boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
				// When another playlist is playing, a placeholder item is compared instead of the
				// service's current item.
				AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				final int count = activity.playlist.size();
				changed = false;
				// The loop checks for cancellation before each item, so onStop's cancel ends it
				// between items.
				for( i = 0; i < count && !isCancelled(); i++ ) {
					AudioItem item = activity.playlist.getItem( i );
					if( item != null ) {
						item_id = (item.uri);
						current_item = item.isSameTrack( currentItem );

						if( activity.cacheService.hasItem( item_id ) ) {
							final CacheItem cachedItem = activity.cacheService.getCacheItem( item_id );
							// A record marked downloaded loses the mark when caching is off or its
							// file is gone.
							if( cachedItem.downloaded ) {
								if( !(cacheEnabled && isCached( cachedItem.fileName )) ) {
									activity.cacheService.setDownloadedFlag( item_id, false );
									changed = true;
								}
							} else if( cachedItem.state == CacheItem.CacheState.DOWNLOADED ) {
								if( cacheEnabled && isCached( cachedItem.fileName ) ) {
									activity.cacheService.setDownloadedFlag( item_id, true );
								} else {
									activity.cacheService.setStatus( item_id, CacheItem.CacheState.NONE );
								}
								changed = true;
							}

							final CacheItem.CacheState state = cachedItem.state;
							// With auto-download on, queued remote items start downloading; live
							// streams are skipped since they have no end.
							if( deleteEnabled && state == CacheItem.CacheState.QUEUED ) {
								if( item.isRemote() && !item.type.isLiveStream() ) {
									activity.cacheService.download( item.uri );
								}
							} else if( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) ) {
								if( !isPlayingThisPlaylist || !current_item ) {
									activity.cacheService.setStatus( item_id, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}
						}
						// The current track's record follows the service: STREAMING or PLAYING
						// while it plays, PAUSED while paused; each such write counts as a change.
						if( isPlayingThisPlaylist && current_item ) {
							if( activity.audioService.isPlaying() ) {
								if( activity.audioService.isStreaming() ) {
									activity.cacheService.setStatus( item_id, CacheItem.CacheState.STREAMING );
								} else {
									activity.cacheService.setStatus( item_id, CacheItem.CacheState.PLAYING );
								}
								changed = true;
							} else if( activity.audioService.isPaused() ) {
								activity.cacheService.setStatus( item_id, CacheItem.CacheState.PAUSED );
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a service only the file checks run, since nothing about playback is
				// known.
				final int count = activity.playlist.size();
				changed = false;
				for( i = 0; i < count && !isCancelled(); i++ ) {
					AudioItem item = activity.playlist.getItem( i );
					if( item != null ) {
						item_id = (item.uri);

						if( activity.cacheService.hasItem( item_id ) ) {
							final CacheItem cachedItem = activity.cacheService.getCacheItem( item_id );
							if( cachedItem.downloaded ) {
								if( !(cacheEnabled && isCached( cachedItem.fileName )) ) {
									activity.cacheService.setDownloadedFlag( item_id, false );
									changed = true;
								}
							} else if( cachedItem.state == CacheItem.CacheState.DOWNLOADED ) {
								if( cacheEnabled && isCached( cachedItem.fileName ) ) {
									activity.cacheService.setDownloadedFlag( item_id, true );
								} else {
									activity.cacheService.setStatus( item_id, CacheItem.CacheState.NONE );
								}
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean( changed );
		}

		@Override
		protected final void onCancelled() {
			return;
		}

		@Override
		protected final void onPostExecute( Boolean changed ) {
			// The list is redrawn only when a run finished uncancelled with at least one change.
			if( !isCancelled() && changed.booleanValue() ) {
				if( activity.recycler != null ) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}

		}

		/**
		 * True only with a bound cache service, a non-empty file name and an existing file at the
		 * service's local path.
		 */
		private boolean isCached( String filename ) {
			if( activity.cacheService != null ) {
				if( filename != null && filename.length() > 0 ) {
					final File file = new File( activity.cacheService.getLocalPath( filename ) );
					if( file.exists() ) {
						return true;
					}
				}
			}

			return false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start, so a preference changed elsewhere applies on return.
		playerType = PodcastPreferences.getPlayerType( this );

		// Both flags are checked so a bind already in progress is not repeated.
		if( serviceBound || serviceBinding ) {
		} else {

			serviceBinding = true;
			// The service is created on bind if needed and told to start with player type 0.
			final Intent serviceIntent = new Intent( "com.mivorio.dev726603.app866499.audio.action.START", null, this, AudioService.class );
			serviceIntent.putExtra( "com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0 );
			bindService( serviceIntent, playerConnection, Context.BIND_AUTO_CREATE );
		}

		// Each receiver is registered only while its field is null; onStop unregisters and clears
		// the fields, so each start and stop pair registers once.
		if( serviceReceiver == null ) {
			final IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev726603.app866499.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			serviceReceiver = new AudioServiceReceiver();
			if( serviceReceiver != null )
				localBroadcast.registerReceiver( serviceReceiver, intentFilter );
		}

		if( ringtoneReceiver == null ) {
			final IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.mivorio.dev726603.app866499.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null )
				localBroadcast.registerReceiver( ringtoneReceiver, intentFilter );
		}

		if( playlistReceiver == null ) {
			final IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev726603.app866499.Audio503508.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.mivorio.dev726603.app866499.Audio503508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.mivorio.dev726603.app866499.Audio503508.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.mivorio.dev726603.app866499.Audio503508.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.mivorio.dev726603.app866499.Audio503508.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null )
				localBroadcast.registerReceiver( playlistReceiver, intentFilter );
		}

		refreshControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists re-sync on return: an EXPANDED status triggers a fresh
		// expansion and a SAVED one a reload with the 24-hour age limit.
		if( playlistExpandable ) {
			AdLoader.refresh();

			final PlaylistStatus status = Audio503508_PlaylistManager.getStatus( this );
			if( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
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
		// Saves scroll position and current track, which refreshPlaylistView reads back to restore
		// the scroll.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding, which avoids
		// two writes to the same file.
		if( playlistExpandable && !Audio503508_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist();
		}

		final Audio503508.CacheSyncTask metadataTask = this.metadataTask;
		if( metadataTask != null ) {
			// The cache task is cancelled with interruption, and onPostExecute ignores cancelled
			// runs.
			metadataTask.cancel( true );
			this.metadataTask = null;
		}

		// unbindService is called whether the connection finished or is still pending, and both
		// flags are cleared so the next onStart binds again.
		if( serviceBound || serviceBinding ) {
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		if( serviceReceiver != null ) {
			localBroadcast.unregisterReceiver( serviceReceiver );
			serviceReceiver = null;
		}

		if( ringtoneReceiver != null ) {
			localBroadcast.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if( playlistReceiver != null ) {
			localBroadcast.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Clearing the cached views makes setTrackTitle and the receivers look them up again after
		// the next start.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled so its callback does not post dialogs to a
		// destroyed activity.
		final MetadataTask loader = metadataLoader;
		if( loader != null ) {
			loader.cancel( true );
			metadataLoader = null;
		}
		pendingItem = null;
		if( blinkController != null ) {
			// Stops the pending blink callbacks that would otherwise keep toggling the time label.
			blinkController.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		if( pendingItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}

		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// value already restored from state is not saved again.
		if( showingTrackInfo && trackInfoView != null ) {
			final View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	private void expandPlaylist() {
		// Hands the manager a skeleton playlist (path, owner class and the stored modes) through
		// setCurrentPlaylist, then sends EXPAND with the resource ids of the four track arrays and
		// the file to save to. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
		// started here is stopped by either.
		final Intent expandIntent = new Intent( "com.mivorio.dev726603.app866499.Audio503508.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio503508_PlaylistManager.class );

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.path = "Audio503508/playlist_866499_726603_503508";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio503508_PlaylistManager.setCurrentPlaylist( builder.build() );
		expandIntent.putExtra( "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503508_track_files );
		expandIntent.putExtra( "com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503508_track_titles );
		expandIntent.putExtra( "com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503508_track_descriptions );
		expandIntent.putExtra( "com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503508_track_types );
		expandIntent.putExtra( "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503508_playlist.json" );
		expandIntent.putExtra( "com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( expandIntent );

		startRefreshSpinner();
	}

	private void refreshPlaylistView() {
		// Called before the recycler exists only during early setup, in which case nothing is
		// shown.
		if( recycler == null ) {
			return;
		}

		RecyclerView.Adapter listAdapter = recycler.getAdapter();
		// The adapter is created once; later calls only give it the new playlist so scroll state
		// and view holders survive.
		if( listAdapter == null ) {
			listAdapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio503508 );
			recycler.setAdapter( listAdapter );
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}

		final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if( prefs != null ) {
			// Restores the first fully visible row written by saveListPosition, 0 when nothing was
			// saved.
			final int listIndex = prefs.getInt( "listIndex", 0 );
			if( layoutManager != null ) {
				layoutManager.scrollToPosition( listIndex );
			}
		}

		// Auto-play needs a bound service; without one the request stays pending for
		// onServiceConnected.
		if( playlist != null && audioService != null ) {
			if( autoPlayTrack >= 0 ) {
				final boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

				// Start playback only when stopped, or when paused on another playlist
				if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
					playTrack( autoPlayTrack );
				}

				autoPlayTrack = -1;
			} else if( pendingAutoPlay ) {
				final boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

				if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
					playTrack( 0 );
				}
			} else {
				// With no request there is nothing to clear, so the method ends here.
				return;
			}

			pendingAutoPlay = false;
		}
	}

	@Override
	public final void onItemClick( int position ) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if( position < 0 ) {
			return;
		}
		playTrack( position );

		final String event_suffix = getEventName();
		final String activity_type = getActivityTitleForAnalytics();
	}

	private void playTrack( int position ) {
		// The local index moves first, so the list highlights the track even before the service
		// reacts.
		if( playlist != null ) {
			playlist.setCurrentIndex( position );
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		// The adapter's item check guards the play request, and a position with no item does
		// nothing further.
		final AudioItem item = adapter != null ? adapter.getItem( position ) : null;

		if( item != null && audioService != null ) {
			// The whole playlist goes to the service, which then plays the track at TRACK_INDEX
			// from the intent.
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setAutoPlay( false );
			final Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			serviceIntent.putExtra( "com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position );
			startService( serviceIntent );

			titleView = null;

			// When not bound yet, the same intent is used to bind, and onServiceConnected
			// refreshes the controls.
			if( !serviceBound ) {
				serviceBinding = true;
				bindService( serviceIntent, playerConnection, Context.BIND_AUTO_CREATE );
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE; it is separate from the activity preferences used for
	 * the list position.
	 */
	private SharedPreferences getActivityPrefs() {
		return this.getSharedPreferences( "com.mivorio.dev726603.app866499.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, stores it
	 * synchronously with commit, then shows the message when one is given.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message ) {
		final AudioService service = audioService;
		if( service != null ) {
			service.setRepeatMode( repeatMode );
		}

		final Playlist currentPlaylist = playlist;
		if( currentPlaylist != null ) {
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIndicator( repeatMode );

		final SharedPreferences prefs = getActivityPrefs();
		if( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}

	/**
	 * Shuffles the local playlist, then sets the mode on the service's playlist and shuffles it
	 * too unless hasSameOrder reports that it already matches the local order.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message ) {
		final Playlist currentPlaylist = playlist;
		if( currentPlaylist != null ) {
			currentPlaylist.shuffleMode = mode;
			if( mode == Playlist.ShuffleMode.SHUFFLE ) {
				currentPlaylist.shuffle();
			}
		}

		final AudioService service = audioService;
		final Playlist playerPlaylist = service != null ? service.getPlaylist() : null;

		if( playerPlaylist != null ) {
			playerPlaylist.shuffleMode = mode;
			if( mode == Playlist.ShuffleMode.SHUFFLE ) {
				final Playlist currentTempPlaylist = playlist;
				if( currentTempPlaylist != null ? !playerPlaylist.hasSameOrder( currentTempPlaylist ) : true ) {
					playerPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator( mode );

		final SharedPreferences prefs = getActivityPrefs();
		if( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 ) {
			showToast( message );
		}
	}

	/**
	 * The stored name must match a RepeatMode constant, because valueOf throws otherwise; nothing
	 * stored gives OFF. For example, a stored "ONE_TRACK" returns ONE_TRACK. The playlist, service
	 * and OFF fallbacks run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		final SharedPreferences prefs = getActivityPrefs();
		if( prefs != null ) {
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}
		if( repeatMode == null ) {
			final Playlist currentPlaylist = playlist;
			if( currentPlaylist != null ) {
				repeatMode = currentPlaylist.repeatMode;
			} else {
				final AudioService service = audioService;
				if( service != null ) {
					repeatMode = service.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode: a stored constant name, SEQUENTIAL when
	 * absent, and the playlist or service fallback only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		final SharedPreferences prefs = getActivityPrefs();
		if( prefs != null ) {
			shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}
		if( shuffleMode == null ) {
			final Playlist currentPlaylist = playlist;
			if( currentPlaylist != null ) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else {
				final AudioService service = audioService;
				if( service != null ) {
					shuffleMode = service.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	private void saveListPosition() {
		if( layoutManager == null ) {
			return;
		}

		int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
		if( firstVisibleIndex == -1 ) {
			firstVisibleIndex = 0;
		}

		final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putInt( "listIndex", firstVisibleIndex );
				if( playlist != null ) {
					// The playback state name and current index are stored next to the scroll
					// position.
					editor.putString( "playerState", playlist.playbackState.name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		// Sharing is pinned to the toolbar when enabled, otherwise the item is removed.
		if( shareMenuEnabled ) {
			// Set the share as a primary action item
			final MenuItem item = menu.findItem( R.id.share );
			if( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if( needRefreshAction ) {
			refreshItem = menu.findItem( R.id.refresh );
			if( startProgressWhenReady ) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if( item != null ) {
			final SubMenu subMenu = item.getSubMenu();
			if( subMenu != null ) {
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				final int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				item = subMenu.findItem( id );
				if( item != null )
					item.setChecked( true );
			}
		}

		item = menu.findItem( R.id.repeat_mode );
		if( item != null ) {
			final SubMenu subMenu = item.getSubMenu();
			if( subMenu != null ) {
				// The off entry is checked unless the mode is ONE_TRACK or ALL_TRACKS.
				int id = R.id.repeat_mode_off;

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch( repeatMode ) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}

				item = subMenu.findItem( id );
				if( item != null )
					item.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;
		switch( item.getItemId() ) {
			case R.id.stop:
				if( audioService != null ) {
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				handled = true;
				break;
			// Repeat choices are ignored until a playlist exists, and fall through to the base
			// class.
			case R.id.repeat_mode_all:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so the rebuilt list can return to it.
				saveListPosition();
				expandPlaylist();

				final String event_suffix = getEventName();
				final String activity_type = getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share: {
				String text = "";
				final AudioService service = audioService;

				// With a loaded track the text comes from the service: the now-playing text in the
				// listening_to format, followed by the uri for remote items.
				if( service != null && service.isTrackLoaded() ) {
					final String currentTitle = service.getNowPlayingText();
					if( currentTitle != null && currentTitle.length() > 0 &&
						!currentTitle.equals(getString(R.string.no_track)) ) {
						text = getString( R.string.listening_to, currentTitle );
					}

					final AudioItem currentItem = service.getCurrentItem();
					if( currentItem != null && currentItem.isRemote() ) {
						if( text.length() > 0 ) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					text = formatNowPlaying( playlist.getCurrentItem() );
				}

				// An empty text falls back to naming the app, so a share always has content.
				if( text.length() == 0 ) {
					text = getString( R.string.listening_to, AppInfo.getAppName( this, sourceNameRes ) );
				}

				final Intent sendIntent = new Intent( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, text );
				startActivity( sendIntent );
			}
			handled = true;
			break;
			default:
				break;
		}

		return (handled || super.onOptionsItemSelected( item ));
	}

	private boolean isPlayingThisPlaylist() {
		final AudioService service = audioService;
		// False without a service or a playlist; otherwise Playlist.isSamePlaylist decides.
		return service != null && playlist != null && playlist.isSamePlaylist( service.getPlaylist() );

	}

	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
		if( playlist != null && playlist.isValidIndex( position ) ) {
			final AudioItem item = playlist.getItem( position );
			if( item != null ) {
				menu.setHeaderTitle( item.title );
				// Track info is offered only for rows that have an item.
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if( ringtoneEnabled ) {
				// The ringtone entry needs a telephony device; setSoundAs checks this again.
				if( isPhone() ) {
					menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
				}
			}
			if( notificationEnabled ) {
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if( alarmEnabled ) {
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}

			if( shareEnabled ) {
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem menuItem ) {
		final int id = (menuItem.getItemId());

		// Item id -1 carries no row, so the base class handles it.
		if( id == -1 ) {
			return super.onContextItemSelected( menuItem );
		}

		final int type = (menuItem.getGroupId());

		// Groups 11 to 19 cover download-then-play, download, cancel download, play, pause, stop,
		// restart and delete for the row at position id.
		switch( type ) {
			case 6:
				if( playlist != null ) {
					final AudioItem item = playlist.getItem( id );
					if( item != null ) {
						item.type.isLiveStream();

						// The item is parked in pendingItem; preparing dialog 3 starts the fetch
						// and dialog 2 shows the result.
						pendingItem = item;
						showDialog( 3 );
					}
				}
				break;

			case 1:
				if( ringtoneEnabled ) {
					// Setting a sound first needs the system write-settings permission; storage
					// permission is then checked in setSoundWithPermission.
					if( canWriteSettings() ) {
						setSoundWithPermission( 1, id );
					} else {
						requestWriteSettings( 1, id );
					}
				}
				break;
			case 2:
				if( notificationEnabled ) {
					if( canWriteSettings() ) {
						setSoundWithPermission( 2, id );
					} else {
						requestWriteSettings( 2, id );
					}
				}
				break;
			case 3:
				if( alarmEnabled ) {
					if( canWriteSettings() ) {
						setSoundWithPermission( 3, id );
					} else {
						requestWriteSettings( 3, id );
					}
				}
				break;
			case 4:
				if( shareEnabled ) {
					Intent sendIntent = null;

					if( playlist != null ) {
						final AudioItem item = playlist.getItem( id );
						if( item != null ) {
							// formatNowPlaying may return empty, for example for an item with no
							// title and no uri, and the app name is used then.
							String text = formatNowPlaying( item );

							if( text.length() == 0 ) {
								text = getString( R.string.listening_to, AppInfo.getAppName( this, sourceNameRes ) );
							}

							sendIntent = new Intent( Intent.ACTION_SEND );
							sendIntent.setType( "text/plain" );
							sendIntent.putExtra( Intent.EXTRA_TEXT, text );
						} else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}

					if( sendIntent != null ) {
						startActivity( sendIntent );
					}
				}
				break;
			case 11: {
				if( playlist != null ) {
					final AudioItem item = playlist.getItem( id );

					if( item != null && item.isRemote() && !item.type.isLiveStream() ) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so a new
						// one does not replace an earlier one for another track.
						final int requestId = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = item.title;
						final Intent serviceIntent = new Intent( "com.mivorio.dev726603.app866499.audio.action.PLAY", null, this, AudioService.class );
						serviceIntent.putExtra( "com.mivorio.dev726603.app866499.extra.TRACK_INDEX", id );
						serviceIntent.putExtra( "com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0 );
						if( currentPlaylist != null ) {
							serviceIntent.putExtra( "com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", currentPlaylist.id );
						}
						// The play intent also carries the playlist id, the manager's action
						// prefix and a nested pending intent that reloads the saved playlist file.
						serviceIntent.putExtra( "com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX", Audio503508_PlaylistManager.getActionPrefix() );

						if( title != null && !title.isEmpty() ) {
							serviceIntent.putExtra( "com.mivorio.dev726603.app866499.extra.TITLE", title );
						}

						final Intent playlistIntent = Audio503508_PlaylistManager.createLoadIntent( this, "Audio503508_playlist.json" );
						serviceIntent.putExtra( "com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService( this, IdGenerator.next(), playlistIntent, 0 ) );

						final PendingIntent pendingIntent = PendingIntent.getService( this, requestId, serviceIntent, 0 );
						if( pendingIntent != null ) {
							// A bound cache service downloads directly; otherwise an intent with
							// AUTOPLAY true carries the pending play intent to AudioCacheService.
							if( cacheService != null ) {
								cacheService.startDownload( item.uri, false, true, pendingIntent );
							} else {
								final Intent cacheIntent = new Intent( "com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.mivorio.dev726603.app866499.extra.FROM_URI", item.uri );
								cacheIntent.putExtra( "com.mivorio.dev726603.app866499.extra.AUTOPLAY", true );
								cacheIntent.putExtra( "com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", pendingIntent );

								startService( cacheIntent );
							}

							final String event_suffix = getEventName();
							final String activity_type = getActivityTitleForAnalytics();

						} else {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;
			}
			case 12: {
				if( playlist != null ) {
					final AudioItem item = playlist.getItem( id );

					// Only remote, non-live items can be cached; live streams have no end.
					if( item != null && item.isRemote() && !item.type.isLiveStream() ) {
						if( cacheService != null ) {
							cacheService.download( item.uri );
						} else {
							final Intent cacheIntent = new Intent( "com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
							cacheIntent.putExtra( "com.mivorio.dev726603.app866499.extra.FROM_URI", item.uri );
							cacheIntent.putExtra( "com.mivorio.dev726603.app866499.extra.AUTOPLAY", false );

							startService( cacheIntent );
						}
					}
				}
				break;
			}
			case 13:
				if( playlist != null && cacheService != null ) {
					AudioItem item = playlist.getItem( id );

					if( item != null ) {
						cacheService.cancelDownload( item.uri );
					}
				}
				break;
			case 14:
				playTrack( id );
				final String event_suffix = getEventName();
				final String activity_type = getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack( id );
				final String event_suffix1 = getEventName();
				final String activity_type1 = getActivityTitleForAnalytics();
				break;
			case 16: {
				final AudioService service = audioService;
				if( service != null ) {
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if( playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex( id ) ) {
						service.startPosition = 0;
						service.setAutoPlay( false );
						Intent serviceIntent = new Intent( service.getPauseAction(), null, this, service.getClass() );
						startService( serviceIntent );
					}
				}
			}
			break;
			case 17: {
				final AudioService service = audioService;
				if( service != null ) {
					if( playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex( id ) ) {
						service.startPosition = 0;
						service.setAutoPlay( false );
						Intent serviceIntent = new Intent( service.getStopAction(), null, this, service.getClass() );
						startService( serviceIntent );
					}
				}
			}
			break;
			case 18: {
				if( audioService != null && playlist != null ) {
					boolean changed = false;
					// For the current track the service seeks to 0 as well; for any other row only
					// the stored progress is reset. The list is redrawn after either.
					if( isPlayingThisPlaylist() && playlist.isCurrentIndex( id ) ) {
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						audioService.seekTo( 0 );
						if( cacheService != null )
							cacheService.setProgress2( playlist.getUri( id ), 0 );

						changed = true;
					} else if( cacheService != null ) {
						cacheService.setProgress2( playlist.getUri( id ), 0 );

						changed = true;
					}

					if( changed ) {
						final RecyclerView.Adapter adapter = recycler.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19: {
				if( playlist != null ) {
					final AudioItem item = playlist.getItem( id );

					if( item != null ) {
						if( cacheService != null ) {
							cacheService.deleteFromCache( item.uri );
						} else {
							final Intent cacheIntent = new Intent( "com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
							cacheIntent.putExtra( "com.mivorio.dev726603.app866499.extra.FROM_URI", item.uri );

							startService( cacheIntent );
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected( menuItem );
		}
		// Every handled group reports the item as consumed.
		return true;
	}

	private void setSoundWithPermission( int type, int position ) {
		// The pending fields are set before any dialog or request, because the callbacks read them
		// to finish the action.
		pendingPermissionRequest = type;
		pendingPermissionItem = position;

		// Writing the sound file needs external storage permission; when it is missing, a
		// rationale dialog or a direct request follows, and onRequestPermissionsResult completes
		// the action.
		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
			PackageManager.PERMISSION_GRANTED ) {
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showPermissionDialog( getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick( DialogInterface dialog, int whichButton ) {
							switch( whichButton ) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the sound type (1, 2 or 3), which
									// onRequestPermissionsResult maps back to a RingtoneManager
									// type.
									ActivityCompat.requestPermissions( Audio503508.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest );
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionItem = -1;

									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel( DialogInterface dialog ) {
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;

						}
					});
				return;
			} else {
				ActivityCompat.requestPermissions( this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type );
				return;
			}
		} else {
			// With permission granted the sound is set at once and the pending fields are cleared.
			switch( type ) {
				case 1:
					setSoundAs( position, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setSoundAs( position, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setSoundAs( position, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

	private void showPermissionDialog( String message,
	                                   DialogInterface.OnClickListener clickListener,
	                                   DialogInterface.OnCancelListener cancelListener ) {
		// One click listener serves both buttons and tells them apart by the button id.
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener( cancelListener ).create().show();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
		// Codes 1 to 3 match the sound types used as request codes; a denial only clears the
		// pending fields.
		switch( requestCode ) {
			case 1:
				if( grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setSoundAs( pendingPermissionItem, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case 2:
				if( grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setSoundAs( pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case 3:
				if( grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setSoundAs( pendingPermissionItem, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// The pending fields are cleared after any result, so a later result cannot reuse them.
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult resumes the action if permission was given there.
	 */
	private void requestWriteSettings( int type, int position ) {
		pendingPermissionRequest = type;
		pendingPermissionItem = position;

		showPermissionDialog( getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick( DialogInterface dialog, int whichButton ) {
					switch( whichButton ) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.mivorio.dev726603.app866499" ) );
							startActivityForResult( intent, 50 );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;

							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel( DialogInterface dialog ) {
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
			} );
	}

	private boolean canWriteSettings() {
		// Before API 23 (Marshmallow) the write-settings permission is granted at install, so true
		// is returned.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite( this );
		}
		return true;
	}

	/**
	 * May be called from a fetch task's callback, so the dialog work is posted to the handler on
	 * the UI thread.
	 */
	void onTrackInfoLoaded( final AudioItem item, final ShoutcastInfo metadata ) {
		metadataLoader = null;
		pendingItem = null;
		if( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, and the
					// scroll resets for the new content.
					removeDialog( 3 );
					applyStreamMetadata( item, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isNewMetadataSource( item.uri );
				}
			} );
		}
	}

	private boolean isNewMetadataSource( String uri ) {
		// False for a null uri or for the uri of the last failed fetch. For example, after onError
		// for a stream, a second info request for it shows the empty info without another network
		// fetch.
		return uri != null && !uri.equals( lastBadHtml );
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		switch( id ) {
			case 2:
				// Dialog 2 shows track info from the trackInfo fields; onPrepareDialog fills its
				// view each time it opens.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialogInterface, int whichButton ) {
						// Both dismiss paths clear the flag, so the dialog is not reopened after
						// recreation.
						showingTrackInfo = false;
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialogInterface ) {
						showingTrackInfo = false;
					}
				} ).create();
				break;
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialogInterface ) {
						// Cancelling the progress dialog also cancels the fetch and drops the
						// pending item, so a late result does not open the info dialog.
						if( metadataLoader != null ) {
							metadataLoader.cancel( true );
							metadataLoader = null;
							pendingItem = null;
							removeDialog( 3 );
						}
					}
				} );
				break;
			}
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		if( id == 2 ) {
			// Each optional section, with its heading and divider, is hidden when its text is
			// empty, so the dialog shows only known fields.
			if( showingTrackInfo && trackInfoView != null ) {
				final TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
				if( titleText != null ) {
					if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						titleText.setText( trackInfoTitle );
					} else {
						titleText.setText( getString( R.string.track_has_no_title ) );
					}
				}

				final View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				final View artistLine = trackInfoView.findViewById( R.id.artist_line );
				final TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if( artistHeading != null ) {
						artistHeading.setVisibility( View.VISIBLE );
					}
					if( artistLine != null ) {
						artistLine.setVisibility( View.VISIBLE );
					}
					if( artistText != null ) {
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				} else {
					if( artistHeading != null ) {
						artistHeading.setVisibility( View.GONE );
					}
					if( artistLine != null ) {
						artistLine.setVisibility( View.GONE );
					}
					if( artistText != null ) {
						artistText.setVisibility( View.GONE );
					}
				}

				final View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				final View albumLine = trackInfoView.findViewById( R.id.album_line );
				final TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if( albumHeading != null ) {
						albumHeading.setVisibility( View.VISIBLE );
					}
					if( albumLine != null ) {
						albumLine.setVisibility( View.VISIBLE );
					}
					if( albumText != null ) {
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				} else {
					if( albumHeading != null ) {
						albumHeading.setVisibility( View.GONE );
					}
					if( albumLine != null ) {
						albumLine.setVisibility( View.GONE );
					}
					if( albumText != null ) {
						albumText.setVisibility( View.GONE );
					}
				}

				final View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				final View yearLine = trackInfoView.findViewById( R.id.year_line );
				final TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
				if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if( yearHeading != null ) {
						yearHeading.setVisibility( View.VISIBLE );
					}
					if( yearLine != null ) {
						yearLine.setVisibility( View.VISIBLE );
					}
					if( yearText != null ) {
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				} else {
					if( yearHeading != null ) {
						yearHeading.setVisibility( View.GONE );
					}
					if( yearLine != null ) {
						yearLine.setVisibility( View.GONE );
					}
					if( yearText != null ) {
						yearText.setVisibility( View.GONE );
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				final View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				final TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if( shoutcastText != null ) {
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				} else {
					if( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.GONE );
					}
					if( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.GONE );
					}
					if( shoutcastText != null ) {
						shoutcastText.setVisibility( View.GONE );
					}
				}

				final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				final TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if( descriptionLine != null ) {
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if( descriptionText != null ) {
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if( scrollView != null ) {
							// The scroll is posted so it runs after layout, when the scroll view
							// knows its content height.
							scrollView.post( new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				} else {
					if( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.GONE );
					}
					if( descriptionLine != null ) {
						descriptionLine.setVisibility( View.GONE );
					}
					if( descriptionText != null ) {
						descriptionText.setVisibility( View.GONE );
					}
				}
			}
		} else if( id == 3 ) {
			final AudioItem item = this.pendingItem;
			if( item != null ) {
				if( item.type.isLiveStream() ) {
					if( isNewMetadataSource( item.uri ) ) {
						this.pendingItem = item;
						final MetadataFetchTask shoutcastTask = new MetadataFetchTask( new MetadataFetchTask.DownloadCallback() {
							public void onShoutcastInfo( ShoutcastInfo metadata ) {
								onTrackInfoLoaded( item, metadata );
							}

							public void onError( String html, int code ) {
								lastBadHtml = item.uri;
								// onShoutcastInfo( null ) follows and shows what is known.
							}
						} );
						metadataLoader = shoutcastTask;
						shoutcastTask.execute( new String[]{ item.uri } );
						return;
					}
					// A stream whose last fetch failed goes straight to the empty info.
					onTrackInfoLoaded( item, ShoutcastInfo.empty() );
					return;
				}

				this.pendingItem = item;
				final TrackInfoCallback listener = new TrackInfoCallback() {
					public void onTrackInfo( TrackInfo info ) {
						final String title = info != null ? info.title : null, album = info != null ? info.album : null,
							artist = info != null ? info.artist : null, year = info != null ? info.year : null;
						metadataLoader = null;
						pendingItem = null;
						// An empty tag title falls back to the playlist title; description comes
						// from the item and the Shoutcast section stays empty.
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						handler.post( new Runnable() {
							@Override
							public void run() {
								removeDialog( 3 );
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog( 2 );
							}
						} );
					}
				};

				if( item.isAsset() ) {
					final AssetMetadataTask assetTask = new AssetMetadataTask( listener );
					metadataLoader = assetTask;
					try {
						final String fileName = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// For example, folder "audio" and uri "a.mp3" open the asset
						// "audio/a.mp3", while an empty or missing folder opens "a.mp3".
						final String path = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
						assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
						return;
					} catch( IOException e ) {
						e.printStackTrace();
						metadataLoader = null;
						this.pendingItem = null;
						if( handler != null ) {
							handler.post( new Runnable() {
								@Override
								public void run() {
									removeDialog( 3 );
								}
							} );
						}
						return;
					}
				}

				final StreamInfoTask remoteTask = new StreamInfoTask( listener );
				metadataLoader = remoteTask;
				remoteTask.execute( new String[]{ item.uri } );
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is closed.
			if( handler != null ) {
				handler.post( new Runnable() {
					@Override
					public void run() {
						removeDialog( 3 );
					}
				} );
			}
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent ) {

		switch( requestCode ) {
			case 50:
				// Returning from the system settings screen resumes the sound action only when
				// permission was granted and both pending values are still set.
				if( canWriteSettings() ) {
					if( pendingPermissionRequest != -1 && pendingPermissionItem != -1 )
						setSoundWithPermission( pendingPermissionRequest, pendingPermissionItem );
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		super.onActivityResult( requestCode, resultCode, intent );
	}

	private boolean isPhone() {
		TelephonyManager telephony = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE does not.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks mounted external storage, a valid index, a non-live item and, for ringtones, a phone,
	 * then sends the item, its folder and the RingtoneManager type to SetRingtoneService.
	 */
	private void setSoundAs( int position, int type ) {
		String state = Environment.getExternalStorageState();
		if( !Environment.MEDIA_MOUNTED.equals( state ) ) {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
			return;
		}

		if( playlist != null ) {

			AudioItem item = null;
			if( playlist.isValidIndex( position ) ) {
				item = playlist.getItem( position );
			}
			if( item != null ) {
				final boolean isLive = item.type.isLiveStream();
				if( isLive ) {
					Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
					return;
				} else if( !isPhone() && type == RingtoneManager.TYPE_RINGTONE ) {
					Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					return;
				}

				final Intent serviceIntent = new Intent( this, SetRingtoneService.class );
				serviceIntent.putExtra( "com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", item );
				serviceIntent.putExtra( "com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
				serviceIntent.putExtra( "com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", type );
				startService( serviceIntent );
				return;
			} else {
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}
	}

	private String getRingtoneTypeName( int type ) {
		switch( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString( R.string.ringtone );
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString( R.string.notification_sound );
			case RingtoneManager.TYPE_ALARM:
				return getString( R.string.alarm_sound );
		}

		// Only the three RingtoneManager types have names; any other value throws.
		throw new IllegalArgumentException( "Invalid type: " + type );
	}

	/**
	 * Builds "title (artist, album, year)" with empty parts left out, then appends the shareable
	 * uri. For example, title "Intro" and album "Demo" give "Intro (Demo)". Without a title only
	 * the uri is used. A non-empty result is wrapped in listening_to; an empty one is returned as
	 * is.
	 */
	private String formatNowPlaying( AudioItem item ) {
		String text = "";
		if( item != null ) {
			final String title = item.title;
			if( title != null && title.length() > 0 ) {
				text = title;

				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if( hasArtist || hasAlbum || hasYear ) {
					text += " (";
					if( hasArtist ) {
						text += artist;
						if( hasAlbum ) {
							text += ", " + album;
						}
						if( hasYear ) {
							text += ", " + year;
						}
					} else if( hasAlbum ) {
						text += album;
						if( hasYear ) {
							text += ", " + year;
						}
					} else if( hasYear ) {
						text += year;
					}
					text += ")";
				}

				if( item.isRemote() ) {
					if( text.length() > 0 ) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				final String trackUrl = item.uri;
				if( trackUrl != null && trackUrl.length() > 0 ) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		}
		return text.length() > 0 ? getString( R.string.listening_to, text ) : text;
	}

	// Playback commands
	@Override
	public void onClick( View view ) {
		if( view == null ) {
			return;
		}

		final int id = (view.getId());
		// Play hands the playlist to the service and asks for its current index, or index 0
		// without a playlist.
		if( id == R.id.play ) {
			final AudioService service = audioService;
			if( service != null ) {
				service.setPlaylist( playlist );
				service.startPosition = 0;
				final Intent serviceIntent = new Intent( service.getPlayAction(), null, this, service.getClass() );
				serviceIntent.putExtra( "com.mivorio.dev726603.app866499.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				serviceIntent.putExtra( "com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0 );

				startService( serviceIntent );

				final String event_suffix1 = getEventName();
				final String activity_type1 = getActivityTitleForAnalytics();
			}
		} else if( id == R.id.pause ) {
			final AudioService service = audioService;
			if( service != null ) {
				startService( new Intent( service.getPauseAction(), null, this, service.getClass() ) );
			}
		} else if( id == R.id.stop ) {
			if( audioService != null ) {
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			}
		} else if( id == R.id.prev ) {
			// When the service plays another playlist, previous and next only move the local
			// selection and redraw the list.
			if( isPlayingThisPlaylist() ) {
				final Intent serviceIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( serviceIntent );
			} else {
				if( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		} else if( id == R.id.next ) {
			final AudioService service = audioService;
			if( isPlayingThisPlaylist() ) {
				final Intent serviceIntent = new Intent( service.getNextAction(), null, this, service.getClass() );
				startService( serviceIntent );
			} else {
				if( playlist != null ) {
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		} else if( id == R.id.indicator_shuffle ) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
			// mode.
			if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			} else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		} else if( id == R.id.indicator_repeat ) {
			final Playlist.RepeatMode repeatMode = getRepeatMode();

			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch( repeatMode ) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise the request waits in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		}
		startProgressWhenReady = false;
	}

	private void refreshControls() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById( R.id.seekbar );

		if( seekBar != null ) {
			if( audioService != null && isPlayingThisPlaylist() ) {
				seekBar.setEnabled( true );

				final AudioService service = audioService;
				final boolean hasTrack = service.isTrackLoaded();
				if( hasTrack ) {
					// The bar's range is the track duration, so positions from the service map
					// onto it directly.
					seekBar.setMax( service.getDuration() );
					// The title is overwritten only when the view is not yet bound or the title is
					// missing or "no track", so an error text set earlier stays.
					if( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle( service.getNowPlayingText() );
					}
					final int trackPosition = service.getCurrentPosition();
					// -1 means the position is unknown, and the bar and label show zero.
					if( trackPosition != -1 ) {
						seekBar.setProgress( trackPosition );
						setCurrentTime( TimeFormatter.format( trackPosition ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}

					final int trackLength = service.getDuration();
					if( trackLength != -1 ) {
						setTotalTime( TimeFormatter.format( trackLength ) );
					} else {
						setTotalTime( "0:00" );
					}

					if( service.isPlaying() ) {
						// Starts the one-second progress updater, which keeps re-posting itself
						// while playback continues.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				} else {
					seekBar.setProgress( 0 );
				}

				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean friromUser ) {
						// Only user drags seek, and only on this playlist; progress set by code
						// does not seek.
						if( friromUser && audioService != null ) {
							if( isPlayingThisPlaylist() ) {
								audioService.seekTo( progress );
							}
							setCurrentTime( TimeFormatter.format( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar ) {
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar ) {
					}
				} );

				updatePlayPauseButtons( audioService.isPlaying() );
			} else {

				// With no service or another playlist playing, the controls reset to an idle
				// state.
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				resetBlink();

				final RecyclerView.Adapter adapter = recycler.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxAge milliseconds; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long maxAge ) {
		final Intent loadIntent = new Intent( "com.mivorio.dev726603.app866499.Audio503508.PlaylistManager.action.LOAD", null,
			this, Audio503508_PlaylistManager.class );
		loadIntent.putExtra( "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503508_playlist.json" );
		loadIntent.putExtra( "com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( loadIntent );
	}

	private void savePlaylist() {
		final Intent saveIntent = new Intent( "com.mivorio.dev726603.app866499.Audio503508.PlaylistManager.action.SAVE", null,
			this, Audio503508_PlaylistManager.class );
		saveIntent.putExtra( "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503508_playlist.json" );
		// The playlist is handed over through Audio503508_PlaylistManager.setCurrentPlaylist before the
		// SAVE intent, because that intent carries only the file name.
		Audio503508_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
	}

	private void updatePlayPauseButtons( boolean isPlaying ) {
		// Playing counts only for this activity's playlist; one of play and pause is visible and
		// the other gone.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if( playButton == null ) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if( playButton != null ) {
			if( isPlaying ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			if( isPlaying ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Moves the bar and time label every 1000 ms and re-posts itself only while the service is
	 * playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			final AudioService service = audioService;
			if( service == null )
				return;

			if( seekBar != null ) {
				int trackPosition = service.getCurrentPosition();
				if( trackPosition != -1 ) {
					seekBar.setProgress( trackPosition );
					setCurrentTime( TimeFormatter.format( trackPosition ) );
				} else {
					seekBar.setProgress( trackPosition );
					setCurrentTime( "0:00" );
				}

				if( service.isPlaying() ) {
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
		}
	};

	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
		final ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		if( shuffleIndicator != null ) {
			switch( shuffleMode ) {
				// Off shows the shuffle icon in the tint; SHUFFLE keeps the icon and switches to
				// the accent.
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
		final ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		if( repeatIndicator != null ) {
			switch( repeatMode ) {
				case OFF:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;
				// ONE_TRACK swaps to the repeat-one icon, and the two "on" modes use the accent.
				case ONE_TRACK:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter(  ThemeUtils.getColor( this, R.attr.colorPrimary ));
					repeatIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so a quick second message replaces the text of the first.
	 */
	private void showToast( String message ) {
		if( message != null && message.length() > 0 ) {
			if( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	private void setTotalTime( String text ) {
		if( totalTimeView == null ) {
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}
		if( totalTimeView != null ) {
			totalTimeView.setText( text );
		}
	}

	private void setCurrentTime( String text ) {
		if( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if( currentTimeView != null ) {
			currentTimeView.setText( text );
		}
	}

	private void setTrackTitle( String text ) {
		// The text is stored even when the view cannot be found, so it is kept for the saved
		// state.
		statusText = text;
		if( titleView == null ) {
			titleView = (TextView)findViewById( R.id.track_title );
		}
		if( titleView != null ) {
			titleView.setText( text );
		}
	}

	/**
	 * Stops the blink and makes the time label visible, since the blink may have left it
	 * invisible.
	 */
	private void resetBlink() {
		final BlinkTimer blinkController = this.blinkController;
		final TextView currentTimeView = this.currentTimeView;
		if( blinkController != null && currentTimeView != null ) {
			blinkController.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void applyStreamMetadata( AudioItem item, ShoutcastInfo metadata ) {
		// The metadata is compared by reference with ShoutcastInfo.empty(). For example, item
		// title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
		if( metadata != null && metadata != ShoutcastInfo.empty() ) {
			final String lineSeparator = System.getProperty( "line.separator" );
			if( metadata.getSongTitle().length() > 0 ) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status reads as online; the listener counts and bitrate follow on
			// separate lines.
			trackInfoShoutcast = new StringBuilder()
				.append( getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( lineSeparator )
				.append( getString( R.string.metadata_current_listeners, Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) ) ).append( lineSeparator )
				.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) ) ).append( lineSeparator )
				.append( getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) ) ).append( lineSeparator )
				.append( getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) ) ).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Stream info has no artist, album or year, so those sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands the given playlist to the service, keeping its current track when it is the same playlist
	private void syncServicePlaylist( Playlist newPlaylist ) {
		// The service keeps its current track when it is on the same playlist. If the service's
		// playlist does not match the playlist field and is not the same playlist as the new one,
		// the method returns without handing anything over.
		if( audioService != null && newPlaylist != null ) {
			final Playlist playerPlaylist = audioService.getPlaylist();
			if( playerPlaylist != null ) {
				Playlist.prepare();
				if( !playerPlaylist.matches( playlist ) ) {
					if( !playerPlaylist.isSamePlaylist( newPlaylist ) ) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise that item is searched in the new playlist by identity, then
					// by uri. For example, if the service is at index 3 but its current track sits
					// at index 5 of the new list, the new list moves to 5.
					int trackIndex = playerPlaylist.getCurrentIndex();
					if( trackIndex == -1 || !AudioItem.areSame( playerPlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) ) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if( currentItem != null ) {
							trackIndex = newPlaylist.indexOf( currentItem );
							if( trackIndex == -1 ) {
								trackIndex = newPlaylist.indexOfUri( currentItem.uri );
							}
						} else {
							trackIndex = -1;
						}
					}
					if( newPlaylist.isValidIndex( trackIndex ) ) {
						newPlaylist.setCurrentIndex( trackIndex );
					}
				}
				// The new playlist records the service's state, so saveListPosition stores what is
				// really happening.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private LocalBroadcastManager localBroadcast;

	/**
	 * Each flag gates its context-menu entry and the matching handler.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Alternates on each blink tick so the label switches between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted dialog work runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time display while playback is paused
	private BlinkTimer blinkController = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			if( currentTimeView != null ) {
				if( blinkVisible ) {
					currentTimeView.setVisibility( View.VISIBLE );
				} else {
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Track info fields are filled before showDialog(2), read by onPrepareDialog and kept in the
	 * saved state.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	MetadataTask metadataLoader;
	/**
	 * Uri of the last failed metadata fetch; volatile because a fetch callback writes it.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private int displayRotation = -1;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheBinding cacheBinding;
	private AudioService audioService;

	/**
	 * Track requested by the launching intent, or -1; cleared once playback has been requested.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected void onUserLeaveHint() {
	}


}
