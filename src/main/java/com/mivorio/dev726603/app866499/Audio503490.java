/*
 * Shows one playlist of audio tracks in a RecyclerView, with transport controls that drive a bound
 * AudioService and a context menu per track for ringtones, sharing, cache downloads and a
 * track-info dialog. At creation the playlist is either built at once from resource arrays or
 * requested from the Audio503490_PlaylistManager service. That service answers through local
 * broadcasts that PlaylistManagerReceiver turns into a new adopted playlist, which is then synced
 * with the audio service and pushed to the adapter. onStart binds the service and registers three
 * local receivers, and onStop undoes both. AudioServiceReceiver mirrors playback state into the
 * controls, but only while the service plays this activity's playlist. Shuffle and repeat modes
 * persist in a named SharedPreferences file, while the list scroll position uses the activity's
 * private preferences.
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
 * Acts as the click listener for every transport control, and as the item-click and context-menu
 * listener handed to PlaylistAdapter. Most fields are shared between lifecycle callbacks, service
 * callbacks and broadcast receivers, which all run through the main thread's handlers.
 * audioService stays null until audioConnection reports a connection, so nearly every path checks
 * it first.
 */
public class Audio503490 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so all instances of this activity share one helper; isParentReachable hands it this
     * activity and a fixed key and returns its answer unchanged.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    @Override
    protected boolean isParentReachable() { return parentChecker.isParentReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Read from resources on every call rather than cached, so it needs a fully attached
        // context.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio503490_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppId, and the share paths pass
     * it to AppInfo.getAppName for the fallback text.
     */
    int defaultColorIndex = -1;
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    /**
     * Set when showRefreshSpinner runs before the options menu exists, then read in
     * onCreateOptionsMenu to expand the spinner late; it is also carried across recreation in the
     * saved bundle.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when
     * this is set, and the value is saved in the bundle so a recreated menu looks the same.
     */
    private boolean needRefreshAction;
    /**
     * The last text passed to setTrackTitle. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers
     * compare it with the no_track string to decide whether to blank the title, and
     * updatePlaybackUi makes the same check to decide whether to overwrite it.
     */
    private String statusText;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * False whenever the service is unbound or no playlist is loaded. Otherwise it asks
     * Playlist.isSamePlaylist whether the service is working on this activity's list. Broadcast
     * handling, prev/next, seeking and the play/pause swap all gate on this.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    private int toolbarColor;
    /**
     * accentColor and inactiveColor start from the same literal and are replaced by
     * applyToolbarColors. The accent tints active controls, and the inactive colour tints the
     * shuffle and repeat indicators while their mode is off.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * A swatchColor of -1 means no swatch, so the control bar background keeps its colour.
     * textColor goes on to applyToolbarColors, where -1 again means fall back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout music_controls = (LinearLayout)findViewById(R.id.music_controls);
            if (music_controls != null)
            {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * The parameter shadows the field, so the field is written through this. The value -1 is a
     * sentinel that resolves the text colour of the toolbar_theme attribute. If that theme cannot
     * be resolved (themeId 0), the accent keeps its previous value.
     */
    private void applyToolbarColors(final int accentColor)
    {
        if (accentColor == -1)
        {
            // Use color from toolbar theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                this.accentColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
        {
            this.accentColor = accentColor;
        }
        // inactiveColor first copies the accent, so if the theme lookup below fails the indicators
        // simply match the active controls; with a theme, ThemeUtils.getInactiveColor derives a
        // separate shade from the accent.
        inactiveColor = this.accentColor;
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                inactiveColor = ThemeUtils.getInactiveColor(themedContext, this.accentColor);
            }
        }

        // Each view is fetched and null-checked separately because the control bar comes from a
        // ViewStub and the inflated layout may lack any of these ids.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView)findViewById(R.id.track_title);
        if (track_title != null)
        {
            track_title.setTextColor(this.accentColor);
        }

        TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null)
        {
            time_current.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get inactiveColor here whatever their current mode;
        // updateShuffleIcon and updateRepeatIcon then apply the tint that matches the mode.
        ImageView shuffleMode = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null)
        {
            shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatMode != null)
        {
            repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null)
        {
            time_total.setTextColor(this.accentColor);
        }
    }

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    private static boolean initialized = true;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Work proceeds in a fixed order: inflate the control bar, wire the buttons, set up the list,
     * restore saved state, choose where the playlist comes from, load the ad, and apply theme
     * colours. Receivers and the service binding are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503490_activity_title);

        // The stub is swapped for the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout instead of taking the stub's id. If
        // inflation yields nothing, the stub is hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayButtonsVisible toggles
        // them often; the other controls only need their click listener.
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

        {
            // Prev, next, stop, shuffle and repeat all route to onClick, which tells them apart by
            // view id.
            ImageButton prev = (ImageButton)findViewById(R.id.prev);
            if (prev != null)
            {
                prev.setOnClickListener(this);
            }
        }

        {
            ImageButton next = (ImageButton)findViewById(R.id.next);
            if (next != null)
            {
                next.setOnClickListener(this);
            }
        }

        {
            ImageButton stop = (ImageButton)findViewById(R.id.stop);
            if (stop != null)
            {
                stop.setOnClickListener(this);
            }
        }

        {
            ImageButton indicator_shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (indicator_shuffle != null)
            {
                indicator_shuffle.setOnClickListener(this);
            }
        }

        {
            ImageButton indicator_repeat = (ImageButton)findViewById(R.id.indicator_repeat);
            if (indicator_repeat != null)
            {
                indicator_repeat.setOnClickListener(this);
            }
        }

        // There is no null check, so the audio_main layout must contain R.id.recycler.
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so a fresh instance reads the app id here; the check keeps a
        // value that was already set.
        if (defaultColorIndex == -1)
        {
            defaultColorIndex = AppInfo.getAppId(this);
        }

        // Becomes true when the track-info dialog was open or a metadata fetch was running. In
        // that case the playlist is loaded without the one-day age limit set further down.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState, or the values quietly
            // fall back to null, false or 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch for dialog 3 was running; onPrepareDialog(3)
            // restarts it from this item when the managed dialog is restored.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status is pushed into the title view at once, so the bar shows it
            // before the service connects and updatePlaybackUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra is read only on a first launch; after rotation
        // savedInstanceState is non-null, so the track is not started again. -1 means no track was
        // requested.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each creation; refreshPlaylistAdapter and onServiceConnected start track 0
        // only while this is true.
        playFirstPending = false;

        // When the manager is already loading or expanding, no request is sent here, because its
        // result broadcast will reach PlaylistManagerReceiver once onStart registers it.
        if (!Audio503490_PlaylistManager.isLoadingOrExpanding(this))
        {
            // For an expandable list the playlist arrives later: loadPlaylist asks the manager
            // service, which replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
            // not-loaded case falls through to expandPlaylist.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio503490_track_types, R.array.Audio503490_track_files
            );
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge = 0;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. It is used only on a plain launch;
                // when track info is shown or being restored, the max age stays 0.
                if (!showingTrackInfo && !restoringTrackInfo)
                {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built synchronously from the four parallel resource
                // arrays, takes shuffle and repeat from preferences, and records this class name.
                // It goes straight to the adapter, so no broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio503490/playlist_866499_726603_503490";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio503490_track_files,
                        R.array.Audio503490_track_titles,
                        R.array.Audio503490_track_descriptions,
                        R.array.Audio503490_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh launch while the manager is busy, the expandable flags are computed here.
            // On recreation they were already restored from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio503490_track_types, R.array.Audio503490_track_files
                );
            }
            // The spinner is tied to expansion only; a plain load in progress shows nothing.
            if (Audio503490_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Keeps the default of -1 if the window manager returns no display.
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour; onToolbarSwatchReady can later repaint with
        // swatch colours.
        applyToolbarColors(-1);
    }

    /**
     * Registration and binding are each guarded by their own field, so an onStart without a
     * matching onStop does not bind twice or register a receiver twice. updatePlaybackUi runs at
     * the end, before any connection arrives, so the controls start in the no-track state until
     * onServiceConnected refreshes them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            // Set before bindService, so that onStop unbinds even when it runs before
            // onServiceConnected has been called.
            bindPending = true;

            // An explicit intent naming AudioService by class, carrying the START action and a
            // player-type extra; binding with BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent(
                    "com.mivorio.dev726603.app866499.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // These five service broadcasts are all handled in AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // The SetRingtoneService result actions that setRingtone's request ends in.
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // The playlist manager's results for load, save, expand and error, all handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Runs only when coming back from the stopped state, and only for an expandable list. An
     * EXPANDED status triggers a fresh expansion from resources, a SAVED status reloads the saved
     * file if it is at most one day old, and any other status does nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio503490_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Maximum age of the saved playlist: one day
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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
     * Saves the scroll position and playback cursor on every pause, since the process may be
     * killed before onStop or onDestroy.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist, cancels the cache sync, unbinds,
     * unregisters the receivers and nulls their fields so the next onStart registers them again.
     * The save is skipped while the manager is already saving or expanding, so two writes to the
     * same file do not overlap.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio503490_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending covers a bind whose connection has not arrived yet; unbindService is still
        // required in that case, because bindService was called.
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);

            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and updatePlaybackUi look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * The metadata task is cancelled before super, so it cannot call back into a destroyed
     * activity, and the service reference is dropped; the binding itself was already released in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Returns the base class's retained object unchanged; the flag set here is cleared again
        // in onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The dialog scroll position is read from the live view
     * only while the info dialog is showing; otherwise the key is left out and onCreate's getInt
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private int autoPlayTrackIndex = -1;
    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Serves the audio cache service. On connect it switches the service to the shared cache file
     * first and then merges this activity's own cache file into it, and that order decides which
     * file receives the merge. On disconnect the bound flag and the binding are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio503490_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The four context-menu actions are each gated by one of these flags, in both
     * onCreateItemContextMenu and onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted here, such
     * as LoadFailedTask and the showTrackInfo UI update, run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays. An empty
     * shell carrying the path, modes and class name is stored through the static setter before the
     * service starts. The arrays travel as resource ids, and SAVE_AFTER_EXPANDING makes the
     * manager write the JSON file afterwards. The spinner stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio503490_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio503490/playlist_866499_726603_503490";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio503490_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio503490_track_files
        );
        intent.putExtra(
                "com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio503490_track_titles
        );
        intent.putExtra(
                "com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio503490_track_descriptions
        );
        intent.putExtra(
                "com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio503490_track_types
        );
        intent.putExtra(
                "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME",
                "Audio503490_playlist.json"
        );
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position that savePlaybackState stored. Auto-play runs only when the service is
     * already connected; otherwise onServiceConnected repeats the same decision. A requested track
     * plays when the service is stopped, or paused on a different playlist. For example, paused on
     * this same list means no play, while stopped means play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            Audio503490.this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio503490
                    )
            );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The key is read from getPreferences, the activity-private file, not from getPrefs; 0
            // scrolls to the top when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(serviceList);

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrackIndex);
                }
                // Reset whether or not playback started, so the launch request fires at most once.
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a pending first-track request there is nothing left to do.
                if (!playFirstPending)
                {
                    return;
                }

                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(serviceList);

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * pendingItem is the track whose info dialog 3 is fetching, and metadataTask is that fetch.
     * onSaveInstanceState saves pendingItem so the fetch can restart after recreation.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * Holds the URI of the last live stream whose metadata fetch failed, which hasNewHtml compares
     * against. volatile makes a write from any callback thread visible to the reader.
     */
    volatile String lastBadHtml;

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
        {
            return;
        }

        {
            playTrack(index);

            Audio503490.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The track is taken from the adapter rather than the playlist, so the adapter must already
     * exist. If the service is not connected yet the request is dropped. Otherwise the whole
     * playlist goes to the service with start position 0 and auto-play off, and a play intent
     * carries the index. startService also keeps the service running apart from the binding.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem clickedItem = null;
        if (adapter != null)
        {
            clickedItem = adapter.getItem(index);
        }

        if (clickedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", index);

                startService(intent);

                // Forces setTrackTitle and updatePlaybackUi to look the title view up again, and
                // lets updatePlaybackUi take the new track's text.
                trackTitleView = null;

                // Covers the state after onServiceDisconnected, where audioService is still set
                // but the binding is gone; the play intent is reused for the new bind.
                if (!serviceBound)
                {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * A named preference file that holds the shuffle and repeat modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev726603.app866499.AudioActivity",
                Context.MODE_PRIVATE
        );
        return prefs;
    }

    /**
     * Updates the service, the local playlist and the icon, then persists the mode name with
     * commit, which writes synchronously. The options-menu items pass a null message, so no toast
     * appears; the repeat indicator passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private int displayRotation = -1;

    /**
     * Choosing SHUFFLE reshuffles the local list each time, even when shuffle was already on.
     * Choosing SEQUENTIAL only sets the mode and does not reorder the list here. The mode name is
     * persisted the same way as the repeat mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service playlist too unless it is identical to ours
                boolean samePlaylist = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!samePlaylist)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Prefs win over everything else. Because getString is given OFF's name as a default,
     * repeatMode is set whenever prefs exist, and valueOf throws IllegalArgumentException for a
     * stored name that is not a constant. The playlist, service and OFF fallbacks apply only when
     * no preference file is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defaultModeName = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultModeName);

            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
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
     * The same lookup as getRepeatMode but for the shuffle mode, with SEQUENTIAL as the stored
     * default and the final fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defaultModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", defaultModeName);

            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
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
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION),
     * together with the playlist's playback state name and current index. It does nothing without
     * a layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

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

    /**
     * The share item is forced into the action bar with its own icon, or removed. The refresh item
     * is kept only for expandable lists and its reference is kept so showRefreshSpinner can expand
     * it; a spinner requested before the menu existed is shown now. The return value comes from
     * the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Optional Share option
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        {
            menu.removeItem(R.id.share);
        }

        // Optional Refresh option
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked radio items follow the persisted modes. Any
     * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode outside the two named
     * cases checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        {
            MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
            if (modeItem != null)
            {
                SubMenu subMenu = modeItem.getSubMenu();
                if (subMenu != null)
                {
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                    int checkedId;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        checkedId = R.id.shuffle_mode_off;
                    }
                    else
                    {
                        checkedId = R.id.shuffle_mode_on;
                    }
                    MenuItem checkedItem = subMenu.findItem(checkedId);
                    if (checkedItem != null)
                    {
                        checkedItem.setChecked(true);
                    }
                }
            }
        }
        {
            MenuItem modeItem = menu.findItem(R.id.repeat_mode);
            if (modeItem != null)
            {
                SubMenu subMenu = modeItem.getSubMenu();
                if (subMenu != null)
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    int checkedId;
                    switch (repeatMode)
                    {
                        case ONE_TRACK:
                            checkedId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            checkedId = R.id.repeat_mode_all;
                            break;
                        default:
                            checkedId = R.id.repeat_mode_off;
                            break;
                    }
                    MenuItem checkedItem = subMenu.findItem(checkedId);
                    if (checkedItem != null)
                    {
                        checkedItem.setChecked(true);
                    }
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether super also sees the item. The repeat items count as handled only
     * when a playlist exists. The shuffle items leave handled false, so they are passed to super
     * as well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and cursor are stored before expansion replaces the
                // playlist, so refreshPlaylistAdapter can restore the position afterwards.
                savePlaybackState();

                expandPlaylist();
                {
                    Audio503490.getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(
                            repeatMode,
                            null
                    );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(
                            repeatMode,
                            null
                    );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(
                            repeatMode,
                            null
                    );
                    handled = true;
                }
                break;

            case R.id.share:
                {
                    // When the service has a loaded track, the text is the listening_to string
                    // around the service's title, unless that title is empty or equals no_track,
                    // followed by the URI for a remote item. Example: title "Show" with a remote
                    // URI gives the listening_to text for "Show", a space, then the URI. Otherwise
                    // the local current item is used.
                    String nowPlayingText = "";
                    if (audioService != null && audioService.isTrackLoaded())
                    {
                        String serviceTitle = audioService.getNowPlayingText();
                        if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = getString(R.string.listening_to, serviceTitle);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote())
                        {
                            if (nowPlayingText.length() > 0)
                            {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }

                    // A non-empty result is still required, so the app name fills the listening_to
                    // template as the last resort.
                    if (nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColorIndex));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;


            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        boolean result = handled || super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Each added item encodes the action as its group id and the playlist index as its item id,
     * and onContextItemSelected decodes the same pair. For an invalid index or no playlist no
     * header and no items are added. The ringtone entry also needs hasPhone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        boolean canUseIndex = false;

        // Header and track info item
        if (playlist != null)
        {
            canUseIndex = playlist.isValidIndex(index);
            if (canUseIndex)
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    String title = item.title;

                    menu.setHeaderTitle(title);

                    menu.add(
                            6,
                            index,
                            0,
                            R.string.audio_context_menu_track_info
                    );
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

            }
        }

        // Items to set the track as ringtone, notification or alarm sound, and to share it
        if (canUseIndex)
        {
            if (ringtoneMenuEnabled && hasPhone())
            {
                menu.add(
                        1,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }

            if (notificationMenuEnabled)
            {
                menu.add(
                        2,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }

            if (alarmMenuEnabled)
            {
                menu.add(
                        3,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }

            if (shareMenuEnabled)
            {
                menu.add(
                        4,
                        index,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * The item id is the playlist index, and -1 goes straight to super. Groups 1 to 3 first check
     * the WRITE_SETTINGS grant. Without it the system settings screen is requested, and
     * onActivityResult resumes the request; with it, the storage permission check follows in
     * setRingtoneWithPermission.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = false;

        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Set as ringtone
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                    }
                    handled = true;
                    break;

                // Set as notification sound
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                    }
                    handled = true;
                    break;

                // Set as alarm sound
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettings(3, index);
                        }
                    }
                    handled = true;
                    break;

                // Share
                case 4:
                    // Builds a share text for the chosen track through getNowPlayingText. A
                    // missing item or missing playlist gives a toast instead, and startActivity
                    // runs only when an intent was built.
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem sharingItem = playlist.getItem(index);
                            if (sharingItem != null)
                            {
                                String nowPlayingText = getNowPlayingText(sharingItem);

                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColorIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                // Track info
                case 6:
                    // Storing pendingItem before showDialog(3) matters, because onPrepareDialog(3)
                    // reads it to start the metadata fetch.
                    if (playlist != null)
                    {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null)
                        {
                            infoItem.type.isLiveStream();

                            pendingItem = infoItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                // Download the track and play it automatically
                case 11:
                    // Only remote, non-live items can be downloaded. The play intent carries the
                    // index, playlist id, manager prefix, optional title and a PendingIntent that
                    // reloads the playlist JSON, so the service can start playback after the
                    // download even if this activity is gone.
                    if (playlist != null)
                    {
                        AudioItem queuedItem = playlist.getItem(index);
                        if (queuedItem != null && queuedItem.isRemote() && !queuedItem.type.isLiveStream())
                        {
                            // PendingIntents that differ only in extras are treated as the same
                            // one, so distinct request codes from IdGenerator keep each download's
                            // autoplay intent, and the nested load intent, from replacing earlier
                            // ones.
                            int uniqueId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = queuedItem.title;

                            Intent autoplayIntent = new Intent(
                                    "com.mivorio.dev726603.app866499.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            autoplayIntent.putExtra(
                                    "com.mivorio.dev726603.app866499.extra.TRACK_INDEX",
                                    index
                            );
                            autoplayIntent.putExtra(
                                    "com.mivorio.dev726603.app866499.extra.PLAYER_TYPE",
                                    0
                            );
                            if (currentPlaylist != null)
                            {
                                autoplayIntent.putExtra(
                                        "com.mivorio.dev726603.app866499.extra.PLAYLIST_ID",
                                        currentPlaylist.id
                                );
                            }
                            autoplayIntent.putExtra(
                                    "com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio503490_PlaylistManager.getActionPrefix()
                            );
                            if (title != null && !title.isEmpty())
                            {
                                autoplayIntent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio503490_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio503490_playlist.json"
                            );
                            autoplayIntent.putExtra(
                                    "com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0
                                    )
                            );

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    uniqueId,
                                    autoplayIntent,
                                    0
                            );
                            if (pendingIntent != null)
                            {
                                // A bound cache service gets the request directly; otherwise an
                                // explicit DOWNLOAD intent carries the URI, the autoplay flag and
                                // the same PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(
                                            queuedItem.uri,
                                            false,
                                            true,
                                            pendingIntent
                                    );
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", queuedItem.uri);
                                    intent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                Audio503490.getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Download the track
                case 12:
                    // A plain download with the same remote, non-live rule as the autoplay case,
                    // without a follow-up play intent.
                    if (playlist != null)
                    {
                        AudioItem queuedItem = playlist.getItem(index);
                        if (queuedItem != null && queuedItem.isRemote() && !queuedItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(queuedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", queuedItem.uri);
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancel the download
                case 13:
                    // Cancelling needs a bound cache service; with none, the selection is consumed
                    // and nothing happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem queuedItem = playlist.getItem(index);
                        if (queuedItem != null)
                        {
                            cacheService.cancelDownload(queuedItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Play
                case 14:
                case 15:
                    {
                        playTrack(index);

                        Audio503490.getEventName();
                        getActivityTitleForAnalytics();
                    }

                    handled = true;
                    break;

                // Pause
                case 16:
                    // Pause and stop act only when the selected index is the current track of the
                    // playlist the service is working on; otherwise the selection is consumed with
                    // no effect.
                    if (audioService != null && playlist != null)
                    {

                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                // Stop
                case 17:
                    if (audioService != null && playlist != null)
                    {

                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                // Rewind to the start
                case 18:
                    // For the service's current track, the player seeks to 0 and the cached
                    // progress resets. For any other track only the stored progress resets, which
                    // needs the cache service. Either way the list is redrawn so the row shows the
                    // new position.
                    if (audioService != null && playlist != null)
                    {
                        boolean positionReset = false;

                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            positionReset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            positionReset = true;
                        }

                        if (positionReset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Delete the downloaded file
                case 19:
                    // Deletion goes to the bound cache service, or falls back to an explicit
                    // DELETE intent carrying the URI.
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFromCache(deleteItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev726603.app866499.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        boolean result = handled || super.onContextItemSelected(item);
        return result;
    }

    /**
     * If WRITE_EXTERNAL_STORAGE is missing, the request code sent to the system is the menu group,
     * so onRequestPermissionsResult can map it back. If it is granted, the group maps to a
     * RingtoneManager type at once (1 ringtone, 2 notification, 3 alarm) and both pending fields
     * are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int audioItemIndex)
    {
        pendingRequestCode = requestCode;
        // pendingTrackIndex holds the playlist index of the track.
        // pendingRequestCode holds the menu group (1, 2 or 3). Both are -1 when nothing is
        // pending.
        pendingTrackIndex = audioItemIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (permissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
              )
            {
                // The rationale dialog explains the request first; only the positive button goes
                // on to ask the system.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter; the two are
                                        // equal unless another request replaced the pending pair
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio503490.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode
                );
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setRingtone(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and switches on the button id. The cancel listener
     * covers dismissal by back or an outside touch, where no button id is delivered.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this
        );
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * requestCode is the menu group that was given to requestPermissions, so it maps to ringtone
     * types the same way as setRingtoneWithPermission. The track index comes from
     * pendingTrackIndex. Both pending fields are cleared after every result, including codes
     * passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    )
    {
        switch (requestCode)
        {
            case 1:
                // The results array is empty when the permission interaction is interrupted, so
                // its length is checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Unlike runtime permissions, WRITE_SETTINGS is granted on a system settings screen opened for
     * this package. The screen is started with request code 50, which onActivityResult watches to
     * resume the pending ringtone request.
     */
    private void requestWriteSettings(final int requestCode, final int audioItemIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = audioItemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );

    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install, so the check returns true there;
     * Settings.System.canWrite exists only from API 23.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
     * without telephony, returns false.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Guards run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and a phone present when the type is ringtone. Each failure shows its own toast
     * and returns. For example, a cleared pendingTrackIndex of -1 fails isValidIndex and shows the
     * could-not-get-item toast. On success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Alarm is checked first and falls through to the final return; ringtone and notification come
     * from the switch. Any other type throws IllegalArgumentException, so callers must pass one of
     * these three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
     * item appends a space and its URI; the title is non-empty in that branch, so the space is
     * always added. An item without a title falls back to its URI, and if that is empty too the
     * result stays empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }

                if (item.isRemote())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // A non-empty result is passed through listening_to; an empty one is returned as is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and the
     * service's playback state, returns whether any record changed, and redraws the list when one
     * did. The activity field must be set before execute. The loop checks isCancelled per item, so
     * the cancel in onStop stops it between items.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio503490 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem;

                    // When the service is on another playlist, an empty item stands in for the
                    // playing track, so no row here is treated as the one playing.
                    if (samePlaylist)
                    {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        playingItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String tag = item.uri;

                            boolean sameTrack = item.isSameTrack(playingItem);

                            // A record flagged as downloaded loses the flag when caching is off or
                            // its file is gone. An unflagged record in the DOWNLOADED state either
                            // regains the flag when the file exists, or is reset to NONE.
                            if (activity.cacheService.hasItem(tag))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(tag);
                                if (cacheItem.downloaded)
                                {
                                    boolean cached = cachingEnabled && Audio503490.isCachedLocally(
                                            activity,
                                            cacheItem.fileName
                                    );
                                    if (!cached)
                                    {
                                        activity.cacheService.setDownloadedFlag(tag, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cached = cachingEnabled && Audio503490.isCachedLocally(
                                                activity,
                                                cacheItem.fileName
                                        );
                                        if (cached)
                                        {
                                            activity.cacheService.setDownloadedFlag(tag, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(tag, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued remote, non-live item starts
                                // downloading. A record still marked PLAYING or STREAMING is set
                                // to STOPPED unless it is the service's current track on this
                                // playlist.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!samePlaylist || !sameTrack)
                                    {
                                        activity.cacheService.setStatus(tag, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. A
                            // stopped service leaves the record as the checks above left it.
                            if (samePlaylist)
                            {
                                if (sameTrack)
                                {
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.cacheService.setStatus(tag, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(tag, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setStatus(tag, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected audio service, only the disk reconciliation runs and no
                    // playback states are touched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String tag = item.uri;

                            if (activity.cacheService.hasItem(tag))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(tag);
                                if (cacheItem.downloaded)
                                {
                                    boolean cached = cachingEnabled && Audio503490.isCachedLocally(
                                            activity,
                                            cacheItem.fileName
                                    );
                                    if (!cached)
                                    {
                                        activity.cacheService.setDownloadedFlag(tag, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cached = cachingEnabled && Audio503490.isCachedLocally(
                                                activity,
                                                cacheItem.fileName
                                        );
                                        if (cached)
                                        {
                                            activity.cacheService.setDownloadedFlag(tag, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(tag, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                // No cache service, nothing to update
            }

            Boolean result = new Boolean(updated);
            return result;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;

            // Skipped after cancel, so a cancelled sync does not redraw a list the activity may be
            // tearing down.
            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    private static String getEventName()
    {
        // Yields "audio_event": "Audio" lower-cased is "audio", then the suffix is appended.
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isCachedLocally(Audio503490 activity, String fileName)
    {
        // Short-circuits, so a missing cache service or an empty or null file name gives false
        // without touching the file system.
        return activity.cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(activity.cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * A metadata callback that shows the dialog with the fetched info. On error it keeps the
     * returned HTML in lastBadHtml and shows the dialog without stream info.
     */
    class MetadataListener
            implements MetadataFetchTask.DownloadCallback
    {
        AudioItem item;

        MetadataListener(AudioItem item)
        {
            this.item = item;
        }

        public final void onShoutcastInfo(ShoutcastInfo info)
        {
            Audio503490.this.showTrackInfo(item, info);
        }

        public final void onError(final String html, int errorCode)
        {
            lastBadHtml = html;
            Audio503490.this.showTrackInfo(item, null);
        }
    }

    /**
     * Posted when dialog 3 is prepared with nothing pending. Clearing the fields and removing the
     * dialog on a later pass avoids dismissing the dialog from inside its own prepare call.
     */
    class NoPendingTask
            implements Runnable
    {
        Audio503490 activity;

        NoPendingTask(Audio503490 activity)
        {
            this.activity = activity;
        }

        public final void run()
        {
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }

    /**
     * Posted after a failed fetch. It clears the same state and removes progress dialog 3 without
     * showing any track info.
     */
    class LoadFailedTask
            implements Runnable
    {
        Audio503490 activity;
        AudioItem item;

        LoadFailedTask(Audio503490 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        public final void run()
        {
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }

    /**
     * True for a non-null URL that differs from the last failed stream. Example: after a failed
     * fetch for stream X, a second request for X returns false, and onPrepareDialog shows empty
     * info instead of fetching again.
     */
    private boolean hasNewHtml(String url)
    {
        boolean hasNew = false;
        if (url != null)
        {
            hasNew = !url.equals(lastBadHtml);
        }

        return hasNew;
    }

    /**
     * Managed dialogs: id 2 shows track info and id 3 shows fetch progress. The info view is kept
     * in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
     * Closing dialog 2 by button or cancel clears showingTrackInfo, so it is not reopened after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        LayoutInflater inflater;
        switch (id)
        {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id
                                    )
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            // Indeterminate progress shown while metadata loads. removeDialog(3), used by every
            // completion path, discards the instance so the next showDialog(3) builds a new one.
            case 3:
                {
                    ProgressDialog progressDialog;
                    dialog = (progressDialog = new ProgressDialog(this));
                    progressDialog.setMessage(
                            getString(R.string.getting_track_info)
                    );
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public final void onCancel(
                                        DialogInterface dialog
                                )
                                {
                                    // Cancelling the dialog also cancels a running fetch, so its
                                    // callback cannot open the info dialog afterwards.
                                    if (metadataTask != null)
                                    {
                                        metadataTask.cancel(true);
                                        metadataTask = null;

                                        pendingItem = null;
                                        removeDialog(3);
                                    }
                                }
                            }
                    );
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called before every display of a managed dialog, so the dialog reflects the current field
     * values. For id 2 each section (heading, divider line, text) is shown only when its string is
     * non-empty. For id 3 preparing the dialog is what starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeader != null)
                    {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // post defers the scroll until the view has been laid out with the new
                        // description, so a restored offset is not clamped against an empty
                        // layout.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(
                                    new Runnable() {
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else
                {
                    if (descriptionHeader != null)
                    {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams are queried for stream metadata unless this URI is the last one
                // that failed. In that case the dialog opens at once with empty info.
                if (item.type.isLiveStream())
                {
                    if (hasNewHtml(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener(item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Other items are read by one of two tasks: bundled assets through an asset
                    // file descriptor, and anything else by URI.
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio503490TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;

                        try
                        {
                            // Assets are opened relative to the playlist folder. For example,
                            // folder "music" and URI "a.mp3" open "music/a.mp3"; an empty or
                            // missing folder opens the URI as it is.
                            String filename = item.uri;
                            String subpath = playlist != null ? playlist.folder : null;

                            if (subpath != null && !"".equals(subpath))
                            {
                                filename = subpath + "/" + filename;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[]{assetFd});
                        }
                        catch (IOException e)
                        {
                            // On an open failure the fetch state is cleared and the progress
                            // dialog is removed through a posted LoadFailedTask, so no info dialog
                            // follows.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new LoadFailedTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(listener);

                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }

                }
            }
            else
            {
                // Nothing is pending, for example when recreated after a fetch already finished,
                // so the progress dialog is taken down on a later pass.
                if (uiHandler != null)
                {
                    uiHandler.post(new NoPendingTask(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from the WRITE_SETTINGS screen. The grant is read again through
        // canWriteSettings rather than from resultCode, and the saved request is retried or
        // dropped accordingly.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Execute pending ringtone change
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The callback for live-stream metadata fetches. On error it records the stream URI, not the
     * HTML, so hasNewHtml blocks an immediate refetch of the same stream. While the fetch is still
     * current it only dismisses the progress dialog; otherwise it opens the info dialog without
     * stream info.
     */
    class TrackInfoListener
            implements MetadataFetchTask.DownloadCallback
    {
        AudioItem item;

        TrackInfoListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo info)
        {
            Audio503490.this.showTrackInfo(item, info);
        }

        @Override
        public void onError(String badHtml, int errorCode)
        {
            lastBadHtml = item.uri;
            if (metadataTask != null)
            {
                metadataTask = null;

                if (Audio503490.this.uiHandler != null)
                {
                    Audio503490.this.uiHandler.post(new LoadFailedTask(Audio503490.this, item));
                }
            }
            else
            {
                Audio503490.this.showTrackInfo(item, null);
            }
        }
    }

    /**
     * Fetch state is cleared at once, and the dialog work is posted to the UI thread. A null info,
     * or the very ShoutcastInfo.empty() instance (compared by reference), gives just the item
     * title. Otherwise a song title is added after a blank line, for example "Radio", a blank
     * line, then "Tune". Status lines follow, with a non-zero status shown as online.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        metadataTask = null;
        pendingItem = null;

        if (this.uiHandler != null)
        {
            final ShoutcastInfo shoutcastInfo = info;

            this.uiHandler.post(
                    new Runnable() {
                        public final void run()
                        {
                            removeDialog(3);

                            if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                            {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            else
                            {
                                String lineSeparator = System.getProperty("line.separator");
                                if (shoutcastInfo.getSongTitle().length() > 0)
                                {
                                    trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                            shoutcastInfo.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = item.title;
                                }

                                trackInfoShoutcast =
                                        getString(shoutcastInfo.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline) + lineSeparator +
                                                getString(R.string.metadata_current_listeners,
                                                        shoutcastInfo.currentListeners,
                                                        shoutcastInfo.uniqueListeners) + lineSeparator +
                                                getString(R.string.metadata_peak_listeners,
                                                        shoutcastInfo.peakListeners) + lineSeparator +
                                                getString(R.string.metadata_max_listeners,
                                                        shoutcastInfo.maxListeners) + lineSeparator +
                                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                            }

                            // Artist, album and year are blanked, so those sections of the dialog
                            // are hidden; the description comes from the item, and the scroll
                            // starts at the top.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            Audio503490.this.showDialog(2);

                            hasNewHtml(item.uri);
                        }
                    }
            );
        }
    }

    // Brings the loaded playlist in line with the one the audio service is playing
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // If the service's playlist matches neither the current list nor the loaded one, the
        // method returns without handing anything over. If it is the same list in a different
        // state, the current track is located by the service's own index. When that index
        // disagrees with the service's current item, the item is searched for, then its URI.
        // Example: index 3 disagrees, the item is found at 5, and the loaded list's cursor becomes
        // 5.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null)
                        {
                            currentTrack = loadedPlaylist.indexOf(trackItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = loadedPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentTrack))
                    {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The loaded list takes over the service's playback state, so the adapter shows
                // playing or paused rows correctly.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, so the service then starts from the
            // loaded list at position 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Receives the two SetRingtoneService result actions; neither branch changes any state
            // here.
            if ("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the manager's results. A load or an expansion replaces the local playlist, reapplies
     * the persisted modes, syncs with the service, refreshes the list and icons, and hands the new
     * list to the service only if it was already on the old one. A failed load falls back to
     * expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced, because the check compares the
                // service's list with the old local one.
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio503490_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // The stored modes from preferences override whatever the loaded file carried,
                    // so the menu, icons and list agree.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is saved back to the file; the expanded branch skips
                    // this because expansion was already told to save.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on this list starts the blinking of the current-time text,
                    // as the Paused broadcast would.
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState()
                            == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio503490_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the spinner that expandPlaylist started, whether or not a playlist was
                // returned.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for an unknown status name. Only an expansion error needs
                    // handling here, because it has to end the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped, so the bar keeps showing this list's
            // state.
            if (!isPlayingPlaylist())
            {
                // Not playing current playlist, do nothing
                return;
            }

            if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // While preparing, the title comes from the service, pause is shown, blinking
                    // stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the current time; the
                        // Playing and Preparing branches stop it again.
                        setPlayButtonsVisible(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopTitleBlink();

                        // A real title is blanked when playback stops; a no_track text is left as
                        // it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so the rows' playing or paused marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The service pushes positions here; between pushes progressUpdater polls
                    // while playing.
                    int progress = intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a text that would
                // replace a real title is blanked instead, matching the Stopped branch.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private CacheBinding cacheBinding;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Each tick flips currentTimeView between visible and invisible, so it blinks the elapsed-time
     * text and not the track title. The Paused handlers start it, and stopTitleBlink stops it and
     * restores visibility.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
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
            }
    );
    private boolean titleBlinkVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioService audioService;

    /**
     * On connect: refresh the controls, blink if paused on this list, then reconcile playlists. A
     * non-empty service list that is the same list replaces the local one. An empty or missing one
     * receives the local list. A different non-empty list is left alone. Any pending auto-play or
     * first-track request then runs through playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist())
            {
                boolean isPaused = (audioService.getState() == AudioService.PlaybackState.Paused);
                if (isPaused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                    if (samePlaylist)
                    {
                        // From here the activity and the service share one Playlist object, so
                        // cursor and order changes made by either side are seen by both.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference, which playTrack
            // uses to rebind when it finds serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * Polls the service position once per second while it plays, reposting itself on the seek
     * bar's handler and stopping once isPlaying turns false. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the JSON file. A file older than maxAgeMilliseconds is the
     * manager's concern, and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(
                "com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.action.LOAD",
                null,
                this,
                Audio503490_PlaylistManager.class
        );
        intent.putExtra(
                "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME",
                "Audio503490_playlist.json"
        );
        intent.putExtra(
                "com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds
        );

        startService(intent);
    }
    /**
     * The playlist is handed over through the static setter before the SAVE request, which carries
     * only the file name; the PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev726603.app866499.Audio503490.PlaylistManager.action.SAVE",
                null,
                this,
                Audio503490_PlaylistManager.class
        );
        intent.putExtra(
                "com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME",
                "Audio503490_playlist.json"
        );
        Audio503490_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Hands the whole list to the service and plays its current index, or 0 when there
                // is no playlist.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra(
                                "com.mivorio.dev726603.app866499.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0
                        );
                        intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        Audio503490.getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // When the service is on this list it moves itself to the previous track.
                    // Otherwise only the local cursor moves and the list redraws, and nothing
                    // starts playing.
                    if (isPlayingPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes and confirms the change with a toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on)
                        );
                    }
                    else
                    {
                        setPlaylistMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off)
                        );
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // each new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                            );
                            break;

                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                            );
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                            );
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Both time setters look their view up once and cache it, so calls before the controls exist
     * simply do nothing.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * A single Toast is reused, so rapid mode changes replace its text instead of queueing one
     * toast per tap.
     */
    private Toast toast = null;

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT
                );
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // Recorded before the view lookup, so the text survives into onSaveInstanceState even when
        // no title view exists.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void stopTitleBlink()
    {
        // Blinking may have left the time hidden, so stopping also forces it visible; with no time
        // view found nothing changes.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports activity
     * and the service is on this list. For example, true with the service on another playlist
     * still shows play.
     */
    private void setPlayButtonsVisible(boolean isActiveItem)
    {
        boolean isPlaying = isActiveItem && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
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
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // SHUFFLE only retints and keeps whatever drawable the button has.
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK get the accent tint,
     * and OFF and unknown modes the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;


                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Without a refresh item yet, only the flag is set, and onCreateOptionsMenu expands the
     * spinner later.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // If menu item not created yet, request display in onCreateOptionsMenu
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later onCreateOptionsMenu does not reopen a
        // finished spinner.
        progressWhenReady = false;
    }

    /**
     * The enabled path runs when the service is on this list. A loaded track sets the seek range
     * to its duration, shows the elapsed and total times (-1 shows 0:00), and starts polling while
     * playing. The disabled path resets the bar to the no-track state and redraws the list.
     */
    private void updatePlaybackUi()
    {
        // Look up the seek bar again, the controls may have been recreated
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when the view is not cached, no
                    // status is set, or the status is the no_track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public final void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser
                            )
                            {
                                // Only drags by the user seek, and only on this list; programmatic
                                // progress updates just pass through.
                                if (fromUser && audioService != null)
                                {
                                    if (isPlayingPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            public final void onStartTrackingTouch(
                                    SeekBar seekBar
                            )
                            {
                            }

                            public final void onStopTrackingTouch(
                                    SeekBar seekBar
                            )
                            {
                            }
                        }
                );

                setPlayButtonsVisible(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
