/*
 * Shows an audio playlist in a RecyclerView with transport controls, and drives playback through a
 * bound AudioService. The playlist is either built directly from the track resource arrays or
 * loaded and expanded by the Audio503766_PlaylistManager service. Results reach the activity as
 * local broadcasts, and each handler replaces the playlist field and brings it in line with the
 * service's copy. onStart binds the service and registers three broadcast receivers, and onStop
 * unregisters them and unbinds. Most UI updates test isPlayingPlaylist first. Track info is
 * fetched by background tasks whose callbacks post dialog updates through the handler.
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

public class Audio503766 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Starts as -1, meaning the id has not been fetched yet. onCreate fills it from
     * AppInfo.getAppId, and the share paths use it to look up the app name when no track text is
     * available.
     */
    int appId = -1;

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, registered in
     * onStart. Neither branch changes anything, so delivery only consumes the broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do when the sound was set
            }
            else if ("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do when setting the sound failed
            }
        }
    }

    /**
     * onReceive has no body, so any intent delivered to this receiver is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Request ids for the managed dialogs. showDialog, onCreateDialog and onPrepareDialog all
     * switch on them. GET_INFO shows an indeterminate progress dialog while metadata is fetched,
     * and DISPLAY_INFO shows the collected fields.
     */
    private static final int GET_INFO_DIALOG_ID = 3;
    private static final int DISPLAY_INFO_DIALOG_ID = 2;

    /**
     * Turns AudioService broadcasts into UI changes. onStart registers it for STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and onStop unregisters
     * it, so no updates arrive while the activity is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so playback of another playlist never changes this screen. This also covers the case
            // where the service is not connected yet.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState, and NullPointerException when the STATE extra is missing, so the
                // sender must always include a valid state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState)
                {
                    // While a track is being prepared, updatePlayPauseButtons(true) shows pause,
                    // because the track is about to play. The seek bar and the time are reset to
                    // zero for the new track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast arriving after a restart
                        // looks the view up again before resetting it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)Audio503766.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Clears the title only when it shows something other than the no_track
                        // text, so an existing "no track" label is kept rather than blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reads duration, position and title from the service and
                    // starts the one-second progressUpdater loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // A paused track makes the current time blink. Preparing, Stopped and Playing
                    // all call stopBlink, which ends the blinking and leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Row appearance depends on the playback state, so the whole list is redrawn.
                // recyclerView is expected to have been set in onCreate.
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
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from audioService.getDuration(). A missing extra
                    // counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String position = TimeFormatter.format(seekPosition);
                    setCurrentTime(position);
                }
            }
            else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. Otherwise, while the service
                // is stopped and the title is not already no_track, the new text is replaced by an
                // empty title, so a stopped player never shows a track name.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if (!"com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action))
            {
                // The error text replaces the track title. A broadcast without a message leaves
                // the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the results of the playlist manager service. The playlist itself is not carried in
     * the intent; it is read from the static Audio503766_PlaylistManager.getLastPlaylist, which
     * the manager sets before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This must be worked out before the playlist field is replaced below, because
                // isSamePlaylist compares against the old playlist. It is true when the service has no
                // playlist yet or is playing the previous copy of this one.
                boolean connectToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read from preferences before the field is replaced, so the user's
                // current shuffle and repeat choices override whatever modes the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio503766_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current index and playback state
                    // into the loaded playlist and hands it to the service, before the adapter
                    // shows it. This way the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The playlist is saved straight back, so the file now holds the
                    // preference-based modes applied above.
                    savePlaylist();

                    // connectToService was computed against the old playlist. When it is true, the
                    // new playlist is given to the service again, even if syncServicePlaylist
                    // returned early without handing it over.
                    if (connectToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // The replaced playlist resets the controls through updatePlaybackUi. If the
                    // service is paused on this playlist, the blinking time is restarted.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist was found, for example a file older than the max age
                // passed to loadPlaylist, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the same steps as PLAYLIST_LOADED but does not save, because
                // expandPlaylist asks the manager to save after expanding. The refresh animation
                // stops whether or not a playlist was returned.
                boolean connectToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio503766_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (connectToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name. valueOf throws if the name is not
                // a constant, so only a null status is skipped.
                String errorStatus = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
                if (errorStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    // Only a failed expansion changes the UI, by stopping the refresh spinner.
                    // Save and load errors are consumed with no visible effect.
                    switch (status)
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

    // Brings the given playlist in line with the one the service is playing and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a playlist to hand over, so callers can pass the
        // result of getLastPlaylist unchecked.
        if (audioService == null || newPlaylist == null)
        {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // When the service's playlist is not equal to this activity's playlist field, its
            // position is copied into newPlaylist, but only if it is the same playlist by isSamePlaylist.
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }
                // Example: the service's playlist is at index 3 and its item 3 equals the
                // service's current item, so 3 is kept. If the two disagree, the current item is
                // searched for in newPlaylist, first by equality and then by uri. If it is found
                // at 5, that index is used; if it is not found, -1 fails isValidIndex and
                // newPlaylist keeps its own index.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1)
                        {
                            // No exact match, so look it up by its uri
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        currentIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(currentIndex))
                {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The service state is copied even when the playlists already match, so
            // newPlaylist.playbackState always reflects the service whenever the service has a
            // playlist.
            newPlaylist.playbackState = audioService.getState();
        }

        // Reached when the service had no playlist, or after the index and state were carried
        // over. startPosition is reset to 0 every time the playlist is replaced, here and in the
        // other setPlaylist calls.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can outlive
     * an unbind between onStop and onStart. Binding is asynchronous, which is why nearly every use
     * checks it for null first.
     */
    private AudioService audioService;
    /**
     * Both are set by cacheConnection when the cache service connects. When audioCacheService is
     * null, the context menu cache actions start AudioCacheService with an intent instead of
     * calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private CacheBinding pendingTask;

    /**
     * True when the track arrays need expanding through the playlist manager. It chooses between
     * the load/expand path and the direct build in onCreate, gates the reloads in onRestart and
     * the save in onStop, and is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate. While it is true, refreshAdapter or onServiceConnected starts track
     * 0, and it is then cleared.
     */
    private boolean startFromBeginning;
    /**
     * Set true when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh-animation request made while no refresh menu item existed.
     * onCreateOptionsMenu starts the animation when it sees this flag, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * These fields hold the state of the track info dialog. onSaveInstanceState writes them and
     * onCreate reads them back, so the dialog text survives recreation and onPrepareDialog can
     * fill the views again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the uri of the last live stream whose metadata lookup returned nothing. It is written
     * in the fetch callback and compared in shouldFetchInfo, and it is saved across recreation.
     */
    volatile String lastBad7Html;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog restores it, and each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for DISPLAY_INFO_DIALOG_ID and kept so that onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched; a non-null value means a lookup is in progress. It is
     * parcelled into the saved state, and onCreate treats its presence as a pending info dialog.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and callbacks clear it once the task has reported.
     */
    MetadataTask metadataTask;
    /**
     * The title and seek bar views are looked up lazily. onStop nulls both, so each is found again
     * in the next layout pass through updatePlaybackUi or setTrackTitle.
     */
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcast;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Null until onCreateOptionsMenu runs, and null when the refresh item was removed.
     * startRefreshAnimation then only records a request instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    private CacheRefreshTask cacheRefreshTask;
    protected RecyclerView recyclerView;
    /**
     * The playlist the activity shows. Manager broadcasts replace it, and onServiceConnected
     * replaces it with the service's own instance when both are the same playlist.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is compared with the no_track string to decide
     * when a title may be overwritten, and it is saved across recreation.
     */
    private String statusText;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares the one helper.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return (helper.isParentReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of possible parent activities come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Together these remember a ringtone, notification or alarm request (action 1, 2 or 3 and the
     * list position) across permission and settings dialogs. -1 means nothing is pending. The
     * action also serves as the request code passed to requestPermissions.
     */
    private int pendingAction = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    private static String buildEventName()
    {
        // Yields "audio_event". Callers in this class do not keep the result.
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio503766_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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

    /**
     * Builds the screen and decides where the playlist comes from. It restores the saved dialog,
     * title and menu state, then either builds the playlist at once or asks the manager to load or
     * expand it. The service binding and the receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503766_activity_title);

        // The controls are inflated into the stub. Passing NO_ID leaves the inflated root with the
        // id from the music_controls layout instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control routes to this activity's onClick. A button the layout lacks is skipped, so
        // a reduced layout still works.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide the recycler view: later code calls methods on it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
        {
            appId = AppInfo.getAppId(this);
        }

        // True when an info dialog was open or a lookup was running. In that case loadPlaylist
        // gets a max age of 0 instead of a day.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored directly, before any broadcast arrives, so the screen keeps
            // its text across rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // AutoPlayTrack is read only on a fresh start, so a rotation never starts the same track
        // again. -1 means no track was requested.
        Intent extras = getIntent();
        if (extras != null && savedInstanceState == null)
        {
            autoPlayTrack = extras.getIntExtra("AutoPlayTrack", -1);
            extras.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;
        // When the manager is idle, this starts a load or builds the playlist directly. When it is
        // busy, the running job's result arrives through the PlaylistManagerReceiver registered in
        // onStart.
        if (!Audio503766_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503766_track_types, R.array.Audio503766_track_files);
            if (playlistExpandable)
            {
                // The refresh action is offered only for expandable playlists. The max age passed
                // to loadPlaylist is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                needRefreshAction = true;
                // Accept a saved playlist up to a day old
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 24L * 60 * 60 * 1000 : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four track arrays,
                // with no manager involved. The service receives it later, in onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio503766/playlist_866499_726603_503766";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio503766_track_files, R.array.Audio503766_track_titles, R.array.Audio503766_track_descriptions, R.array.Audio503766_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the flags are computed here. After a
            // recreation they come from the saved state instead.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio503766_track_types, R.array.Audio503766_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio503766_PlaylistManager.isExpanding(this))
            {
                // The playlist is still being expanded, so restart the refresh animation
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded once, at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int buttonTextColor)
    {
        // -1 means "derive from the theme". Since -1 is also the int value of opaque white,
        // passing white takes the theme path too. When the attribute does not resolve (id 0),
        // primaryColor keeps its previous value.
        if (buttonTextColor == -1)
        {
            int rsrcId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Pick a color that contrasts the toolbar color
            if (rsrcId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, rsrcId));
            }
        }
        else
        {
            primaryColor = buttonTextColor;
        }

        // Without a resolvable toolbar theme, the secondary color equals the primary color.
        secondaryColor = primaryColor;
        int rsrcId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (rsrcId != 0)
        {
            Context blendColor = ThemeUtils.getThemedContext(this, rsrcId);
            secondaryColor = ThemeUtils.getInactiveColor(blendColor, primaryColor);
        }

        // The transport buttons, title and times get the primary color, and the shuffle and repeat
        // indicators the secondary one. updateShuffleIcon and updateRepeatIcon later recolor the
        // indicators for the active mode.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 leaves the background alone. The text color is passed on either way, and
        // -1 again means theme colors.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onStart()
    {
        // The player type preference is re-read on every start.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a start during a pending bind does not bind twice.
        // serviceBinding is set before bindService, so onStop unbinds even when the connection has
        // not completed yet.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev726603.app866499.audio.action.START", null, Audio503766.this, AudioService.class);
            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start-stop cycle registers it exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, audioService is normally null and this shows the idle "no
        // track" state. onServiceConnected calls it again with real data.
        updatePlaybackUi();
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An expanded status re-expands, a
        // saved status reloads with a one-day max age, and any other status is left alone.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio503766_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60 * 60 * 1000);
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

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the scroll position, playback state and current track in the activity's
        // preferences before the activity can be stopped or killed.
        savePlaylistState();

        retainingInstance = false;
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

        // The save is skipped while the manager is saving or expanding; an expansion started by
        // expandPlaylist already saves when it finishes.
        if (playlistExpandable && !Audio503766_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancels the cache refresh task; onPostExecute checks isCancelled, so a cancelled run
        // does not touch the list.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Both flags are reset so the next onStart binds again. The audioService reference itself
        // is kept until onDestroy.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulled so these views are looked up again after restart. This also ends the
        // progressUpdater loop, which stops reposting when seekBar is null.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // A still-running lookup is cancelled so its callback cannot post a dialog to a destroyed
        // activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        // The service reference is dropped before super.onDestroy.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is going through a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is stored only when a lookup is in progress. Its presence in the bundle is what
        // makes onCreate treat the info dialog as pending.
        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing. Otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. It is seeded through
     * setLastPlaylist with an empty playlist carrying the path, source, modes and activity class.
     * The array ids and file name travel as extras, and SAVE_AFTER_EXPANDING makes the manager
     * write the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist()
    {
        final String PLAYLIST_FILENAME = "Audio503766_playlist.json";
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio503766_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio503766/playlist_866499_726603_503766";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio503766_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503766_track_files);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503766_track_titles);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503766_track_descriptions);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503766_track_types);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, and passes the new playlist to it on later calls. It then scrolls to the listIndex
     * saved by savePlaylistState, default 0. Finally it may start a pending auto-play, which needs
     * both a playlist and a service.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503766));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }


        if (playlist == null || audioService == null)
        {
            return;
        }
        // && binds tighter than ||, so the track starts when the service is stopped, or when it is
        // paused on a different playlist. If the service is paused on this same playlist, nothing
        // starts, but autoPlayTrack is still cleared.
        if (autoPlayTrack >= 0)
        {
            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                audioService.isPaused() && !same)
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (startFromBeginning)
        {
            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                audioService.isPaused() && !same)
            {
                playTrack(0);
            }
        }
        else
        {
            return;
        }
        startFromBeginning = false;
    }

    /**
     * -1 means no pending auto-play. The AutoPlayTrack intent extra sets it, and refreshAdapter or
     * onServiceConnected consumes it.
     */
    private int autoPlayTrack = -1;

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored, for example RecyclerView.NO_POSITION, which is -1.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The position indexes both the playlist and the adapter. Nothing plays when the adapter has
     * no item there or the service is not connected. The service gets this playlist with auto-play
     * off and a play intent carrying the index. If the binding was lost, it is re-established with
     * the same intent; otherwise the controls are refreshed at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent play = new Intent(audioService.getPlayAction(), null, Audio503766.this, audioService.getClass());
                play.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
                startService(play);
                // Nulled so the next setTrackTitle looks the title view up again.
                titleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(play, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file holds the shuffle and repeat modes. It is separate from
        // getPreferences, which holds the list position and track state.
        return getSharedPreferences("com.mivorio.dev726603.app866499.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores its name under
     * REPEAT_MODE for getRepeatMode. commit writes synchronously. The toast appears only for a
     * non-empty message, so menu selections pass null and stay silent.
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
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Only SHUFFLE reorders anything here; switching to SEQUENTIAL just sets the mode field on
     * both playlists. The mode name is stored under PLAYLIST_MODE and read back by getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's copy is shuffled only when hasSameOrder says it differs from this
                // activity's playlist, which was already shuffled above.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * getString returns the OFF default when nothing is stored, and valueOf never returns null, so
     * the playlist, service and OFF fallbacks are reached only when getPrefs returns null. A
     * stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
        return (repeatMode);
    }

    /**
     * Works like getRepeatMode: the stored name is used, with SEQUENTIAL when none is stored, and
     * the other fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, with NO_POSITION (-1) saved as 0, plus the playback
     * state name and the current index, which may itself be -1. Nothing is written when there is
     * no layout manager.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor prefsEdit = preferences.edit();
                if (prefsEdit != null)
                {
                    prefsEdit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * While true, the share item is pinned to the action bar with the share icon; otherwise it is
     * removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the Share menu
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set. A spinner requested before
        // the menu existed (startProgressWhenReady) starts now. When the item is removed,
        // refreshMenuItem becomes null, and later requests are only recorded.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle radio item that matches the stored mode: SEQUENTIAL checks the off
        // item and any other mode checks the on item. Because this runs each time the menu opens,
        // it reflects changes made with the indicator buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The off item is the default, so a mode outside the three cases checks off.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(repeatModeId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The shuffle cases leave handled false, so after the mode is applied the item is also
        // passed to super.onOptionsItemSelected. The repeat cases act only when a playlist exists.
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The list position is saved before the rebuild.
                savePlaylistState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always shows the no_current_track message, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
            {
                String message = "";
                // Text comes from the first available source: the service's loaded track (its
                // title, unless it is no_track), then the activity's current item via
                // describeTrack, then the app name. In the service path the uri is appended after
                // the formatted text. Example: title "Song" with a remote uri u gives
                // listening_to("Song") + " " + u. The service path is taken even when the service
                // is playing another playlist.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (message.length() > 0)
                            {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, appId);
                    message = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * This is true only when the service is playing this activity's playlist by isSamePlaylist. Most
     * controls here branch on it.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid position or a missing playlist leaves the menu empty. The group id encodes
        // the action and the item id carries the list position, and onContextItemSelected decodes
        // both.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // hasPhone also returns true when no TelephonyManager is available.
        if (ringtoneEnabled && hasPhone())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelClickListener)
    {
        // The same listener handles both buttons and tells them apart by buttonId. The cancel
        // listener covers back or outside taps, which press neither button.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonClickListener)
            .setNegativeButton(android.R.string.cancel, buttonClickListener)
            .setOnCancelListener(cancelClickListener)
            .create()
            .show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position set in onCreateItemContextMenu. -1 goes to the
        // superclass.
        int itemListIndex = item.getItemId();
        if (itemListIndex == -1)
        {
            return (super.onContextItemSelected(item));
        }

        int id = item.getGroupId();
        switch (id)
        {
            // Both cache actions apply only to remote items that are not live streams; any other
            // item leaves the switch without acting.
            case 11: // Cache and play
            case 12: // Cache
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemListIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (id == 11)
                        {
                            // Each PendingIntent gets its own request code from IdGenerator.next.
                            // PendingIntents are matched on request code and intent filter, not on
                            // extras, so the two intents here, and those from earlier requests,
                            // stay distinct. The play intent carries the playlist id, the manager
                            // prefix and a load intent, which lets the service reload this
                            // playlist from its file once the download has finished.
                            int requestCode = IdGenerator.next();

                            // Intent that starts playback once the download has finished
                            Playlist playlist = this.playlist;
                            String trackTitle = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", itemListIndex);
                            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX", Audio503766_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", trackTitle);
                            }

                            Intent loadPlaylistIntent = Audio503766_PlaylistManager.createLoadIntent(this, "Audio503766_playlist.json");
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            intent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                            PendingIntent servicePendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (servicePendingIntent != null)
                            {
                                // When the cache service is bound it is called directly; otherwise
                                // a DOWNLOAD intent carries the same play PendingIntent with
                                // AUTOPLAY set.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, servicePendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent =
                                        new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", servicePendingIntent);
                                    startService(cacheIntent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // A plain download has the same bound-or-intent choice, with AUTOPLAY
                            // false and no play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent intent =
                                    new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: // Cancel caching
            {
                // Cancelling works only while the cache service is bound; there is no intent path
                // for it.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemListIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14: // Play
            case 15:
            {
                playTrack(itemListIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: // Pause the current track
            {
                // Pauses only when the row is the current track of the playlist the service is
                // playing; any other row does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemListIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: // Stop the current track
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemListIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: // Rewind to the start
            {
                // For the current track of the playing playlist, the player seeks to 0 and the
                // cached progress is reset. For any other row, only the cached progress is reset,
                // and only if the cache service is bound. The list is redrawn only when something
                // changed.
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemListIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(itemListIndex), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(itemListIndex), 0);
                        refresh = true;
                    }
                    if (refresh)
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
            case 19: // Delete the cached file
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemListIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                        else
                        {
                            Intent intent =
                                new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog starts the lookup
            // from gettingTrackItem.
            case 6: // Track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemListIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(GET_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            case 1: // Ringtone
            case 2: // Notification sound
            case 3: // Alarm sound
            {
                // A disabled option ends the action. Example: group 2 with notificationEnabled
                // false does nothing. Otherwise, without permission to write system settings, the
                // user is first sent through requestWriteSettings.
                if (!ringtoneEnabled && id == 1)
                {
                    break;
                }
                if (!notificationEnabled && id == 2)
                {
                    break;
                }
                if (!alarmEnabled && id == 3)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    handleRingtoneRequest(id, itemListIndex);
                }
                else
                {
                    requestWriteSettings(id, itemListIndex);
                }
                break;
            }
            case 4: // Share
            {
                // Builds the share text with describeTrack and falls back to the app name. A
                // missing item or playlist shows a toast instead of sharing.
                if (!shareEnabled)
                {
                    break;
                }

                Intent intent = null;
                if (playlist != null)
                {
                    String message;
                    AudioItem audioItem = playlist.getItem(itemListIndex);
                    if (audioItem != null)
                    {
                        message = describeTrack(audioItem);
                        if (message.length() == 0)
                        {
                            String appName = AppInfo.getAppName(this, appId);
                            message = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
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
                break;
            }
            default:
                return (super.onContextItemSelected(item));
        }

        // Every handled group returns true, including cases where a check stopped the action.
        return (true);
    }

    /**
     * Remembers the request, then needs external storage write permission. The action code (1, 2
     * or 3) is the permission request code, which onRequestPermissionsResult switches on. With the
     * permission already granted it applies the sound at once and clears the pending state;
     * otherwise it asks, showing an explanation first when the platform recommends one.
     */
    private void handleRingtoneRequest(int action, int index)
    {
        this.pendingAction = action;
        this.pendingIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int buttonId)
                        {
                            switch (buttonId)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The field is read when the button is clicked, not when the
                                    // dialog was built.
                                    int dlgPendingAction = pendingAction;
                                    ActivityCompat.requestPermissions(Audio503766.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, dlgPendingAction);
                                    break;
                                }
                                default:
                                {
                                    pendingAction = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingAction = -1;
                            pendingIndex = -1;
                        }
                    }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            return;
        }
        switch (action)
        {
            case 1:
            {
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingAction = -1;
        pendingIndex = -1;
    }

    /**
     * The request code is the action from handleRingtoneRequest. Only one permission is requested,
     * so grantResults[0] decides, and an empty array counts as denied. The pending request is
     * cleared after every result, including codes this method does not recognize.
     */
    @Override
    public void onRequestPermissionsResult(int action, String[] permissions, int[] grantResults)
    {
        switch (action)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(action, permissions, grantResults);
                break;
            }
        }
        pendingAction = -1;
        pendingIndex = -1;
    }

    /**
     * Keeps the request pending and asks the user to open the write-settings screen for this
     * package. Request code 50 brings the answer back through onActivityResult, which resumes the
     * request. Negative or cancel clears it.
     */
    private void requestWriteSettings(int action, int index)
    {
        this.pendingAction = action;
        this.pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int buttonId)
                {
                    switch (buttonId)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default:
                        {
                            pendingAction = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingAction = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * Writing system settings needs a runtime grant from API 23 (M) onward; older versions count
     * as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }
        else
        {
            return (true);
        }
    }

    /**
     * Called from metadata callbacks. The task and item fields are cleared at once, and the dialog
     * work is posted to the handler. The title gets two line breaks and the song title when the
     * stream reports one. The status line reads online when status is non-zero. Artist, album and
     * year are blanked, because streams provide none.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GET_INFO_DIALOG_ID);
                    // The comparison with empty() is by reference, not by content.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcast = new StringBuilder();
                        shoutcast.append((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcast.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DISPLAY_INFO_DIALOG_ID);
                    shouldFetchInfo(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null uri or for the uri stored in lastBad7Html. Only one uri is
     * remembered. Example: stream A comes back empty, so A is skipped next time; if stream B later
     * comes back empty, A is fetched again.
     */
    private boolean shouldFetchInfo(String uri)
    {
        return (uri != null && !uri.equals(lastBad7Html));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Each id's dialog is created once and reused by showDialog until removeDialog discards
        // it. The info dialog keeps trackInfoView for onPrepareDialog, and closing it by OK or
        // cancel clears showingTrackInfo so it is not shown again after recreation.
        switch (id)
        {
            case DISPLAY_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GET_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling cancels the task and removes the dialog, so the next showDialog
                    // builds a fresh one. If no task is running at that point, the dialog stays
                    // cached.
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(GET_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return(dialog);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // Runs on every showDialog, so the dialog always shows the current fields, including after
        // recreation.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DISPLAY_INFO_DIALOG_ID:
                // The views are filled only while showingTrackInfo is set. Each section's heading,
                // divider line and text are shown or hidden together, depending on whether that
                // field is non-empty. A missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                TextView descriptionText;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);

                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast details
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // the saved offset applies to the text's final height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                }
                break;
            case GET_INFO_DIALOG_ID:
                // The lookup starts here rather than in onCreateDialog, so every showing,
                // including one after recreation with a restored gettingTrackItem, starts a fetch.
                // Live streams use MetadataFetchTask unless shouldFetchInfo refuses, assets use
                // AssetMetadataTask, and other items use StreamInfoTask.
                final AudioItem item = gettingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (shouldFetchInfo(item.uri))
                        {
                            gettingTrackItem = item;
                            MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback()
                            {
                                @Override
                                public void onError(String html, int code)
                                {
                                }

                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info)
                                {
                                    // A null or empty result records the stream in lastBad7Html
                                    // and still opens the dialog, with the title and description
                                    // only.
                                    if (info == null || info == ShoutcastInfo.empty())
                                    {
                                        // Remember the stream so it isn't queried again
                                        lastBad7Html = item.uri;
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                    else
                                    {
                                        showTrackInfo(item, info);
                                    }
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        gettingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                // The dialog is filled from the item's title and description and
                                // the tags read, with the fields the file lacks cleared.
                                metadataTask = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(GET_INFO_DIALOG_ID);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = info != null && info.album != null ? info.album : "";
                                            trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                                            trackInfoYear = info != null && info.year != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DISPLAY_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset names are relative to the playlist folder. For example, folder
                        // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                        // uses the uri unchanged.
                        if (item.isAsset())
                        {
                            AssetMetadataTask mt = new AssetMetadataTask(listener);
                            metadataTask = mt;
                            try
                            {
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetName = folder + "/" + assetName;
                                }
                                mt.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Any item that is neither a live stream nor an asset is read from its
                            // uri in the background.
                            StreamInfoTask remoteTask = new StreamInfoTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to look up, the progress dialog is removed through a posted
                    // call instead of during this prepare callback.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GET_INFO_DIALOG_ID);
                            }
                        });
                    }
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettings. If writing is now allowed and a
        // request is pending, it resumes, and handleRingtoneRequest may still ask for storage
        // permission; otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingAction != -1 && pendingIndex != -1)
                {
                    handleRingtoneRequest(pendingAction, pendingIndex);
                }
            }
            else
            {
                pendingAction = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device reporting PHONE_TYPE_NONE has no telephony, so ringtones are refused. A missing
        // TelephonyManager counts as having a phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * These flags gate the context menu entries when it is built and are checked again when an
     * entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * External storage must be mounted. Invalid indexes, live streams, and ringtones on devices
     * without telephony are refused with a toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type, and reports back to SetRingtoneReceiver.
     */
    private void setAsSound(int listIndex, int rtType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(rtType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && rtType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", rtType);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(rtType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value. Every
     * caller in this class passes one of the three.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return (getString(R.string.ringtone));
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return (getString(R.string.notification_sound));
            }
            case RingtoneManager.TYPE_ALARM:
            {
                return (getString(R.string.alarm_sound));
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Builds a share text from the title and any non-empty details. For example, title "Song" with
     * details "A", empty, "C" gives "Song (A, C)", plus " " and the uri when isRemote is true. With
     * no title the uri is used alone. A non-empty result is wrapped in the listening_to string;
     * an empty one is returned as is.
     */
    private String describeTrack(AudioItem item)
    {
        String msg = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            msg = item.title;
            if (hasAlbum || hasArtist || hasYear)
            {
                msg += " (";
                if (hasAlbum)
                {
                    msg += album;
                    if (hasArtist)
                    {
                        msg += ", " + artist;
                    }
                    if (hasYear)
                    {
                        msg += ", " + year;
                    }
                }
                else if (hasArtist)
                {
                    msg += artist;
                    if (hasYear)
                    {
                        msg += ", " + year;
                    }
                }
                else if (hasYear)
                {
                    msg += year;
                }
                msg += ")";
            }
            if (item.isRemote())
            {
                if (msg.length() > 0)
                {
                    msg += " ";
                }
                msg += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0)
        {
            msg = item.uri;
        }
        // Unlike the service path in the share menu, the uri here sits inside the listening_to
        // formatting.
        return (msg.length() > 0 ? getString(R.string.listening_to, msg) : msg);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // The service is always handed this playlist before playing. The current index is
                // sent as is, which can be -1; 0 is used when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent play = new Intent(audioService.getPlayAction(), null, Audio503766.this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", currentIndex);
                    play.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                    startService(play);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pause = new Intent(audioService.getPauseAction(), null, Audio503766.this, audioService.getClass());
                    startService(pause);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null, Audio503766.this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist, it moves the track itself. Otherwise only
                // the local pointer moves and the list is redrawn, and nothing starts playing.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio503766.this, audioService.getClass());
                    startService(intent);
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio503766.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String message = getString(R.string.audio_shuffle_is_on);
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, message);
                }
                else
                {
                    String message = getString(R.string.audio_shuffle_is_off);
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, message);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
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
                }
            }
        }
    }
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop clears both, and onServiceDisconnected clears only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding= false;

    /**
     * Expands the refresh item's action view to show progress. Without the item, the request is
     * stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even when no menu item exists, so a stopped refresh does not
     * restart later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private int displayRotation = -1;

    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on every call, and nothing is updated when the layout
        // lacks it.
        seekBar = (SeekBar)Audio503766.this.findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Live values are shown only while the service plays this playlist. The maximum is the
        // track duration, a position of -1 shows 0:00, and while playing the one-second
        // progressUpdater loop is posted. The title is refreshed when no title view is cached or
        // the title is unset or no_track.
        if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded())
            {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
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
            // The listener is replaced on each call. A user drag seeks on every progress change,
            // not on release, and the time label follows even when the service plays another
            // playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            String position = TimeFormatter.format(progress);
                            setCurrentTime(position);
                        }
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // In the idle state, the seek bar is disabled, times read 0:00, the title is no_track,
            // blinking stops and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved file, accepting it only if it is younger than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        final String PLAYLIST_FILENAME = "Audio503766_playlist.json";
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.action.LOAD", null, Audio503766.this, Audio503766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is published through the static setLastPlaylist before SAVE is sent.
     */
    private void savePlaylist()
    {
        final String PLAYLIST_FILENAME = "Audio503766_playlist.json";
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503766.PlaylistManager.action.SAVE", null, Audio503766.this, Audio503766_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio503766_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Example: playing is true but the service plays
     * another playlist, so play is shown.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button only shows while this activity's playlist is playing
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Color.WHITE is 0xFFFFFFFF; subtracting 0x20000000 gives 0xDFFFFFFF, which is white at alpha
     * 223 of 255 (about 87%).
     */
    private int primaryColor = Color.WHITE - 0x20000000;
    private int secondaryColor = Color.WHITE - 0x20000000;

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
        {
            return;
        }
        // SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL sets the
        // shuffle drawable and the dimmer secondary tint.
        switch (shuffleMode)
        {
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null)
        {
            return;
        }
        // ONE_TRACK and ALL_TRACKS use the primary color, and OFF the secondary. In ALL_TRACKS the
        // second setColorFilter call replaces the first filter, so the icon ends up in
        // primaryColor.
        switch (repeatMode)
        {
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int accentColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
                repeatButton.setColorFilter(accentColor);
                repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored. Otherwise the one Toast is created on first use and
        // its text replaced each time.
        if (message == null || message.length() <= 0)
        {
            return;
        }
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

    private void setTotalTime(String time)
    {
        // The view is found on first use. If the layout lacks it, the call does nothing.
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

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view is missing, so the saved state and the
        // no_track checks still see the latest text.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread.
     * Metadata callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current time between visible and invisible; the tick interval is set
     * inside BlinkTimer. stopBlink leaves the time visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlink()
    {
        // If the current time view has not been found yet, the timer is not stopped either.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True if the cached file with the given file name exists
    private boolean hasCachedFile(String fileName)
    {
        // The name is resolved to a path through the cache service, and an empty or null name
        // counts as no file.
        return (audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getLocalPath(fileName)).exists());
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player's state,
     * on a background thread. owner must be set before execute, because the task reaches all
     * activity state through it. The result reports whether any record changed, and onPostExecute
     * then redraws the list. Every loop checks isCancelled, so onStop's cancel ends the pass
     * early.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio503766 owner;
        @Override
        protected Object doInBackground(Object[] unused)
        {
            boolean playlistUpdated = false;
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // The cache settings are read once per run.
                final boolean keepDownloadsOnCacheClear = CacheSettings.isCacheEnabled();
                final boolean reCacheOnCacheClear  = CacheSettings.isAutoDownload();
                if (owner.audioService != null)
                {
                    boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, every item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int index = 0, count = owner.playlist.size(); index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem ci = owner.audioCacheService.getCacheItem(uri);
                                // A record flagged as downloaded loses the flag when caching is
                                // off or its file is gone. Example: with isCacheEnabled false,
                                // every downloaded item is cleared.
                                if (ci.downloaded)
                                {
                                    boolean cacheValid = keepDownloadsOnCacheClear && owner.hasCachedFile(ci.fileName);
                                    if (!cacheValid)
                                    {
                                        owner.audioCacheService.setDownloadedFlag(uri, false);
                                        playlistUpdated = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheValid = keepDownloadsOnCacheClear && owner.hasCachedFile(ci.fileName);
                                    if (cacheValid)
                                    {
                                        owner.audioCacheService.setDownloadedFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistUpdated = true;
                                }
                                // The state comes from the record fetched before the updates
                                // above.
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, queued remote non-live items are
                                // requested again.
                                if (reCacheOnCacheClear && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // An item marked as playing that isn't the current track is stale
                                    if (!playingPlaylist || !isCurrentTrack)
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistUpdated = true;
                                    }
                                }
                            }

                            // The current track's record follows the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. When the player is
                            // neither, continue skips it without marking a change.
                            if (playingPlaylist && isCurrentTrack)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }
                                playlistUpdated = true;
                            }
                        }
                    } // for
                }
                else
                {
                    // Without the service no track can be playing, so only the cache flags are synced
                    for (int index = 0, count = owner.playlist.size(); index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem ci = owner.audioCacheService.getCacheItem(uri);
                                // continue skips items that need no change, so playlistUpdated is
                                // set only for real updates.
                                if (ci.downloaded)
                                {
                                    boolean cacheValid = keepDownloadsOnCacheClear && owner.hasCachedFile(ci.fileName);
                                    if (!cacheValid)
                                    {
                                        owner.audioCacheService.setDownloadedFlag(uri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheValid = keepDownloadsOnCacheClear && owner.hasCachedFile(ci.fileName);
                                    if (cacheValid)
                                    {
                                        owner.audioCacheService.setDownloadedFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                playlistUpdated = true;
                            }
                        }
                    } // for
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }
            return (new Boolean(playlistUpdated));
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            // doInBackground always returns a Boolean, so the unboxing has a value.
            Boolean playlistUpdated = (Boolean)result;
            if (!isCancelled() && playlistUpdated && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service is taken from the binder's serviceRef. Bound state is recorded and the
            // UI refreshed before the playlists are compared.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Adopt the service's playlist when it is the same one, otherwise hand ours to the service
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this activity's playlist, with
                // auto-play off. When both are the same playlist, the activity adopts the
                // service's instance, so both share one object and the adapter shows the service's
                // order and index. A different non-empty playlist is left with the service.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending auto-play track or start-from-beginning request, which may have waited
                // for the connection, is carried out here and cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning)
                {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // The icons are refreshed from preferences now that the service's modes can also be
            // read.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // After connecting, the cache service switches to the shared audio_cache.dat and
            // merges in this activity's Audio503766_cache.dat records.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio503766_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The pending cache task is dropped along with the connection.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Reposts itself every 1000 ms while the service is playing. The loop ends when playback
     * stops, the service reference is gone, or onStop has nulled seekBar. A position of -1 is
     * passed to setProgress, which ProgressBar clamps into its range, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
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
                        String currentPosition = TimeFormatter.format(position);
                        setCurrentTime(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
