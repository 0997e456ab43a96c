/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, stop, previous, next, shuffle and repeat controls plus a seek
 * bar that is polled once a second while audio plays. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio502405_PlaylistManager, which hands the result back through a static slot and announces it
 * by local broadcast to PlaylistManagerReceiver. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them, so service callbacks arrive only between
 * those two calls. Shuffle and repeat modes persist in a named SharedPreferences file and are
 * pushed to both this activity's playlist and the service's. A per-row context menu offers track
 * info dialogs, setting the track as ringtone, notification or alarm sound after permission steps,
 * sharing, and cache actions.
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

import com.mivorio.dev726603.app866499.Playlist.RepeatMode;
import com.mivorio.dev726603.app866499.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as row-click and context-menu
 * listener for PlaylistAdapter, so all row actions come back into the methods below.
 */
public class Audio502405 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one helper is shared by every instance of this activity rather than rebuilt on
	 * each recreation.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio502405_activity_title);
	}

	/**
	 * Holds the last non-white swatch colour given to the control bar; a white swatch leaves both
	 * this field and the background unchanged.
	 */
	private int toolbarColor;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set here because onStart registers all three receivers through it, and onStart
		// runs after onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio502405_activity_title);
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id, which matters for the later findViewById(R.id.music_controls) in
			// onToolbarSwatchReady.
			controlStub.setInflatedId(ViewStub.NO_ID);
			View v = controlStub.inflate();
			if (v == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields; updatePlayPauseButtons repeats this
		// lookup whenever a field is still null.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
		    playButton.setOnClickListener(this);
        }
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
		    prevButton.setOnClickListener(this);
        }
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// Using an (recyclerView) adapter that is initialized with the rows.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The row count changes only through the adapter, not the RecyclerView's own size, so
		// fixed size lets it skip relayout of the parent on data changes.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name id as not yet resolved; it is resolved once here and later used
		// for the share text fallback.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppId(this);
		}

		// Becomes true when a track info fetch was in flight as state was saved; that case, or an
		// open info dialog, keeps the playlist load limit at 0 instead of one day.
		boolean needReload = false;
		if (savedInstanceState != null) {
			// These keys mirror onSaveInstanceState one for one; a renamed key on either side
			// silently restores a default.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastRejectedHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled pending item means the progress dialog (id 3) will be re-prepared and
			// restart its fetch, so a fresh playlist is requested.
			if (pendingTrackItem != null) {
				needReload = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text only when one was saved, so a fresh start keeps whatever the
			// layout shows until refreshPlaybackUi runs.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check to see if we should start playing after bind
		Intent launchIntent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh launch; on recreation the saved state
		// wins, so rotating the screen does not start the track again. The default -1 means no
		// auto-play.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		// We may or may not start playback on bind
		startPending = false;

		// If the playlist is not already being loaded or expanded
		if (!Audio502405_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine if any tracks are path variables
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio502405_track_types, R.array.Audio502405_track_files);
			// An expandable list arrives asynchronously: PLAYLIST_LOADED installs the saved file,
			// and PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist instead. The refresh
			// menu action is shown only in this mode.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 0L;
				if (!showingTrackInfo && !needReload) {
					// 86400000 ms is 24 × 60 × 60 × 1000, so a saved playlist file older than that
					// is not accepted by this load request.
					maxAgeMillis = 86400000L;	// one day
				}
				loadPlaylistFile(maxAgeMillis);
			} else {
				// Create a playlist with resource arrays to use as is
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same path string is set in expandPlaylist, so both routes describe their
				// playlists with matching builder settings.
				builder.path = "Audio502405/playlist_866499_726603_502405";
				builder = builder.addTracks(this, R.array.Audio502405_track_files, R.array.Audio502405_track_titles,
						R.array.Audio502405_track_descriptions, R.array.Audio502405_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from the activity preferences, so a freshly built list
				// starts in the mode the user last chose.
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				// Attaches the list now, since this branch needs no broadcast to have a playlist.
				bindPlaylistAdapter();
			}
		} else {
			// The playlist was already being loaded or expanded asynchronously
			if (savedInstanceState == null) {
				// A load or expansion started earlier is still running; with no saved state the
				// flags are recomputed here, while after recreation they were already restored
				// above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio502405_track_types,
						R.array.Audio502405_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion restarts the spinner; a plain load is expected to be short and
			// shows none.
			if (Audio502405_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}


		// Handle volume change
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner is loaded into the content ad container; onDelayedAdLoad repeats this call
		// into the same layout.
		LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, bannerAdLayout);

		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Stays -1 when no default display is reported.
			displayRotation = display.getRotation();
		}

		// Color.WHITE is the int 0xFFFFFFFF, which equals -1, so this call takes the theme-derived
		// branch of applyColorTheme instead of painting controls plain white.
		applyColorTheme(Color.WHITE);
	}

	/**
	 * Sets accentColor for the active controls and tintColor for the shuffle and repeat
	 * indicators. The -1 test matches Color.WHITE, whose int value is -1, so white input resolves
	 * the toolbar theme's text colour instead. tintColor starts equal to accentColor and is
	 * replaced by the theme's inactive shade only when the toolbar_theme attribute resolves to a
	 * non-zero id.
	 */
	private void applyColorTheme(int nontrivialColor) {
		if (nontrivialColor == -1) {
			int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
			}
		} else {
			accentColor = nontrivialColor;
		}
		// The dimmer tint marks the shuffle and repeat indicators as off; updateShuffleIcon and
		// updateRepeatIcon switch between tint and accent as modes change.
		tintColor = accentColor;
		int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			Context toolbarTheme = ThemeUtils.getThemedContext(this, attrId);
			tintColor = ThemeUtils.getInactiveColor(toolbarTheme, accentColor);
		}
		final ImageView playButtonImage = (ImageView)findViewById(R.id.play);
		if (playButtonImage != null) {
			// SRC_IN keeps the icon's alpha shape but replaces its colour, so the same drawable
			// works for any accent.
			playButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButtonImage = (ImageView)findViewById(R.id.pause);
		if (pauseButtonImage != null) {
			pauseButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		final ImageView prevButtonImage = (ImageView)findViewById(R.id.prev);
		if (prevButtonImage != null) {
			prevButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButtonImage = (ImageView)findViewById(R.id.next);
		if (nextButtonImage != null) {
			nextButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleButtonImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButtonImage != null) {
			shuffleButtonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatButtonImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButtonImage != null) {
			repeatButtonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// Only a non-white swatch repaints the control bar background. The text colour is applied
		// in every case, and a white one falls back to the theme-derived colour in
		// applyColorTheme.
		if (swatchColor != Color.WHITE) {
			// The colour is kept in a field and then painted onto the control bar if the inflated
			// layout exposes it under music_controls.
			toolbarColor = swatchColor;
			final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		// Called even for a white swatch; since white is -1 as an int, that path picks the theme
		// colour.
		applyColorTheme(textColor);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		//Bind to Service
		playerType = PodcastPreferences.getPlayerType(this);
		// bindPending covers the gap between bindService and onServiceConnected, so a second
		// onStart in that window does not bind twice; onStop unbinds when either flag is set.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent as the extra regardless of the playerType field read above.
			startIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop nulls it after
		// unregistering, so each start/stop cycle registers exactly one instance.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			// Ringtone service results come through a separate receiver so their actions do not
			// mix with playback broadcasts.
			IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Covers the loaded, not loaded, saved, expanded and error outcomes of the playlist
			// manager; PlaylistManagerReceiver reacts to all but the saved one.
			IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Redraws from whatever audioService holds at this moment; onServiceConnected calls it
		// again once the binding completes.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists need this: the manager's status decides whether to expand
		// again or to reload the saved file with the one-day limit.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio502405_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Load saved playlist if it is not too old
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps listIndex current, which bindPlaylistAdapter scrolls back to
		// when the list is rebound.
		saveScrollState();
		// Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
		// between a configuration-change retain and the next pause.
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout bannerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, bannerAdLayout);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves the playlist on stop unless the manager is already saving or expanding, so two
		// writes to the same file are not started together.
		if (playlistExpandable) {
			if (!Audio502405_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		// The cache sync task reads activity fields in the background, so it is cancelled once the
		// activity is no longer visible.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Unbinding also covers a bind still pending, since bindService was already called; both
		// flags are then cleared for the next onStart.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulled so setTrackTitle and refreshPlaybackUi look the views up again; a null seekBar
		// also stops progressUpdater from rescheduling itself.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A track info fetch still running is cancelled so its callback does not post dialogs to a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if (titleBlinker != null) {
			// Stops the blinking current-time view so its timer holds no reference after
			// destruction.
			titleBlinker.stop();
		}
		// The service reference is dropped only here, so between onStop and onDestroy the field
		// may still point at the service although it is unbound.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Written only when a fetch is pending, because onCreate treats the mere presence of this
		// key as a reason to reload.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastRejectedHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		// statusText is restored in onCreate and pushed back into the title view.
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands an empty playlist shell to the manager through its static slot, then starts the
	 * manager service with the resource array ids. The manager fills the list, saves it to
	 * Audio502405_playlist.json because SAVE_AFTER_EXPANDING is true, and answers with
	 * PLAYLIST_EXPANDED, whose handler installs the result and stops the spinner.
	 */
	private void expandPlaylist() {
		// Expands the playlist asynchronously and saves it to a file
		Intent loadIntent = new Intent("com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio502405_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio502405/playlist_866499_726603_502405";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getPlaylistMode();
		builder.repeatMode = this.getRepeatMode();
		builder.activityClassName = getClass().getName();
		// Must run before startService, because the manager reads this static slot when it handles
		// the intent.
		Audio502405_PlaylistManager.setCurrentPlaylist(builder.build());
		// Send instructions to expand playlist
		loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio502405_track_files);
		loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio502405_track_titles);
		loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio502405_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio502405_track_types);
		loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio502405_playlist.json");
		loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Start the asynchronous task and refresh animation
		startService(loadIntent);
		// Shows progress now, or defers it through startProgressWhenReady if the options menu is
		// not built yet.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
	 * keeps its adapter across reloads. It then scrolls to the index saved by saveScrollState and
	 * may start a pending auto-play.
	 */
	private void bindPlaylistAdapter() {
		if (recyclerView == null) { return; }
		if (recyclerView.getAdapter() == null) {
			// The activity is passed three times because it is the context, the item-click
			// listener and the context-menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio502405));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		int listIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing was saved yet.
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play needs both a playlist and a connected service. It starts only if the service
		// is stopped, or paused on some other playlist; either way the request is consumed, so it
		// fires at most once. For example, AutoPlayTrack 2 with the service paused on this same
		// playlist plays nothing and resets autoPlayTrack to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPending = false;
			} else if (startPending) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
					playTrack(0);
				}
				startPending = false;
			}
		}
	}

	/**
	 * Receives the AudioService once bound, reconciles its playlist with this activity's, redraws
	 * the controls and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Set before refreshPlaybackUi so the redraw sees a bound service.
			serviceBound = true;
			refreshPlaybackUi();
			// A paused playback of this playlist stops the title blinker so the time view stays
			// steady.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.stop();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already has a non-empty playlist that is the same one, this
				// activity adopts the service's instance so both share its current index and
				// state. When the service has none, or an empty one, this activity's playlist is
				// handed over. A different non-empty playlist in the service is left as it is.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
				    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition 0 and auto-play off mean the handover itself does not
                        // resume or start audio.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
				        // Update the current playlist
				        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				        if (adapter != null) {
				            adapter.setPlaylist(servicePlaylist);
                        }
                    }
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Unlike bindPlaylistAdapter, this path plays the requested row without checking
				// whether the service is stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPending = false;
				} else if (startPending) {
					playTrack(0);
					startPending = false;
				}
			}
			// The indicators are redrawn from the stored preferences, not from the service's
			// modes.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * Set to null when the cache service disconnects.
	 */
	private CacheBinding cacheSyncTask;

	/**
	 * On connection the cache service first selects the shared audio_cache.dat file and then loads
	 * and merges Audio502405_cache.dat; the two calls run in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio502405_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSyncTask = null;
		}
	};

	/**
	 * True only with a bound cache service, a non-empty file name, and an existing file at the location
	 * the service maps that name to.
	 */
	private boolean isCachedFilePresent(String fileName) {
		// Short-circuit order matters: the File is built only once the service exists and the name
		// is non-empty, so getLocalPath never sees null or "".
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and,
	 * when the service is connected, with live playback state. doInBackground reads the outer
	 * activity's fields directly off the UI thread and returns whether any record changed;
	 * onPostExecute then refreshes the list if the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Must be assigned before execute; doInBackground dereferences it without a null check.
		 */
		Audio502405 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;
			// Nothing is checked without both a playlist and a connected cache service; the result
			// is then false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// A disabled cache is treated the same as a missing file in the checks below.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					// Items are compared against the service's current item only when the service
					// is playing this playlist.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem playingItem;
					if (isCurrentPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						// A placeholder stands in for the playing item so isSameTrack still has
						// something to compare to when the service is on another playlist.
						playingItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked before each item so a cancel from onStop ends the loop within
						// one iteration.
						if (isCancelled()) { break; }
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) { continue; }
						String itemUri = item.uri;
						boolean isCurrentTrack = item.isSameTrack(playingItem);
						// Only items the cache service already knows are reconciled; unknown uris
						// are left alone here.
						if (activity.audioCacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
							if (cacheItem.downloaded) {
								// A record flagged as downloaded whose file is gone, or whose
								// cache is disabled, loses the flag.
								boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
								if (!exists) {
									activity.audioCacheService.setDownloadedFlag(itemUri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
								if (exists) {
									activity.audioCacheService.setDownloadedFlag(itemUri, true);
								} else {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							// Read from the record fetched at the top of this iteration, after the
							// fixes above.
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								// Auto-download applies only to remote, non-live items; a queued
								// local or live-stream item stays queued.
								if (item.isRemote() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// There is something playing, but it is either not this playlist or not this item
								if (!isCurrentPlaylist || !isCurrentTrack) {
									// A record still marked playing or streaming that is not the
									// service's current track of this playlist is set to STOPPED.
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The service's current track gets its status from live state: STREAMING
						// or PLAYING while playing, PAUSED while paused; any other state leaves
						// the record as it is.
						if (isCurrentPlaylist) {
							if (isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									// There is an item playing from the current playlist
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a connected audio service only the download flags are reconciled;
					// `continue` skips the update mark for records that are already consistent.
					// For example, a record flagged downloaded with its file present is skipped,
					// while one whose file is gone is cleared and counted.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) { break; }
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.downloaded) {
									boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
									if (exists) {
										continue;
									} else {
										activity.audioCacheService.setDownloadedFlag(itemUri, false);
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
										if (exists) {
											activity.audioCacheService.setDownloadedFlag(itemUri, true);
										} else {
											activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			// Boxed because the AsyncTask result type is Object; onPostExecute unboxes it again.
			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean updated = (Boolean)result;
			// The adapter is refreshed only when something changed, so an unchanged cache causes
			// no redraw.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Held so onStop can cancel it.
	 */
	private CacheSyncTask loadTask;

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) { return; }
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) { return; }
		// An out-of-range position builds no menu at all.
		if (!playlist.isValidIndex(position)) { return; }
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item; a null item gets the generic
			// header and no info entry.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices that report a phone radio.
		if (ringtoneEnabled && isPhoneCapable()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position set in onCreateItemContextMenu, not a menu resource
		// id.
		final int position = item.getItemId();
		// An item id of -1 carries no row, so it goes straight to the superclass.
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:	{
					// Set track as ringtone
					if (ringtoneEnabled) {
						// If system settings are already writable the flow goes on to the storage
						// permission step; otherwise the user is first asked to allow settings
						// writes, and onActivityResult resumes the flow.
						if (canWriteSettings()) {
							requestStorageAndSetSound(1, position);
						} else {
							requestWriteSettingsAndSetSound(1, position);
						}
					}
					break;
				}
				case 2: {
					// Set track as notification sound
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(2, position);
						} else {
							requestWriteSettingsAndSetSound(2, position);
						}
					}
					break;
				}
				case 3: {
					// Set track as alarm sound
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(3, position);
						} else {
							requestWriteSettingsAndSetSound(3, position);
						}
					}
					break;
				}
				case 4: {
					// Share the track in playlist at position
					if (shareEnabled) {
						// Builds a plain-text share from describeTrack, falling back to the
						// listening_to string with the app name when the description is empty; a
						// missing item or playlist shows a toast and shares nothing.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem playingItem = playlist.getItem(position);
							if (playingItem != null) {
								String playingText = describeTrack(playingItem);
								if (playingText.length() == 0) {
									playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Download then play: the play request is wrapped in a PendingIntent, given to the
				// cache service, and fired once the download completes, along with a second
				// PendingIntent that reloads the saved playlist file.
				case 11: {
					// Download the track at the requested position and play it afterwards
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// A fresh request code keeps this PendingIntent distinct; with flags
							// 0, an equal intent and the same code, Android returns the existing
							// PendingIntent with its old extras.
							int random = IdGenerator.next();
							final Playlist playlistRef = playlist;
							final String itemTitle = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
							if (playlistRef != null) {
								playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", playlistRef.id);
							}
							playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX", Audio502405_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", itemTitle);
							}
							// Wrapped so the audio service can reload Audio502405_playlist.json
							// when it acts on the play request.
							Intent loadPlaylistIntent = Audio502405_PlaylistManager.createLoadIntent(this, "Audio502405_playlist.json");
							playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, random, playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise the download
								// is requested by starting the cache service with equivalent
								// extras.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Download only, for remote, non-live items; the started-service path sets
				// AUTOPLAY false.
				case 12: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Groups 14 and 15 both play the row, the same as a plain row click.
				case 14: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause acts only when this row is the service's current track in this playlist;
				// other rows are ignored.
				case 16: {
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				// Rewinds a row: for the current track the service seeks to 0, and in both cases
				// the saved progress for the uri is reset to 0 when the cache service is bound.
				// The list is redrawn only when something changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean removed = false;
						// Rewind the track if it is the current one
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(position), 0);
							}
							removed = true;
						} else {
							// Reset the saved position in the cache
							if (audioCacheService != null) {
								final String itemUri = playlist.getUri(position);
								audioCacheService.setProgress2(itemUri, 0);
								removed = true;
							}
						}
						if (removed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFromCache(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
				// starts the fetch for pendingTrackItem.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group consumes the event, even when its guards made it do nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The id (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, and the
	 * position is parked in pendingPermissionArg, so onRequestPermissionsResult can map the answer
	 * back to a sound type and row.
	 */
	private void requestStorageAndSetSound(final int id, final int position) {
		pendingPermissionCode = id;
		pendingPermissionArg = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously. After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel and any button other than OK clear the parked request; OK
								// asks the system for the storage permission.
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingPermissionCode = -1;
										pendingPermissionArg = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio502405.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									}
									default: {
										pendingPermissionCode = -1;
										pendingPermissionArg = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingPermissionArg = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						id);
			}
		} else {
			// Permission is already granted, so the sound is set at once and the parked request is
			// cleared.
			switch (id) {
				case 1: {
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: { break; }
			}
			pendingPermissionCode = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * One listener serves both buttons; the `which` argument tells OK from Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Codes 1 to 3 set the matching sound type only when the first result is a grant; an empty
		// array from a cancelled request does nothing. The parked request is cleared after every
		// code, including those passed to super.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
	 		}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionCode = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * Parks the request, then asks the user whether to open the system screen for writing
	 * settings. OK starts that screen with request code 50, and onActivityResult resumes with the
	 * parked id and position.
	 */
	private void requestWriteSettingsAndSetSound(final int id, final int position) {
		pendingPermissionCode = id;
		pendingPermissionArg = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionCode = -1;
						pendingPermissionArg = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Targets this application's own package on the settings screen.
						intent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingPermissionCode = -1;
						pendingPermissionArg = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingPermissionArg = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before Android M there was no separate write-settings grant, so writes are treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Can be reached from a background callback, so the field resets happen here but all dialog
	 * work is posted to the UI thread through handler.
	 */
	void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown, and the scroll position starts at the top for new content.
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotRejected(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null uri or for the uri whose metadata fetch last failed, so that stream is not
	 * fetched again.
	 */
	private boolean isNotRejected(String uri) {
		return uri != null && !uri.equals(lastRejectedHtml);
	}

	/**
	 * Managed dialogs: id 2 is the track info view and id 3 the progress dialog. Each is built
	 * once here and refilled in onPrepareDialog every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Both OK and cancel clear the flag, so a recreated activity does not
						// reopen a dismissed dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog also cancels the running fetch and
						// forgets the pending item; with no task running the dialog is just
						// dismissed.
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
		// Only filled while showingTrackInfo is set. Each section's heading, divider and text are
		// shown together when its string is non-empty and hidden together when it is null or
		// empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title text instead of a
					// blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// Restore the previous scroll position of the track info
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has laid out the new
							// text; scrolling earlier would be clamped to the old content height.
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
		} else if (id == 3) {
			// Starts the fetch for the pending item: live streams use MetadataFetchTask unless
			// their uri was rejected, assets use AssetMetadataTask on an opened file descriptor,
			// and anything else uses StreamInfoTask. Without a pending item the progress dialog is
			// simply removed.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNotRejected(item.uri)) {
						pendingTrackItem = item;
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo metadata) {
								onTrackInfoLoaded(item, metadata);
							}

							@Override
							public void onError(String html, int code) {
								// Records the failing uri; the next request for the same stream
								// skips the fetch and shows empty metadata at once.
								lastRejectedHtml = item.uri;
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					// A live stream whose uri is in lastRejectedHtml is shown at once with
					// ShoutcastInfo.empty(), which leaves only its title and description.
					onTrackInfoLoaded(item, ShoutcastInfo.empty());
					return;
				}
				pendingTrackItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null info yields all-null fields, so the dialog falls back to the
						// item's own title.
						final String title = info != null ? info.title : null, album = info != null ? info.album : null,
								artist = info != null ? info.artist : null, year = info != null ? info.year : null;
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									// An empty or null fetched title uses the playlist item's
									// title; for example, info.title "" with item.title "Intro"
									// shows "Intro".
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									// An empty string hides the stream status section, which only
									// live streams fill.
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// A folder of "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
						// folder uses the uri as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. If writing is now
		// allowed and a request is parked, the flow continues with the storage permission;
		// otherwise the parked request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingPermissionArg != -1) {
					requestStorageAndSetSound(pendingPermissionCode, pendingPermissionArg);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Sets the playlist's current index first, then takes the item from the adapter, so
	 * recyclerView must already exist. With an item and a service it hands the playlist over,
	 * starts the play action for that index, and binds if not already bound; with no service
	 * nothing plays.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
			startService(intent);
            // Forces setTrackTitle to look the view up again before the next title is shown.
            trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				// Binding with the play intent covers the case where the service was not yet
				// bound; onServiceConnected then redraws the controls.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
                refreshPlaybackUi();
			}
		}
	}

	protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

	/**
	 * Content of the track info dialog; all of it survives recreation through the instance state
	 * bundle.
	 */
	int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	AudioItem pendingTrackItem;
    MetadataTask trackInfoTask;
	/**
	 * Uri of the live stream whose metadata fetch last failed; compared by isNotRejected.
	 */
	volatile String lastRejectedHtml;
    private boolean playlistExpandable;
    private boolean startPending;
    private boolean retainingInstance;

	/**
	 * A named preferences file for shuffle and repeat modes, separate from getPreferences, which
	 * holds the scroll and playback snapshot.
	 */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.mivorio.dev726603.app866499.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, this playlist, the indicator and the preferences, then
	 * shows the message as a toast when it is non-empty.
	 */
	private void setPlaylistMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to this playlist and, if there is one, the service's playlist, then
	 * redraws the indicator, stores the mode and shows the message. Switching to SHUFFLE
	 * reshuffles this playlist each time.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
		    playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Reshuffle the service playlist only when it differs from this one
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// With no local playlist the service's list is reshuffled; otherwise only when its
				// order already differs from this one.
				if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		final SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name wins; RepeatMode.valueOf throws if an unknown name was stored. The playlist,
	 * service and OFF fallbacks apply only when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode: the stored name, defaulting to SEQUENTIAL, is used whenever
	 * preferences exist, and an unknown stored name makes valueOf throw.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row so the list reopens there, plus the playlist's playback
	 * state and current index.
	 */
	private void saveScrollState() {
		if (layoutManager == null) { return; }
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, for example an empty list, so row 0 is stored instead.
		if (listIndex == -1) {
			listIndex = 0;
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Set only when the refresh action exists in the menu; null means spinner requests are
	 * deferred.
	 */
	private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
		// it is removed.
		if (shareMenuEnabled) {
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
		// A spinner requested before the menu existed was recorded in startProgressWhenReady and
		// is started now that the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entry that matches the stored modes each time the menu is about to
		// show.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleModeItem = subMenu.findItem(getPlaylistMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				// Starts at the OFF entry; ONE_TRACK selects the single entry and ALL_TRACKS the
				// all entry.
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem repeatModeItem = subMenu.findItem(resId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Intent stopIntent;
        switch (item.getItemId()) {
            // The scroll position is saved before the list is replaced by the expansion.
            case R.id.refresh: {
                saveScrollState();
                expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
                break;
            }
            case R.id.stop: {
				if (audioService != null) {
					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
                break;
            }
			// Text comes from, in order: the service's loaded track (its now-playing text through
			// listening_to, plus the uri for remote items), then the playlist's selected row
			// through describeTrack, then the app name. For example, now-playing text "Song" on a
			// remote uri "u" gives the listening_to text for "Song" followed by " u".
			case R.id.share: {
				// Share the current track
				String playingText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							playingText =
									getString(R.string.listening_to, title);
						}
					}
					// Here we are sharing the current track loading or playing from the playlist
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						if (playingItem.isRemote()) {
							if (playingText.length() > 0) {
								playingText += " ";
							}
							playingText += playingItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Here we are sharing the currently selected track in our playlist
					playingText = describeTrack(playlist.getCurrentItem());
				}
				if (playingText.length() == 0) {
					playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// handled stays false for the shuffle entries, so the item is also passed to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			// Repeat entries act only when a playlist exists; otherwise the item falls through to
			// the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setPlaylistMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setPlaylistMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setPlaylistMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default:
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True when the service holds this playlist, whether or not audio is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a menu built later does not start a stale spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	int appNameResId = -1;

	/**
	 * Without a service, or when the service holds another playlist, the controls are reset to an
	 * idle state. Otherwise the seek bar range, position, times and title come from the service,
	 * polling starts if audio is playing, and a fresh change listener is attached.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no status was set, or it
					// still shows no_track, so an error or status message already on screen is
					// kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// -1 means the service cannot report a position yet, so the bar and label show
					// zero.
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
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
						// Polling starts only while playing; progressUpdater keeps reposting
						// itself every 1000 ms until playback stops or the seek bar is released.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags are acted on, and the seek reaches the service only
						// while it holds this playlist; the time label follows the drag in either
						// case.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
							    audioService.seekTo(progress);
                            }
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, accepting it only if it is no older than
	 * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(final long maxAgeMillis) {
		// Load an expanded playlist if it has been saved, and only if newer than maxAgeMillis
		final Intent loadIntent = new Intent("com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.action.LOAD", null, this, Audio502405_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio502405_playlist.json");
		loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylistFile() {
		final Intent saveIntent = new Intent("com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.action.SAVE", null, this, Audio502405_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio502405_playlist.json");
		// The playlist to save goes through the manager's static slot, so it must be set before
		// the service is started.
		Audio502405_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

    /**
     * Runs on the seek bar's handler every second while the service is playing. It ends once
     * playback stops or onStop nulls seekBar, since the repost happens only inside the seekBar
     * check.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * The pause button shows only while the service plays this playlist; otherwise play shows, so
     * exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
		    playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
				playButton.setVisibility(View.VISIBLE);
            }
        }
		if (pauseButton == null) {
		    pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Shuffle on paints the icon in the accent colour; sequential or any other mode uses the
     * dimmer tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
        }
	}

	/**
	 * OFF shows the plain icon in the tint colour, ONE_TRACK switches to the repeat-one icon and
	 * ALL_TRACKS keeps the plain icon, both in the accent colour.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one already on screen instead
	 * of queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String label) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(label);
		}
	}

	private void setCurrentTime(String label) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(label);
		}
	}

	/**
	 * Last text given to setTrackTitle; it is saved across recreation and compared with the
	 * no_track string to decide whether the title may be replaced.
	 */
	private String statusText;

    private void setTrackTitle(String text) {
		statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
	}

    /**
     * Needs both the blinker and the time view; it restarts the blinker and makes the time view
     * visible.
     */
    private void resetTitleBlink() {
		if (titleBlinker == null || currentTimeView == null) {
			return;
		}
		titleBlinker.start();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Non-empty metadata, compared by reference with ShoutcastInfo.empty(), puts the stream's song
	 * title below the item title after a blank line and builds a five-line status summary;
	 * otherwise only the item title is used. Artist, album and year are cleared because stream
	 * metadata carries none.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Keeps the service playlist in step with a newly loaded playlist
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// When the service holds a playlist that does not match this one but is the same playlist
		// as the loaded one, the current index is carried over. The service's own index is used if
		// it still points at the service's current item; otherwise the loaded list is searched by
		// item and then by uri. For example, a current item found at row 5 sets index 5, and -1
		// leaves the index alone.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						// A service playlist unrelated to the loaded one ends the sync here,
						// before any handover.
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
				// The loaded playlist takes over the service's playback state so its rows show
				// what is actually playing.
				loadedPlaylist.playbackState = audioService.getState();
			}
			// A service with no playlist at all also receives the loaded one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean titleBlinkOn = false;

	/**
	 * Each tick flips the time view between visible and invisible, so two ticks make one blink.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
		    if (currentTimeView == null) { return; }
		    if (titleBlinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
			titleBlinkOn = !titleBlinkOn;
		}
	});

	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted from
	 * task callbacks run where views may be touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * -1 in both fields means no ringtone or sound request is waiting on a permission answer.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionArg = -1;

	/**
	 * Placeholder colours until applyColorTheme runs in onCreate.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	boolean showingTrackInfo;
	private View trackInfoView;

	private Playlist playlist;

	private AudioService audioService;
	private boolean serviceBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean bindPending = false;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;
	/**
	 * Row to play once the service connects; -1 means none.
	 */
	private int autoPlayTrack = -1;

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Updates the controls from the service's broadcasts, but only while the service holds this
	 * playlist; broadcasts about any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
				intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no known state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.stop();
						}
						break;
					// Stop resets the seek bar and play buttons and clears the title, unless it
					// already shows no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing is shown as playing, with the new title and a zeroed position.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						 break;
				}
				// Every state change redraws the rows so their playback indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text arriving while stopped becomes
				// "" if the title currently shows anything but no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
				}
                setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces this one, takes the
	 * stored modes and is synced into the service; a failed load starts an expansion; an expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so the service is updated unless there is no service
				// or it holds a non-null, different playlist; a service with no playlist still
				// gets this one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				// Taken from the manager's static slot; the modes read from preferences overwrite
				// whatever the file stored.
				Playlist loadedPlaylist = Audio502405_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// Written back at once, so the saved file carries the modes just applied.
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.stop();
						}
					}
				}
				return;
			}
			// No acceptable saved file, so the list is expanded from the resource arrays instead.
			if ("com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same handling as a load, minus the save, because the expansion request already asked
			// the manager to save afterwards.
			if ("com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Audio502405_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// The first test is implied by the second, so only ERROR broadcasts get here; of their
			// statuses only ERROR_EXPANDING changes the UI, by stopping the spinner.
			if (!"com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev726603.app866499.Audio502405.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	@Override
	public void onClick(View v) {
		if (v == null) { return; }
		int id = v.getId();
		if (id == R.id.play) {
		    // Hands this playlist to the service and plays its current index, or 0 with no
		    // playlist; without a service the click does nothing.
		    if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
				startService(playIntent);
                getEventName();
				getActivityTitleForAnalytics();
            }
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
        } else if (id == R.id.prev) {
			// While the service holds this playlist the previous action goes to the service;
			// otherwise only the selection in this playlist moves and the list is redrawn.
			if (isPlaylistPlaying()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle, announcing the new state in a toast.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
				case OFF: {
					// Set to repeat the current song
					setPlaylistMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					// Set to repeat all songs in playlist
					setPlaylistMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					// Set to no repeat
					setPlaylistMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
	 * the item is not a live stream and, for ringtones, that the device has a phone; each failure
	 * shows a toast and stops. Otherwise SetRingtoneService is started with the item, its folder
	 * and the sound type.
	 */
	private void setTrackAsSound(int position, final int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// storage is not mounted
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		} else {
			item = null;
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent copyIntent = new Intent(this, SetRingtoneService.class);
		copyIntent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", item);
		copyIntent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		copyIntent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(copyIntent);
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

    private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Returns the display name for the three RingtoneManager types used here; any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String soundType;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				soundType = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				soundType = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				soundType = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return soundType;
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a TelephonyManager counts as phone capable; only PHONE_TYPE_NONE makes
		// it false.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Builds "title (album, artist, year)" with empty parts left out, then appends the uri. Title
     * "Song", artist "X", year "1999" and uri "u" give "Song (X, 1999) u". With no title only the
     * uri is used. A non-empty result goes through the listening_to string; an empty one is
     * returned as is.
     */
    private String describeTrack(final AudioItem item) {
        String description = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String yearName = item.year;
                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasYearName = yearName != null && yearName.length() > 0;
                if (hasAlbumName || hasArtistName || hasYearName) {
                    StringBuilder builder = new StringBuilder(trackName).append(" (");
                    if (hasAlbumName) {
                        builder.append(albumName);
                        if (hasArtistName) {
                            builder.append(", ").append(artistName);
                        }
                        if (hasYearName) {
                            builder.append(", ").append(yearName);
                        }
                    } else if (hasArtistName) {
                        builder.append(artistName);
                        if (hasYearName) {
                            builder.append(", ").append(yearName);
                        }
                    } else if (hasYearName) {
                        builder.append(yearName);
                    }
                    trackName = builder.append(")").toString();
                }
                // Only remote items get the uri appended; a local item titled "Song" with no
                // album, artist or year yields just "Song".
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
                description = trackName;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isToolbarEnabled() { return true; }

	@Override
    protected void onUserLeaveHint() {
	}
}
