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
 * Plays the audio tracks of a playlist, with shared playback controls.
 */

public class Audio503809 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Sentinel -1 means not looked up yet. onCreate fills it from AppInfo.getAppId only while it
     * is still -1, and both share actions pass it to AppInfo.getAppName for their fallback text.
     */
    int appId = -1;

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable delegates to
     * it with this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so they follow the resources
        // of the running configuration.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503809_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overridden with an empty body and without calling super, so no handling runs when the user
     * leaves the activity by their own choice.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Background color for the playback controls; assigned only when onToolbarSwatchReady receives
     * a toolbar color other than -1.
     */
    private int toolbarSwatchColor;

    /**
     * Builds the controls, restores the saved dialog and refresh state, then does one of three
     * things: waits for a playlist manager that is already busy, asks it to load the stored
     * playlist, or builds the playlist directly from resources. Binding and receiver registration
     * wait until onStart. broadcastManager is set first because onStart registers all three
     * receivers with it and needs it to be non-null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503809_activity_title);

        // The controls stub is inflated with the music_controls layout. Passing View.NO_ID as the
        // inflated id leaves the inflated root with the id from its own layout instead of giving
        // it the stub's id.
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);
            if (stubView.inflate() == null) {
                stubView.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility.
        // The other buttons only need this activity as click listener, and onClick tells them
        // apart by view id.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // No null check follows, so audio_main must contain R.id.recycler. playTrack, the
        // receivers and setupSeekBar also use recyclerView without checking it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // For scrolling list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Try to get our appid
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // Restore state
        boolean haveTrackInfo = false;
        // These values were written by onSaveInstanceState under the same keys. haveTrackInfo
        // becomes true when the info dialog was open or a fetch was pending, and further down it
        // forces an immediate playlist reload instead of accepting a stored one.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // setTrackTitle both shows the restored text and stores it back into statusText, so
            // the no_track comparisons elsewhere see the same value as before the restart.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh spinner requested before the menu existed is still owed;
            // onCreateOptionsMenu reads this flag and starts it once the refresh item is
            // available.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for autoplay request
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so a rotation does not replay the track. -1
        // means none. The value is used once, by setupPlaylistAdapter or onServiceConnected,
        // whichever first finds both a playlist and a service.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Clearing restartPlayback here keeps the track-0 restart paths in setupPlaylistAdapter
        // and onServiceConnected idle unless something sets the flag again.
        restartPlayback = false;

        // When the manager is already loading or expanding, no new request is sent, and its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the playlist. The two flags are
        // computed only on a fresh start, because after a restart they were already read from the
        // bundle.
        if (Audio503809_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                // The chained assignment gives needRefreshAction and playlistExpandable the same
                // result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio503809_track_types,
                        R.array.Audio503809_track_files);
            }

            // Only an expansion shows the spinner; a load in progress shows nothing.
            if (Audio503809_PlaylistManager.isExpanding(this)) {
                // Playlist Manager is currently expanding the playlist, so
                // show the refreshing state.
                expandRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio503809_track_types,
                    R.array.Audio503809_track_files);

            // An expandable playlist is never built here. The manager supplies it, and the options
            // menu keeps its refresh item.
            if (playlistExpandable) {
                // Will need the refresh action.
                needRefreshAction = true;

                // Reload right away when track info is showing or pending,
                // otherwise accept a playlist up to a day old.
                long expireTime = 24 * 60 * 60 * 1000;
                // Example: with no info dialog open or pending, expireTime is 24 * 60 * 60 * 1000
                // = 86,400,000 ms. An open or pending info dialog drops it to 0.
                if (showingTrackInfo || haveTrackInfo) {
                    expireTime = 0;
                }

                // The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // PlaylistManagerReceiver, which onStart registers. A NOT_LOADED reply leads on to
                // expandPlaylist.
                loadPlaylist(expireTime);
            } else {
                // make new playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from four parallel arrays that
                // are indexed alike. It carries the saved shuffle and repeat modes and this class
                // name. The adapter is attached at once because no broadcast will follow.
                builder.path = "Audio503809/playlist_866499_726603_503809";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio503809_track_files,
                        R.array.Audio503809_track_titles,
                        R.array.Audio503809_track_descriptions,
                        R.array.Audio503809_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                setupPlaylistAdapter();
            }
        }

        // We use the MUSIC stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Just for orientation changes
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied first; onToolbarSwatchReady may repaint later with the swatch's
        // text color.
        applyToolbarColors(-1);
    }

    /**
     * A textColor of -1 means take the text color of the toolbar theme; any other value becomes
     * the accent. inactiveColor starts equal to the accent and becomes the theme's inactive shade
     * when the toolbar_theme attribute resolves. If the attribute resolves to 0 and -1 was passed,
     * accentColor keeps its previous value and inactiveColor is set equal to it.
     */
    private void applyToolbarColors(int textColor) {

        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }

        inactiveColor = accentColor;

        // The theme attribute is resolved again because the inactive shade is needed on both
        // paths, including when textColor came from the swatch.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Color the controls
        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators are painted in the inactive color here;
        // updateShuffleIndicator and updateRepeatIndicator give them the accent for active modes.
        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A toolbarColor of -1 leaves the controls background as it is. textColor is passed on
     * unchanged, where -1 again selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            toolbarSwatchColor = toolbarColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Returns the analytics event name
     */
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service, registers the three local receivers and syncs the seek bar. Each step is
     * guarded, so a start that follows a stop does the work once, and onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so onStop unbinds even if
            // onServiceConnected has not arrived yet and a second onStart does not bind twice.
            // BIND_AUTO_CREATE creates the service when it is not running.
            serviceBinding = true;
            Intent playIntent =
                    new Intent("com.mivorio.dev726603.app866499.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null. onStop unregisters it and nulls
        // the field, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listen for ringtone when it's set
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listen for playlist updates
        if (playlistReceiver == null) {
            // Covers the manager's results for LOAD, SAVE and EXPAND requests, plus its error
            // report.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If audioService is null or holds another playlist, this shows the no-track state;
        // onServiceConnected calls setupSeekBar again once binding completes.
        setupSeekBar();
    }

    /**
     * Only an expandable playlist is refreshed after a restart. EXPANDED status runs the expansion
     * again, SAVED reloads with the one-day age limit, and any other status leaves the playlist as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the playlist if necessary, depending on the playlist manager's state.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio503809_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long expireTime = 24 * 60 * 60 * 1000;
                loadPlaylist(expireTime);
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

        // The first visible row and the playback info are stored on every pause, so
        // setupPlaylistAdapter can scroll back to that row later.
        savePlaylistPosition();

        // Set again in onRetainCustomNonConfigurationInstance() when the
        // instance is being retained.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, cancels the cache sync, unbinds and unregisters, in reverse of onStart.
     * audioService itself stays set, so later code still sees the last service until onDestroy
     * clears it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already doing it
        if (playlistExpandable) {
            // The save is skipped while the manager is saving or expanding, so two writes of the
            // playlist file do not overlap.
            if (!Audio503809_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling makes isCancelled true, and the sync loop checks that once per item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Both flags are cleared together so the next onStart binds again; unbinding covers a
            // binding whose connection never arrived.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Don't bother with these anymore
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Looked up again when needed
        titleView = null;
        // A null seekBar also stops progressUpdater, which returns when it finds no seek bar.
        // setTrackTitle looks titleView up again on its next call.
        seekBar = null;

        // collapseRefreshAction also clears startProgressWhenReady, so a stopped activity owes no
        // spinner.
        collapseRefreshAction();
    }

    /**
     * Cancels the running metadata task and drops the pending item. This runs after
     * onSaveInstanceState, so dropping pendingItem does not lose a fetch that was already saved
     * for the next instance.
     */
    @Override
    protected void onDestroy() {

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Drop any metadata we were holding onto
        pendingItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        // Don't unbind now so we keep playing.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is stored only when present, so
     * onCreate reads null otherwise. The info dialog's scroll offset is taken from its live view,
     * but only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item; expandRefreshAction and
     * collapseRefreshAction act on it only when set.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner was requested while refreshMenuItem was still null; saved across
     * restarts.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Contents of the track info dialog, saved and restored across restarts so a recreated dialog
     * shows the same text.
     */
    boolean showingTrackInfo;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up, and it is
     * saved so a new instance can start the fetch again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose status came back empty. It is volatile, so a write made by
     * the fetch callback on another thread is seen by later reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The running fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo sets the field to null.
     */
    MetadataTask metadataTask;

    /**
     * Set by onCreateDialog, filled by onPrepareDialog, and read by onSaveInstanceState for the
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The new playlist object carries only path, source, modes and class name, and it
     * is passed on through setLastPlaylist. It is kept in a local variable, so the field changes
     * only when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio503809_PlaylistManager.class);

        // Make a new playlist carrying the current parameters for the expansion.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio503809/playlist_866499_726603_503809";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        Audio503809_PlaylistManager.setLastPlaylist(playlist);

        // Pass the track resources to PlaylistManager
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503809_track_files);
        // The intent carries resource ids rather than the array contents.
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503809_track_titles);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503809_track_descriptions);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503809_track_types);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503809_playlist.json");
        // The PLAYLIST_EXPANDED handler below does not call savePlaylist, unlike the
        // PLAYLIST_LOADED handler.
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Launch it
        this.startService(intent);

        // Show the refreshing state
        expandRefreshAction();
    }

    /**
     * The playlist on screen. It is replaced by the manager's loaded or expanded playlist, and by
     * the service's own instance when onServiceConnected finds the same playlist there.
     */
    private Playlist playlist;

    /**
     * The first call creates the adapter with this activity as click and context-menu listener;
     * later calls only swap in the current playlist. It then scrolls to the saved row and starts
     * any requested playback, so it must run after playlist is assigned.
     */
    private void setupPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503809);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to remembered position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Take any requested action
        if (playlist != null && audioService != null) {
            // Playback starts only if the service is stopped, or paused on another playlist; a
            // playing service, or one paused on this playlist, is left alone. Example:
            // AutoPlayTrack 3 with a stopped service plays track 3, and the request is then
            // cleared so it never fires twice.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                restartPlayback = false;
            } else if (restartPlayback) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !samePlaylist)) {
                    playTrack(0);
                }
                restartPlayback = false;
            }
        }
    }

    /**
     * A sound request held across the permission dialogs and the settings screen; -1 means none.
     * The type uses the context menu group numbers 1 to 3, which also serve as permission request
     * codes.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * When true, the next place that finds both a playlist and a service plays track 0; onCreate
     * clears it.
     */
    private boolean restartPlayback;
    private int lastRotation = -1;
    private boolean retainingInstance;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Listens to events from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Local broadcasts arrive on the main thread, so views are updated directly. Events are
         * also dropped while the service is unbound, because isCurrentPlaylist needs audioService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore events unless the service plays our playlist
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                String stateString = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or on
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is being prepared: the title shows the service's text, the pause
                    // button appears, and progress restarts at 0:00.
                    case Preparing:
                        // Set title to track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Put up pause button
                        updatePlayPauseButtons(true);
                        // Stop blinking
                        stopBlinking();
                        // Reset progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // seekBar may have been nulled in onStop, so it is looked up again before the
                    // reset.
                    case Stopped:
                        // Reset progress
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Put up play button
                        updatePlayPauseButtons(false);
                        // Stop blinking
                        stopBlinking();
                        // Clear the title unless it already reads "no track"
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // The title is blanked only when it holds something other than
                            // no_track, so the no-track message survives a stop.
                            setTrackTitle("");
                        }
                        break;
                    // setupSeekBar reads the new duration and position and schedules
                    // progressUpdater, which keeps ticking while the service plays.
                    case Playing:
                        // initial track set and time totals
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The blinker flashes the current time until a Preparing, Stopped or Playing
                    // state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change repaints the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are ignored while seekBar is null, for example between onStop and the
                // next setupSeekBar.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update now playing text

                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes no_track. A stopped service with a real title showing
                // gets an empty string instead, matching the Stopped branch. Example: a stopped
                // service, the title "Song" and new text "Song" give "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action)) {

                // Show the error message as the title
                String message = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing for now
            } else if ("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals(action)) {
                // nothing for now
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace the playlist, NOT_LOADED starts
     * an expansion from resources, SAVED needs nothing, and ERROR matters only for a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Take the loaded playlist and refresh the view
                boolean isPlaying =
                        (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // isPlaying is computed against the old playlist before it is replaced. It is also
                // true when the service has no playlist, so the new playlist is handed over in
                // that case too. The modes come from preferences, so the user's current settings
                // override the ones stored with the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio503809_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    Audio503809.this.playlist.repeatMode = repeatMode;
                    Audio503809.this.playlist.shuffleMode = shuffleMode;

                    // adjustPlaylist moves the service's current track into the new playlist and
                    // hands that playlist to the service, unless the service plays a different
                    // playlist.
                    adjustPlaylist(Audio503809.this.playlist);

                    setupPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Sends a SAVE request with this playlist as the manager's last playlist.
                    savePlaylist();

                    // audioService is non-null here because isPlaying required it.
                    if (isPlaying) {
                        audioService.setPlaylist(Audio503809.this.playlist);
                        audioService.startPosition = 0;
                    }

                    // Re-syncs the seek bar, which now compares the service against the new
                    // playlist.
                    setupSeekBar();

                    if (audioService != null && isCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist has been loaded.  Expand from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Take the expanded playlist and refresh the view
                boolean isPlaying =
                        (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The same steps as the LOADED branch, except that no save is sent and no blinking
                // is restarted.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio503809_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    Audio503809.this.playlist.repeatMode = repeatMode;
                    Audio503809.this.playlist.shuffleMode = shuffleMode;

                    adjustPlaylist(Audio503809.this.playlist);

                    setupPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(Audio503809.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was available.
                collapseRefreshAction();
            } else if ("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.broadcast.ERROR".equals(action)) {

                // on error just quit spinning
                String stringStatus = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
                // Only an expansion error needs action, to stop the spinner; load and save errors
                // are ignored. valueOf throws if the STATUS extra names no PlaylistStatus
                // constant.
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the
     * cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs on a background thread and returns whether any cache record changed, so
         * onPostExecute knows whether to repaint. Downloaded flags are checked against files on
         * disk, queued items are downloaded when auto download is on, and each record's playing
         * state is matched to the service's current track.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // With no playlist or no bound cache service there is nothing to compare, and the
            // result is false.
            if (playlist == null ||
                    cacheService == null) {
                return new Boolean(changed);
            }

            boolean saveEnabled = CacheSettings.isCacheEnabled();
            boolean downloadEnabled = CacheSettings.isAutoDownload();

            // Ask the AudioService if it's actually playing this playlist
            boolean currentList = false;
            AudioItem currentItem = null;
            if (audioService != null) {
                // For another playlist, currentList is false, which by itself sends every PLAYING
                // or STREAMING record to STOPPED below and skips the current-item sync.
                currentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (currentList) {
                    currentItem = audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int count = playlist.size();
                for (int loop = 0; loop < count; ++loop) {
                    // Checked on each item, so a cancel from onStop ends the loop early.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(loop);
                    if (item == null) {
                        continue;
                    }

                    String fromUri = item.uri;

                    boolean isCurrentItem = item.isSameTrack(currentItem);

                    if (cacheService.hasItem(fromUri)) {
                        CacheItem cached = cacheService.getCacheItem(fromUri);

                        // Example: a record flagged as downloaded while caching is disabled loses
                        // its flag even if the file still exists, because saveEnabled is false.
                        if (cached.downloaded) {
                            // Clear the flag if the saved file is gone
                            boolean canPlayFile = saveEnabled &&
                                    cacheFileExists(Audio503809.this, cached.fileName);
                            if (!canPlayFile) {
                                cacheService.setDownloadedFlag(fromUri, false);
                                changed = true;
                            }
                        } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                            // If an item is showing download but doesn't exist
                            // in the cache, go back to none
                            boolean canPlayFile = saveEnabled &&
                                    cacheFileExists(Audio503809.this, cached.fileName);
                            // A DOWNLOADED state without the flag is either flagged again, when
                            // the file can be played, or reset to NONE; both count as a change.
                            if (canPlayFile) {
                                cacheService.setDownloadedFlag(fromUri, true);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = cached.state;

                        // Only remote items that are not live streams are sent for download; other
                        // queued items stay QUEUED.
                        if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                cacheService.download(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {

                            // Items that are no longer playing get stopped
                            if (!currentList ||
                                    !isCurrentItem) {
                                // A PLAYING or STREAMING record that is not the service's current
                                // track in this playlist becomes STOPPED.
                                cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Sync the current item with the player state
                    if (currentList &&
                            isCurrentItem) {
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (audioService.isPaused()) {
                            cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }

            } else {

                // Audio service is down, only check the cached files.

                int count = playlist.size();
                // Without a service only the file checks run; playing states are left untouched.
                for (int loop = 0; loop < count; ++loop) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(loop);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;

                    // Sync things with the cache
                    if (cacheService.hasItem(fromUri)) {
                        CacheItem cached = cacheService.getCacheItem(fromUri);

                        // Clear the flag if the saved file is gone
                        if (cached.downloaded) {
                            boolean canPlayFile = saveEnabled &&
                                    cacheFileExists(Audio503809.this, cached.fileName);
                            if (!canPlayFile) {
                                cacheService.setDownloadedFlag(fromUri, false);
                                changed = true;
                            }
                        }
                        // If an item is showing download but doesn't exist
                        // in the cache, go back to none
                        else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean canPlayFile = saveEnabled &&
                                    cacheFileExists(Audio503809.this, cached.fileName);
                            if (canPlayFile) {
                                cacheService.setDownloadedFlag(fromUri, true);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {

            // A cancelled or unchanged run leaves the list as it is. The cast to Boolean holds
            // because doInBackground returns a Boolean on every path.
            if (!isCancelled() &&
                    (Boolean) result &&
                    recyclerView != null) {

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


    // used so we can bind to it
    private AudioService audioService;
    /**
     * Set by cacheConnection. Every use checks it for null, and the download and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    // For the receivers
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding pendingTask;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled in onStop; progressUpdater stops rescheduling once it finds it null.
     */
    private SeekBar seekBar;
    /**
     * Cached title view; nulled in onStop and in playTrack so setTrackTitle looks it up again.
     */
    private TextView titleView;
    /**
     * The last text passed to setTrackTitle. It is saved across restarts and compared with the
     * no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * The next visibility the blinker applies to the current time label; flipped on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Returns false when the cache service is unbound or the name is null or empty. Otherwise it
     * asks the cache service for the local path and checks that the file exists. Callers pass a
     * cache record's file name.
     */
    static boolean cacheFileExists(Audio503809 audio, String fromUri) {
        if (audio.cacheService == null ||
                fromUri == null ||
                fromUri.length() <= 0) {
            return false;
        }
        return new File(audio.cacheService.getLocalPath(fromUri)).exists();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        Audio503809.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row as current, hands this playlist to the service with start position 0 and
     * autoplay off, and then sends the play action with the index. A row without an AudioItem, or
     * an unbound service, stops the call after the index is set.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Rows that are not tracks have no AudioItem.
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter, not the playlist, decides whether the row holds a track.
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item == null || audioService == null) {
            return;
        }

        // The service always receives this playlist before the play action, so TRACK_INDEX refers
        // to it.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // Start the player service
        Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
        startService(intent);

        // Look up the title view again next time
        titleView = null;

        // If we haven't done so yet, bind to the service
        if (!serviceBound) {
            // Reached when serviceBound is false, for example after onServiceDisconnected. The
            // service is bound again with the play intent, and onServiceConnected then syncs the
            // seek bar; otherwise the seek bar is synced here.
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * The modes are kept in a preferences file opened by name, so every caller that uses that name
     * shares them, unlike the activity-private file that holds the list position.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences(
                "com.mivorio.dev726603.app866499.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws if a stored name is no longer a
     * constant. The playlist and service fallbacks run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode =
                null;
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Applies the mode to the service, the local playlist, the indicator and preferences, in that
     * order. commit writes synchronously, so a following getRepeatMode sees the new value. A null
     * or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null &&
                toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same scheme as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Switching to SHUFFLE reorders the local playlist. Switching back to SEQUENTIAL only sets the
     * mode and leaves the current order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }

        // The service's playlist gets the new mode. It is shuffled only when its order differs
        // from the local one, or when there is no local playlist.
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;

            // Shuffle the player's playlist too unless it already has our order
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ?
                            !playerPlaylist.hasSameOrder(playlist) :
                            true)) {
                playerPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null &&
                toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION is -1),
     * plus the playlist's playback state name and current index. Nothing is saved without a layout
     * manager.
     */
    private void savePlaylistPosition() {

        if (layoutManager != null) {

            // Remember list index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save it
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    }

    /**
     * Share is pinned to the action bar when enabled. The refresh item stays only for expandable
     * playlists, and a spinner requested earlier starts here once that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Remember the menu item, and show the refreshing state if
            // it was requested before the menu existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entry that matches the stored mode. SEQUENTIAL
     * maps to off and any other shuffle mode to on; ONE_TRACK maps to single, ALL_TRACKS to all,
     * and anything else to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int matchingId =
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(matchingId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int matchingId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        matchingId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        matchingId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(matchingId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle choices leave handled false, so after the mode changes the item still goes to
     * super. The repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the expansion replaces the playlist, so
            // setupPlaylistAdapter can scroll back to it.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // With a loaded track the text comes from the service: listening_to wrapped around
                // the now-playing text, then the URI of a remote track. Example: "Song" with
                // remote URI u gives listening_to("Song") followed by " " and u. Otherwise
                // buildShareText formats the list's current item, and an empty result falls back
                // to the app name.
                String shareBody = "";
                if (audioService != null &&
                        audioService.isTrackLoaded()) {
                    // Check now playing and current track
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null &&
                            currentTrack.isRemote()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += currentTrack.uri; // url
                    }
                } else {
                    // Use the current track from the list.
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem =
                                playlist.getCurrentItem();

                        // Build format pieces
                        shareBody = buildShareText(currentItem);
                    }
                }
                if (shareBody.length() == 0) {
                    shareBody =
                            getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appId));
                }

                // Share it
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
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
            default:
                break;
        }
        if (!handled) {
            // Somebody else may want it
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The group number encodes the action and the item id carries the row position: 6 track info
     * (only for a row with an item), 1 ringtone (also needs telephony), 2 notification, 3 alarm, 4
     * share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position. -1 and unknown groups go to super; every listed group
     * counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // A sound choice first needs permission to write system settings. Without it, the
            // settings-screen route runs, and onActivityResult continues from there to the storage
            // permission check.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        setSoundWithSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        setSoundWithSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        setSoundWithSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Shares one row's text, with the app name as fallback, or shows an error when
                    // the row or the playlist is missing.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareBody = buildShareText(item);
                            if (shareBody.length() == 0) {
                                shareBody = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Only the item is recorded here; onPrepareDialog for the progress dialog starts the
            // actual fetch.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Download, then play. The play intent for AudioService is wrapped in a PendingIntent
            // and handed to the cache service together with the download. Each PendingIntent gets
            // a new request code from IdGenerator.next(), so two requests do not resolve to the
            // same PendingIntent.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio503809_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio503809_PlaylistManager.createLoadIntent(this,
                                "Audio503809_playlist.json");
                        // A second PendingIntent, a load request for the stored playlist file,
                        // travels inside the play intent.
                        playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carrying the same URI and autoplay intent starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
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
            // A plain download, limited like the previous case to remote items that are not live
            // streams.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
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
            // Pause and stop act only when this row is the service's current track in this
            // playlist.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind. The current track is sought to 0 and its stored progress reset; for any
            // other row only the stored progress is reset, and only with a bound cache service.
            // The list is repainted when something changed.
            case 18:
                // Back to the start of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, either directly or through a DELETE intent to the
            // cache service.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * serviceBinding is true from bindService until onStop; serviceBound is true from
     * onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * On connect this syncs the seek bar and blink state, then reconciles playlists. An empty
     * service receives ours. A service with the same playlist lends us its instance, so both share
     * one object and the adapter shows it. A service with a different non-empty playlist is left
     * alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Gets called even if service is already running
            audioService =
                    (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update position, time total and progress
            setupSeekBar();

            if (audioService != null && isCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If we have a playlist, make sure the service grabs it
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    // player has nothing, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist, take the service's instance
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending autoplay follows the same stopped-or-paused-elsewhere rule as
                // setupPlaylistAdapter. A restart request here plays track 0 without that check.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    restartPlayback = false;
                } else if (restartPlayback) {
                    playTrack(0);
                    restartPlayback = false;
                }
            }
            // The indicators are updated even without a playlist, since the modes come from
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    /**
     * Track index requested by the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * True when Playlist.isExpandable holds for the resource arrays. It decides whether the
     * manager supplies, saves and refreshes the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Stores the cache service instance, then calls switchFile before loadAndMerge with the
     * per-activity file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            cacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio503809_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    private boolean cacheBound;

    /**
     * Records the request, then checks write access to external storage. With access, the sound is
     * set at once and the request cleared. Without it, a rationale dialog or a direct request
     * follows, using soundType as the request code so onRequestPermissionsResult knows which sound
     * to set.
     */
    private void setSoundWithPermission(int soundType, int position) {
        pendingSoundType = soundType;
        pendingTrackIndex = position;

        boolean allowed =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ==
                        PackageManager.PERMISSION_GRANTED;
        if (!allowed) {

            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio503809.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }

        } else {
            // The context menu group identifies the sound type
            switch (soundType) {
                // Groups 1, 2 and 3 map to the ringtone, notification and alarm types.
                case 1:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing the
     * dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio503809.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the sound groups. An empty grantResults array, as when the request
     * is interrupted, sets nothing. The pending request is cleared for every code, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen where the user can let this package change system settings. Request
     * code 50 brings control back to onActivityResult, which resumes the request from the pending
     * fields.
     */
    private void setSoundWithSettingsPermission(int soundType, int position) {
        pendingSoundType = soundType;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime check, and writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * May be called from a fetch callback, so the dialog work is posted to handler, which was
     * created with the activity on the main thread. The task and pending item are cleared at once,
     * so a restart after this point does not fetch again.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String newline = System.getProperty("line.separator");
                    // No info, or the shared empty instance, gives the plain title and no status
                    // block. Otherwise the song title follows the item title after two line
                    // separators. The status block lists online state, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (info == null ||
                            info == ShoutcastInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides their sections,
                    // and the scroll offset restarts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_MESSAGE);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI other than the last one whose status read failed. Example: after
     * stream X returned no info, asking again for X skips the fetch and shows empty info.
     */
    private boolean isNewTrackInfo(String html) {
        return (html != null &&
                !html.equals(lastBadHtml));
    }

    /**
     * Managed dialog ids, used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO_MESSAGE = 2;
    final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Managed dialogs are cached after creation, so this runs once per id until removeDialog. OK
     * and cancel on the info dialog clear showingTrackInfo. Cancelling the progress dialog cancels
     * a running task and removes the dialog, so the next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case DIALOG_TRACK_INFO_MESSAGE:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog dialog = builder.create();
                return dialog;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return pd;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown, including when a new instance restores one after a
     * restart. The info dialog shows each section only when its text is non-empty; the progress
     * dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_MESSAGE:
                // Nothing is filled once the dialog was dismissed or before its view exists.
                if (!showingTrackInfo ||
                        trackInfoView == null) {
                    break;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows track_has_no_title rather than a blank line.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleView.setText(trackTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout, by posting to the
                        // scroll view, and only when a description section exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {

                // Check if there's anything to actually do
                final AudioItem item = pendingItem;
                // No pending item means the fetch already finished or was dropped, so the dialog
                // is removed on a later pass of the message loop rather than during this call.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                    break;
                }

                // A live stream is fetched only when its URI is not the last failed one; otherwise
                // empty info is shown directly. A null result marks the URI as failed before the
                // known details are shown.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {

                        // Hang on to the item so it survives a rotation.
                        pendingItem = item;

                        MetadataFetchTask.DownloadCallback callback =
                                new MetadataFetchTask.DownloadCallback() {

                                    @Override
                                    public void onError(String html, int code) {
                                    }

                                    @Override
                                    public void onShoutcastInfo(ShoutcastInfo info) {
                                        if (info == null) {
                                            // Remember the stream whose status could not be read
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, info);
                                    }
                                };

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        metadataTask = task;

                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Hang on to the item so it survives a rotation.
                    pendingItem = item;

                    TrackInfoCallback callback = new ShowTrackInfoCallback(this, item);

                    // Assets are opened from the playlist's folder when one is set. Example:
                    // folder "music" and URI "a.mp3" open "music/a.mp3", while an empty folder
                    // opens "a.mp3". If opening fails, the dialog shows the item's own title and
                    // description.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String filename = item.uri;

                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null &&
                                    !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            assetTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;

                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything else is read from its URI by StreamInfoTask.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            }
            break;
        }
    }

    /**
     * Request 50 returns from the settings screen. The result code is not consulted;
     * canWriteSettings is checked again instead. When writing is now allowed and a request is
     * pending, it goes on to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 &&
                        pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when there is no TelephonyManager or its phone type is not NONE. Example: a device
     * reporting PHONE_TYPE_NONE gives false, which hides the ringtone entry.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. Live streams, and ringtones on
     * devices without telephony, are refused with a message. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setSound(int position, int soundType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                // Set selected track as sound
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without phone can't have a ringtone
                        boolean phoneCapable = isPhoneCapable();
                        if (!phoneCapable &&
                                soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Start the setting service
                            Intent intent = new Intent(Audio503809.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this activity are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        String label;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * Example: title "Song", artist "A", album empty, year "1999" gives "Song (A, 1999)", followed
     * by " " and the URI if it can be shared. With no title the URI is used alone. A non-empty
     * result is wrapped in the listening_to string; an empty one is returned as is.
     */
    private String buildShareText(AudioItem item) {
        String shareBody = "";
        if (item != null) {
            String title = item.title;
            if (title != null &&
                    title.length() > 0) {
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null &&
                        artist.length() > 0) {
                    haveArtist = true;
                }
                if (album != null &&
                        album.length() > 0) {
                    haveAlbum = true;
                }
                if (year != null &&
                        year.length() > 0) {
                    haveYear = true;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    // Title (artist, album, year)
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The space is always added on this path, because the title is non-empty here.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri; // url
                }
                shareBody = title;
            } else {
                String filenameOrUri = item.uri; // file name or url
                if (filenameOrUri != null &&
                        filenameOrUri.length() > 0) {
                    shareBody = item.uri;
                }
            }
        }
        return shareBody.length() > 0 ? getString(R.string.listening_to, shareBody) : shareBody;
    }

    /**
     * Routes the controls by view id. Play gives the service this playlist and plays its current
     * index; pause and stop send service actions; previous and next drive the service only when it
     * plays this playlist.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {

            // Play is ignored until the service is bound. Without a playlist the index sent is 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Start the service playing
                Intent startIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                startIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                Audio503809.getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {

                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {

            if (isCurrentPlaylist()) {
                Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // Without the service on this playlist, previous only moves the local current
                // index and repaints; nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio503809.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            if (isCurrentPlaylist()) {
                Intent nextIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                // Same as previous: a manual advance of the local index, then a repaint.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio503809.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each step.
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

    /**
     * Without a menu item yet, the request is stored, and onCreateOptionsMenu starts the spinner
     * when it keeps the refresh item.
     */
    private void expandRefreshAction() {

        // Start the animation
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start it when the menu gets created in onCreateOptionsMenu().
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any stored spinner request.
     */
    private void collapseRefreshAction() {

        // Stop the animation
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * False while unbound, without a playlist, or when the service holds a different playlist.
     */
    private boolean isCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * Looks the seek bar up again on each call. Unbound, or a service playing another playlist,
     * gives a disabled bar at 0:00 and the no_track title, and returns before the change listener
     * is set. Otherwise the bar is enabled and, for a loaded track, takes the duration as maximum
     * and the current position as progress.
     */
    private void setupSeekBar() {
        // Get and set up seek bar
        seekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null ||
                !isCurrentPlaylist()) {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
            if (adapter != null) {
                // Refresh current track in the recycler view
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        // Check if there's a current track before doing any of this
        if (audioService.isTrackLoaded()) {
            // Sync state
            seekBar.setMax(audioService.getDuration());

            // Update the track title
            if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                // The service's title replaces only a missing view or a no_track title, so a title
                // already showing, such as an error message, is kept.
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Get current position
            int position = audioService.getCurrentPosition();
            // -1 from getCurrentPosition() or getDuration() shows as 0:00.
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

            // If it is still playing...
            if (audioService.isPlaying()) {
                // The first update is scheduled 1000 ms out; progressUpdater then reschedules
                // itself while the service plays.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is set on each call. Only user drags seek, and only while the service
        // plays this playlist, though the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    // Only seek when the service plays our playlist
                    if (isCurrentPlaylist()) {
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

        // Update button states
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Sends LOAD with the playlist file name and the maximum accepted age in milliseconds; the
     * result arrives at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.action.LOAD",
                null, this, Audio503809_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503809_playlist.json");
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through setLastPlaylist, which is set before startService; the intent
     * carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503809.PlaylistManager.action.SAVE",
                null, this, Audio503809_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503809_playlist.json");
        Audio503809_PlaylistManager.setLastPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Makes the service agree with a new playlist object p. When the service's playlist does not
     * match, the service is left alone if it plays another playlist; otherwise p's current index
     * is set to the service's current track. p then takes the service's playback state, and the
     * service receives p, also when it had no playlist.
     */
    private void adjustPlaylist(Playlist p) {

        if (audioService == null || p == null) {
            return;
        }

        Playlist servicePlaylist =
                audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            // The match is checked against the playlist field; both callers pass that field as p.
            if (!servicePlaylist.matches(playlist)) {

                // Leave the service alone if it plays another playlist
                if (!servicePlaylist.isSamePlaylist(p)) {
                    return;
                }

                // Find the player's current track in the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is kept when it still points at the service's current
                // item; otherwise p is searched by item, then by URI. Example: a current track at
                // index 5 in the old list and at 2 in p sets p's index to 2.
                if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    index = -1;
                    if (currentTrack != null) {
                        index = p.indexOf(currentTrack);
                        if (index == -1) {
                            index = p.indexOfUri(currentTrack.uri);
                        }
                    }
                }

                if (p.isValidIndex(index)) {
                    p.setCurrentIndex(index);
                }
            }

            // Adopt the state as seen by the player
            p.playbackState = audioService.getState();
        }

        audioService.setPlaylist(p);
        audioService.startPosition = 0;
    }

    // Utility notifications of playlist updates
    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button shows only while this playlist is playing, so a service playing another
        // playlist still shows play here.
        boolean showPauseButton = (isPlaying && isCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the indicator with the accent and keeps its current image; any other mode sets
     * the plain shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {

                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Starting colors, used until applyToolbarColors assigns the theme or swatch colors.
     */
    private int inactiveColor = -536870913;
    private int accentColor = -536870913;

    /**
     * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the accent, the
     * other modes with the inactive color. In ALL_TRACKS the second setColorFilter call replaces
     * the first, so the accent is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String message) {

        if (message == null ||
                message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The view is looked up on first use and kept; calls made while it is missing do nothing.
     */
    private void setTotalTimeText(String message) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    private void setCurrentTimeText(String message) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saving and the no_track comparisons
     * still see the latest text.
     */
    private void setTrackTitle(String message) {

        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables, such as the ones in
     * showTrackInfo, run there.
     */
    private final Handler handler = new Handler();

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {

        // Runs every 1000 ms while the service plays. It stops rescheduling when the service is
        // gone, the seek bar was nulled in onStop, or playback has stopped. A position of -1 goes
        // to setProgress, which clamps it to 0, and the label shows 0:00.
        @Override
        public void run() {

            // Make sure service is still connected
            if (audioService == null) {
                return;
            }

            // Make sure the seekbar still exists
            if (seekBar == null) {
                return;
            }

            // Get current position
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // We're still playing, update again in a sec or so
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so the label alternates between shown
        // and hidden while paused; ticks do nothing before the label is looked up.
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
    });

    /**
     * Does nothing before currentTimeView was looked up; otherwise it stops the timer and leaves
     * the label visible.
     */
    private void stopBlinking() {
        if (blinker != null &&
                currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
