/*
 * Drives a screen that lists a fixed set of audio tracks and controls their playback through a
 * bound AudioService. onCreate builds the playlist at once from resource arrays or, when
 * Playlist.isExpandable says so, asks Audio503732_PlaylistManager to load or expand it, and the
 * result returns as a local broadcast that replaces the playlist and the adapter's list. onStart
 * binds the service and registers three local receivers, and onStop undoes both. Row context menus
 * offer playback, sharing, cache downloads, track info through async fetches and dialogs, and
 * setting a track as a system sound behind permission steps.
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
import android.widget.AdapterView;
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
 * Listens for clicks on the transport buttons itself and receives row taps and row context-menu
 * creation from PlaylistAdapter, so playback commands start in this class and reach AudioService
 * as started-service intents.
 */
public class Audio503732 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Stays -1 until onCreate resolves it once through AppInfo.getAppId; it is used to name the
     * app in the fallback share text.
     */
    int appIdentifier = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both tints start as the same translucent white and are recomputed by applyToolbarColors.
     * Controls that are on, and an enabled shuffle or repeat icon, use activeColor; shuffle and
     * repeat in their off modes use inactiveColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioServiceBound turns true in onServiceConnected and false on disconnect or in onStop;
     * audioServiceBinding marks a bindService call made but not yet undone. onStart binds only
     * when both are false and onStop unbinds when either is true, so each bind is matched by one
     * unbind.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Set and cleared by cacheServiceConnection to follow the cache service's connection.
     */
    private boolean cacheBound;
    /**
     * These flags gate the ringtone, notification, alarm and share rows of the context menu and
     * whether share appears as a toolbar action; each starts true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the paused-state blink: blinkHelper's runnable flips it on each tick and shows or
     * hides the current-time text from it.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so showTrackInfo and the asset error path
     * post their dialog work back to that thread through it.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with R.string.no_track to decide when the shown title may be
     * replaced.
     */
    private String statusText;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is read only
     * on a fresh start, then consumed and reset to -1 by whichever of refreshAdapter and
     * onServiceConnected first has both a playlist and a service, so the track is started once.
     */
    private int autoPlayTrack = -1;
    private static boolean firstLaunch = true;
    /**
     * Text for the track-info dialog (id 2). showTrackInfo fills these, onPrepareDialog shows each
     * non-empty one as a section, and they go into the saved bundle so a dialog open during
     * rotation comes back with the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * bundle, and a restored non-null value makes onCreate pass a cache age of 0 to loadPlaylist;
     * onPrepareDialog for dialog 3 reads it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. onDestroy and the progress dialog's cancel listener cancel it,
     * the fetch callbacks read its cancelled state to drop late results, and showTrackInfo clears
     * it.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last item whose fetch returned null. isNewTrackInfo compares against it so a live
     * stream that just failed is shown with empty info instead of being fetched again. volatile
     * makes a write from a callback thread visible to readers on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for a playlist built by Audio503732_PlaylistManager
     * rather than straight from resources; such a list is loaded from, expanded into and saved to
     * Audio503732_playlist.json, and it enables the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both a playlist and a bound service exist starts track 0 if the
     * service is stopped, or paused on another list. onCreate clears it and each auto-play path
     * clears it after use.
     */
    private boolean reloadPending;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs when the activity is torn down
     * for a configuration change, until the next onPause.
     */
    private boolean leavingForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in the options menu, or null before the menu exists or after it was
     * removed. showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction is called before refreshMenuItem exists; onCreateOptionsMenu then
     * expands the item. Saved in the bundle under StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable and is
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the track-info dialog is dismissed with OK or cancelled;
     * onSaveInstanceState reads it to capture the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the recycler. It is null while the manager is still loading, and after
     * onServiceConnected or a manager broadcast it may be the very instance the service holds, so
     * index and mode changes made here then reach the service too.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheSyncHelper;
    /**
     * Pending system-sound request: permissionRequestCode is 1, 2 or 3 for ringtone, notification
     * or alarm, and permissionTrackIndex is the row; -1 in both means none. They carry the request
     * across the permission dialog and the system settings screen, and each ending path resets
     * them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of parent activity classes come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503732_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the controls and list, restores dialog and menu state from the bundle, and starts
     * getting a playlist. The playlist comes either synchronously from resources or later through
     * PlaylistManagerReceiver, which onStart registers, so code here cannot assume playlist is
     * set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here, before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio503732_activity_title);

        // Inflates the transport controls into the placeholder. setInflatedId(-1) passes
        // View.NO_ID, so the inflated root keeps the id it has in the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button may be absent from the layout, so each is looked up and wired only if found;
        // play and pause are kept in fields because setPlayPauseVisible toggles them later.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info fetch was in progress at save time, so the reload below
        // asks for a fresh playlist.
        boolean showTrackInfoOnReady = false;
        if (appIdentifier == -1) {
            appIdentifier = AppInfo.getAppId(this);
        }
        // Every key read here must match the one written in onSaveInstanceState, including the
        // spelling of LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfoOnReady = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen; setTrackTitle also reassigns statusText to the
            // same value.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;
        // While the manager is already loading or expanding, no second request is sent; the
        // activity waits for its broadcast instead.
        if (!Audio503732_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio503732_track_types, R.array.Audio503732_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. While track info is showing or was
                // being fetched, 0 is passed as the age instead.
                needRefreshAction = true;
                // a cached playlist is accepted for up to a day
                loadPlaylist((showingTrackInfo || showTrackInfoOnReady) ? 0 : 86400000L);
            } else {
                // A plain list is built right away from the track file, title, description and
                // type arrays, with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio503732/playlist_866499_726603_503732";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio503732_track_files, R.array.Audio503732_track_titles, R.array.Audio503732_track_descriptions, R.array.Audio503732_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                // The list carries the name of this class alongside its fixed path.
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // On recreation these flags came from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio503732_track_types, R.array.Audio503732_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh action in its busy state; if the menu is not
            // built yet, refreshPending remembers the request.
            if (Audio503732_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        applyToolbarColors(Color.WHITE); // -1: no swatch color yet, use the theme's colors
    }

    /**
     * Picks the active and inactive tints and applies them to the control views. Color.WHITE,
     * whose int value is -1, means no swatch colour, so the theme's toolbar text colour is used; a
     * swatch text colour of pure white therefore also falls back to the theme. The inactive tint
     * is derived from the active one through the theme, or equals it when the theme attribute is
     * missing.
     */
    private void applyToolbarColors(int swatchTitleTextColor) {
        // determine active color based on toolbar theme unless a swatch color was given
        if (swatchTitleTextColor == Color.WHITE) {
            int themeToolbarBackgroundAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeToolbarBackgroundAttr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeToolbarBackgroundAttr));
            }
        } else activeColor = swatchTitleTextColor;
        inactiveColor = activeColor;
        int themeToolbarBackgroundAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeToolbarBackgroundAttr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeToolbarBackgroundAttr), activeColor);
        }

        // apply active color
        ImageView tmpView = (ImageView) findViewById(R.id.play);
        if (tmpView != null) tmpView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        tmpView = (ImageView) findViewById(R.id.pause);
        if (tmpView != null) tmpView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) txtView.setTextColor(activeColor);
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) txtView.setTextColor(activeColor);
        tmpView = (ImageView) findViewById(R.id.prev);
        if (tmpView != null) tmpView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        tmpView = (ImageView) findViewById(R.id.next);
        if (tmpView != null) tmpView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        tmpView = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // retint them by mode once the service connects or a mode changes.
        if (tmpView != null) tmpView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tmpView = (ImageView) findViewById(R.id.indicator_repeat);
        if (tmpView != null) tmpView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) txtView.setTextColor(activeColor);
    }

    /**
     * Receives the toolbar palette; the text colour goes to applyToolbarColors in every case, so a
     * white text colour again selects the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // The controls' background changes only for a toolbar colour other than Color.WHITE.
        if(swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Yields "audio_event" by lower-casing the type name.
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache record of each playlist row with the files on disk and, when the
     * service is bound, with what it is playing. doInBackground runs off the main thread and
     * returns TRUE when it changed any record; onPostExecute, on the main thread, then redraws the
     * rows. onStop cancels it, and the loops check isCancelled between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] utilities) {
            int changed = 0;
            if (playlist != null && audioCacheService != null) {
                // With caching disabled no file counts as present, so every downloaded record
                // below is cleared.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean queuing = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    // When the service holds another list, current is the empty item, so no row
                    // here matches as playing.
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String src = item.uri;
                            boolean playing = item.isSameTrack(current);
                            // Only rows that already have a cache record are reconciled; the
                            // playing-state update further down applies to any row.
                            if (audioCacheService.hasItem(src)) {
                                CacheItem tmpCacheItem = audioCacheService.getCacheItem(src);
                                // A record marked downloaded whose file is gone loses the flag. A
                                // record with fileName "" counts as having no file.
                                if (tmpCacheItem.downloaded) {
                                    boolean hasFile = false;
                                    if (keepFiles && audioCacheService != null &&
                                        tmpCacheItem.fileName != null && tmpCacheItem.fileName.length() > 0 &&
                                        (new File(audioCacheService.getLocalPath(tmpCacheItem.fileName)).exists())) {
                                        hasFile = true;
                                    }
                                    if (!hasFile) {
                                        audioCacheService.setDownloadedFlag(src, false);
                                        changed++;
                                    }
                                } else if (tmpCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = false;
                                    if (keepFiles && audioCacheService != null &&
                                        tmpCacheItem.fileName != null && tmpCacheItem.fileName.length() > 0 &&
                                        (new File(audioCacheService.getLocalPath(tmpCacheItem.fileName)).exists())) {
                                        hasFile = true;
                                    }
                                    if (hasFile) {
                                        audioCacheService.setDownloadedFlag(src, true);
                                        changed++;
                                    } else {
                                        audioCacheService.setStatus(src, CacheItem.CacheState.NONE);
                                        changed++;
                                    }
                                }
                                CacheItem.CacheState currentState = tmpCacheItem.state;
                                // With auto-download on, queued rows that are remote and not live
                                // streams are sent to the cache service to download.
                                if (queuing && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !playing) {
                                        audioCacheService.setStatus(src, CacheItem.CacheState.STOPPED);
                                        changed++;
                                    }
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused. For example, if the service is streaming
                            // row 2 of this list, row 2's record becomes STREAMING and changed
                            // grows by one.
                            if (isPlaylist && playing) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(src, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(src, CacheItem.CacheState.PLAYING);
                                    }
                                    changed++;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(src, CacheItem.CacheState.PAUSED);
                                    changed++;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; no playback state is
                    // written.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String src = item.uri;
                            if (audioCacheService.hasItem(src)) {
                                CacheItem tmpCacheItem = audioCacheService.getCacheItem(src);
                                if (tmpCacheItem.downloaded) {
                                    boolean hasFile = false;
                                    if (keepFiles && audioCacheService != null &&
                                        tmpCacheItem.fileName != null && tmpCacheItem.fileName.length() > 0 &&
                                        (new File(audioCacheService.getLocalPath(tmpCacheItem.fileName)).exists())) {
                                        hasFile = true;
                                    }
                                    if (!hasFile) {
                                        audioCacheService.setDownloadedFlag(src, false);
                                        changed++;
                                    }
                                } else if (tmpCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = false;
                                    if (keepFiles && audioCacheService != null &&
                                        tmpCacheItem.fileName != null && tmpCacheItem.fileName.length() > 0 &&
                                        (new File(audioCacheService.getLocalPath(tmpCacheItem.fileName)).exists())) {
                                        hasFile = true;
                                    }
                                    if (hasFile) {
                                        audioCacheService.setDownloadedFlag(src, true);
                                        changed++;
                                    } else {
                                        audioCacheService.setStatus(src, CacheItem.CacheState.NONE);
                                        changed++;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // Any single change, such as one cleared flag giving changed 1, makes the result TRUE.
            return Boolean.valueOf(changed > 0);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;

            // A cancelled task leaves the views alone, as they may belong to a stopped activity.
            if (!isCancelled()) {
                if (boolResult && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Binds the service, registers the three local receivers and refreshes the controls. Each step
     * is guarded so a repeated onStart does not bind or register twice, and onStop undoes every
     * step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to music service
        if (!audioServiceBound && !audioServiceBinding) {
            // BIND_AUTO_CREATE creates the service if needed; the bind stays pending until
            // audioServiceConnection.onServiceConnected runs.
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives state, now-playing text, position, track and error broadcasts from the service;
        // the receiver drops them unless the service holds this screen's list.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }

        }

        // Registered only while started, so a load or expansion that ends while stopped is not
        // received; onRestart checks the manager's status to catch up.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Catches up on manager work that finished while the receiver was unregistered: an EXPANDED
     * status triggers another expansion and a SAVED one a load with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio503732_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    /**
     * Saves the list scroll position and current track before leaving, so refreshAdapter can
     * scroll back on return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        leavingForConfigChange = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, then tears
     * down in the reverse of onStart: cancels the cache task, unbinds the service and unregisters
     * the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio503732_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress; audioService keeps its reference until
        // onDestroy.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver !=null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and updateControls look them up again,
        // and makes progressUpdater stop rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears refreshPending.
        hideRefreshAction();
    }

    /**
     * Cancels any metadata fetch so its callback drops the result through the cancelled check, and
     * stops the pause blink, before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask!=null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem=null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks the coming teardown as a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        leavingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field onCreate restores. The dialog's scroll offset is read from its ScrollView
     * only while the track-info dialog is showing; otherwise no offset is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays. An empty playlist
     * carrying path, modes and class name becomes the manager's current list, the arrays go by
     * resource id, and the file name with SAVE_AFTER_EXPANDING asks the manager to save the
     * result. The new list arrives through PLAYLIST_EXPANDED, which also collapses the refresh
     * action shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio503732_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio503732/playlist_866499_726603_503732";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio503732_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID", R.array.Audio503732_track_files);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio503732_track_titles);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio503732_track_descriptions);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio503732_track_types);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503732_playlist.json");
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows playlist in the recycler, scrolls back to the saved row and runs any pending
     * auto-play. The adapter is created once and afterwards only given the new list.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503732));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls back to the row saved by savePlaylistPosition. getPreferences is this
        // activity's private file, not the shared player preferences.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int trackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }

        // Auto-play needs both a playlist and a service; if either is missing the request stays
        // pending for onServiceConnected. The track starts only when the service is stopped, or
        // paused on another list. For example, autoPlayTrack 3 with the service stopped plays row
        // 3; with the service playing nothing starts, yet the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                reloadPending = false;
            } else if (reloadPending) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
                    playTrack(0);
                reloadPending = false;
            }
        }
    }

    /**
     * Negative positions, such as a row no longer attached, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects trackIndex in the list and asks the service to play it. The item is taken from the
     * adapter, so an index outside its rows sends nothing, and without a service nothing is sent
     * either, though the list's current index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem current = adapter != null ? adapter.getItem(trackIndex) : null;

        if (current != null && audioService != null) {
            // The service gets the whole list with a start position of 0 and auto-play off, and
            // the play intent carries the index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Cleared so the next title update finds the view again.
            trackTitleView = null;

            // If the service is not bound, the start intent is also used to bind, and the controls
            // update from onServiceConnected instead.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Separate from getPreferences: this named file holds the shuffle and repeat modes, while the
     * activity's own preferences hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev726603.app866499.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the list and the icon, then stores its enum name,
     * which getRepeatMode reads back with valueOf; commit writes synchronously. A non-empty
     * toastText is shown afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list and stores its name.
     * The service's list is shuffled only when its order differs from the activity's or there is
     * no activity list; when both are the same instance, as after onServiceConnected adopts the
     * service's list, the shuffle done above is not repeated.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException for
     * a name that is not a RepeatMode constant, so the fallbacks below run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL; setPlaylistMode writes the value
     * read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, which refreshAdapter scrolls back to, plus
     * the list's playback state name and current index. INVALID_POSITION is -1, the value returned
     * when no row is fully visible, and maps to row 0.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == AdapterView.INVALID_POSITION)
                trackIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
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
     * Builds the toolbar menu. The share item is pinned as an action with a share icon when
     * showShareAction is set and removed otherwise. The refresh item stays only when
     * needRefreshAction is set, and a refresh requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }  else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio item matching the stored modes each time the menu opens. Any shuffle mode
     * other than SEQUENTIAL checks the on item, and a repeat mode outside the three cases keeps
     * the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        MenuItem subitem;
        SubMenu submenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                subitem = null;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int menuitem_id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                subitem = submenu.findItem(menuitem_id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                subitem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuitem_id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuitem_id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuitem_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuitem_id = R.id.repeat_mode_all;
                        break;
                }
                subitem = submenu.findItem(menuitem_id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * rc marks a handled item, and anything left unhandled goes to super. The shuffle cases set
     * the mode without setting rc, so those items reach super as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;

        AudioItem curr_item;
        switch (item.getItemId()) {
            // Shows a no-current-track toast and nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            // Saves the scroll position first, since expansion replaces the list and
            // refreshAdapter scrolls back to that row.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                rc = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;
            // Share text comes from the service when it has a track loaded, from the list's
            // current item otherwise, and falls back to the app name. For example, now-playing
            // text "Song" for a remote item gives the listening_to text for "Song", a space, then
            // the item's URI.
            case R.id.share:
                String listeningText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    curr_item = audioService.getCurrentItem();
                    if (curr_item != null && curr_item.isRemote()) {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += curr_item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    curr_item = playlist.getCurrentItem();
                    listeningText = getListeningToText(curr_item);
                }
                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appIdentifier));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                rc = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Asks the service to stop; the item counts as handled even with no service bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                rc = true;
                break;
        }
        if (!rc)
            rc = super.onOptionsItemSelected(item);
        return rc;
    }

    /**
     * True when the bound service holds this same playlist, whatever its playback state, so paused
     * and stopped count too.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Fills a row's context menu. The item id carries the row position and the group id picks the
     * action in onContextItemSelected; an invalid position gives an empty menu. The ringtone row
     * also needs a device with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem current = playlist.getItem(position);
            if (current != null) {
                contextMenu.setHeaderTitle(current.title);
                // group 6: track info
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // groups 1-4: ringtone, notification sound, alarm sound, share
            if (showRingtoneOption && isPhone())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids pick the action and the item id carries the track position set in
     * onCreateItemContextMenu. An id of -1 skips all handling and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rc = false;
        int id = item.getItemId();
        if (id != -1) {
            int group = item.getGroupId();
            switch(group) {
                // Stores the row as pendingItem and shows progress dialog 3; onPrepareDialog for
                // that dialog starts the fetch, whose callback later replaces the progress dialog
                // with the info.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem clickedTrack = playlist.getItem(id);
                        if (clickedTrack != null) {
                            clickedTrack.type.isLiveStream();
                            pendingItem = clickedTrack;
                            showDialog(3);
                        }
                    }
                    rc = true;
                    break;
                // Settings write access is checked first because it needs the system settings
                // screen; storage permission follows in handleStoragePermission. Groups 2 and 3
                // take the same two steps.
                case 1: // ringtone
                    if (showRingtoneOption) {
                        if (canWriteSettings())
                            handleStoragePermission(1, id);
                        else
                            handleSettingsPermission(1, id);
                    }
                    rc = true;
                    break;
                case 2: // notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings())
                            handleStoragePermission(2, id);
                        else
                            handleSettingsPermission(2, id);
                    }
                    rc = true;
                    break;
                case 3: // alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings())
                            handleStoragePermission(3, id);
                        else
                            handleSettingsPermission(3, id);
                    }
                    rc = true;
                    break;
                // Builds share text for the clicked row rather than for what is playing, with the
                // app-name fallback when the row yields no text.
                case 4: // share
                    if (showShareOption) {
                        String listeningText;
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem clickedTrack = playlist.getItem(id);
                            if (clickedTrack != null) {
                                listeningText = getListeningToText(clickedTrack);
                                if (listeningText.length() == 0)
                                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appIdentifier));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    rc = true;
                    break;
                // Works with or without a bound cache service: bound, it deletes directly;
                // unbound, a DELETE intent starts the cache service with the row's URI.
                case 19: // delete cached item
                    if (playlist != null) {
                        AudioItem clickedTrack = playlist.getItem(id);
                        if (clickedTrack != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(clickedTrack.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI",
                                               clickedTrack.uri);
                                startService(intent);
                            }
                        }
                    }
                    rc = true;
                    break;
                // Only remote rows that are not live streams are downloaded, and autoplay is off
                // on this path.
                case 12: // download to cache
                    if (playlist != null) {
                        AudioItem clickedTrack = playlist.getItem(id);
                        if (clickedTrack != null) {
                            if (clickedTrack.isRemote() && !clickedTrack.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(clickedTrack.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI",
                                                   clickedTrack.uri);
                                    intent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY",
                                                   false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    rc = true;
                    break;
                // Downloads the row and hands the cache service a PendingIntent that starts
                // AudioService playing this row of this playlist. The play intent also carries the
                // manager's action prefix and a second PendingIntent that reloads
                // Audio503732_playlist.json. Each PendingIntent gets a fresh IdGenerator request
                // code, so each stays distinct even where the wrapped intents compare equal.
                case 11: // download and play from cache
                    if (playlist != null) {
                        AudioItem curr_item = playlist.getItem(id);
                        if (curr_item != null && curr_item.isRemote() && !curr_item.type.isLiveStream()) {
                            int originalId = IdGenerator.next();
                            Playlist originalPlaylist = playlist;
                            String originalTrackTitle = curr_item.title;
                            Intent originalIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY", null, Audio503732.this, AudioService.class);
                            originalIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", id);
                            originalIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                            if (originalPlaylist != null) {
                                originalIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", originalPlaylist.id);
                            }
                            originalIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX", Audio503732_PlaylistManager.getActionPrefix());
                            if (originalTrackTitle != null && !originalTrackTitle.isEmpty()) {
                                originalIntent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", originalTrackTitle);
                            }
                            Intent loadIntent = Audio503732_PlaylistManager.createLoadIntent(this, "Audio503732_playlist.json");
                            originalIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent intent = PendingIntent.getService(Audio503732.this, originalId, originalIntent, 0);
                            if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(curr_item.uri, false, true, intent);
                            } else {
                                Intent service = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", curr_item.uri);
                                service.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                                service.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", intent);
                                startService(service);
                            }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    rc = true;
                    break;
                // Cancelling needs a bound cache service; without one the item is still reported
                // handled.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem clickedTrack = playlist.getItem(id);
                        if (clickedTrack != null) {
                            audioCacheService.cancelDownload(clickedTrack.uri);
                        }
                    }
                    rc = true;
                    break;
                // Listen and resume both go through playTrack, which sends the play action with
                // the row's index.
                case 14: // listen
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    rc = true;
                    break;
                case 15: // resume
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    rc = true;
                    break;
                // Pause and stop act only on the row that is current in the list the service
                // holds; for any other row the item is reported handled without a command.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisList && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    rc = true;
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisList && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    rc = true;
                    break;
                // For the current row of the service's list, seeks to 0 and resets the stored
                // progress; for another row only the stored progress is reset, which needs the
                // cache service. Rows are redrawn when either happened.
                case 18: // restart
                    if (audioService != null && playlist != null) {
                        boolean restarted = false;
                        boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisList && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    rc = true;
                    break;
            }
        }
        // super runs only for items not handled here, including id -1.
        return rc || super.onContextItemSelected(item);
    }

    /**
     * Ends the system-sound flow once settings access is granted. The type and row are stored
     * first because a permission result arrives later in onRequestPermissionsResult, which reads
     * them back; the request code is the type itself, 1 to 3. When permission is already granted
     * the sound is set at once and the state cleared.
     */
    private void handleStoragePermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier denial a confirmation explains the request first; declining or
                // cancelling clears the pending state, and OK requests the permission with the
                // stored type as code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio503732.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the type to RingtoneManager's ringtone, notification and alarm types.
            switch (type) {
            case 1:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelHandler
     * covers back presses and outside taps.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener handler,
                                   final DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 are the types from handleStoragePermission. An empty grantResults, as
     * for an interrupted request, counts as a denial. The pending state is cleared after any
     * result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks before opening the system screen for modifying settings with request code 50, which
     * onActivityResult checks on return to resume with the storage step. The type and row are
     * stored now for that later step.
     */
    private void handleSettingsPermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent changeSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            changeSettings.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
                            startActivityForResult(changeSettings, 50);
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Builds the track-info text for item and switches from the progress dialog to the info
     * dialog, posted to handler so the dialog calls run on the activity's thread whichever thread
     * the callback came from. Shoutcast info is used only when info is non-null and not the very
     * instance ShoutcastInfo.empty() returns, as != compares references. For example, a non-zero
     * status shows the online label, then listener, peak, max and bitrate lines joined by line
     * separators.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String tmpLabel, tmpValue, nl;
                    removeDialog(3);
                    nl = System.getProperty("line.separator");
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // A non-empty song title is added under the item title after a blank
                            // line.
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        //Shoutcast info
                        // 1. Whether server is up & playing
                        tmpLabel = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        tmpValue = tmpLabel + nl;
                        // 2. # of listeners
                        tmpLabel = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        tmpValue += tmpLabel + nl;
                        // 3. Peak listeners
                        tmpLabel = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        tmpValue += tmpLabel + nl;
                        // 4. Max listeners
                        tmpLabel = getString(R.string.metadata_max_listeners, info.maxListeners);
                        tmpValue += tmpLabel + nl;
                        // 5. Bitrate
                        tmpLabel = getString(R.string.metadata_bitrate, info.bitrate);
                        tmpValue += tmpLabel;
                        trackInfoShoutcast = tmpValue;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // 6. Show description
                    trackInfoArtist = "";
                    // Artist, album and year stay empty on this path, and empty fields hide their
                    // sections in onPrepareDialog; the scroll offset resets so the dialog opens at
                    // the top.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio503732.this.showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null source other than the last failed one. For example, after the fetch for
     * stream "a" returned null, lastBadHtml is "a", so isNewTrackInfo("a") is false and the stream
     * is shown with empty info instead of being fetched again.
     */
    private boolean isNewTrackInfo(String source) {
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs. Dialog 3 is an indeterminate progress dialog whose
     * cancellation also cancels the fetch; dialog 2 inflates the info layout into trackInfoView,
     * which onPrepareDialog fills and onSaveInstanceState reads for the scroll offset. Both ways
     * of closing dialog 2 set showingTrackInfo to false.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final int LayoutId = R.layout.audio_track_info;

        switch(id) {
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(Audio503732.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        // Only a running fetch is cancelled here; removeDialog discards the dialog
                        // so the next show creates a new one.
                        if (pendingTask!=null) {
                            pendingTask.cancel(true);
                            pendingTask=null;
                            pendingItem=null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(LayoutId, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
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
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before each show of a managed dialog. For dialog 2 it copies the stored text into the
     * view, showing each section only when it has text; for dialog 3 it starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // trackInfoView exists only after onCreateDialog for dialog 2 has run in this
                // activity instance.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    // 1. Title
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) tv.setText(trackInfoTitle);
                        else tv.setText(getString(R.string.track_has_no_title));
                    }
                    // 2. Meta Data - artist
                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    // The heading, divider line and text of each section are shown or hidden
                    // together; the same pattern repeats for album, year, Shoutcast info and
                    // description.
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    // 3. Meta Data - album
                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    // 4. Meta Data - year
                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    // 5. Meta Data - shoutcast info
                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    // 6. Show description
                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                            // recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // scroll view after rendering
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // getting track info
                // Captured as a final local because the callbacks below run later, after
                // pendingItem may have been cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get Shoutcast metadata by URI unless the last fetch for this
                    // URI failed, in which case the dialog shows at once with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask.DownloadCallback audioFetchTaskCompletion =
                                new MetadataFetchTask.DownloadCallback() {
                                    @Override
                                    public void onError(String html, int code) {
                                    }

                                    @Override
                                    public void onShoutcastInfo(ShoutcastInfo info) {
                                        final String url = item.uri;
                                        // A result from a cancelled task is dropped, leaving the
                                        // dialogs to the cancel path.
                                        final boolean wasCancelled = pendingTask.isCancelled();
                                        final ShoutcastInfo dlInfo = info;
                                        if (url!=null && !wasCancelled) {
                                            // A failed fetch gives null and gets its source
                                            // recorded in lastBadHtml.
                                            if (dlInfo == null) {
                                                lastBadHtml = url;
                                                showTrackInfo(item, dlInfo);
                                            } else {
                                                showTrackInfo(item, dlInfo);
                                            }
                                        }
                                    }
                                };
                            MetadataFetchTask downloadTask = new MetadataFetchTask(audioFetchTaskCompletion);
                            pendingTask = downloadTask;
                            downloadTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Other items get track info from the bundled asset file or from the
                        // stream at the URI; both report to the same callback, which records a
                        // null result as failed and passes the result on to
                        // Audio503732TrackInfoCallback.
                        pendingItem = item;
                        TrackInfoCallback audioFetchTaskCompletion =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    final String uri = item.uri;
                                    final boolean wasCancelled = pendingTask.isCancelled();
                                    final TrackInfo dlInfo = info;
                                    if (uri != null && !wasCancelled) {
                                        if (dlInfo == null) {
                                            lastBadHtml = uri;
                                            new Audio503732TrackInfoCallback(Audio503732.this, item).onTrackInfo(dlInfo);
                                        } else {
                                            new Audio503732TrackInfoCallback(Audio503732.this, item).onTrackInfo(dlInfo);
                                        }
                                    }
                                }
                            };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(audioFetchTaskCompletion);
                            pendingTask = assetTask;
                            try {
                                String path = item.uri;
                                // Assets live under the playlist folder when one is set. For
                                // example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                                // Without a playlist the uri is used as it is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{Audio503732.this.getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task is dropped and the
                                // dialog falls back to the item's own title and description
                                // through showTrackInfo.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(audioFetchTaskCompletion);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler!=null) {
                    // With nothing to fetch, as when the dialog is shown again after pendingItem
                    // was cleared, the progress dialog is simply removed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. If access is now granted and a request
     * is pending, the flow continues with the storage check; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    handleStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * A device without a voice radio reports PHONE_TYPE_NONE and is treated as not a phone.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return true; // if we can't tell default to true to be fail safe
        else return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands the row's item, the playlist folder and the sound type to SetRingtoneService after
     * several checks: external storage must be mounted, the index valid and the item not a live
     * stream, and a ringtone also needs a phone. Each failed check shows its own toast.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio503732.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type in error messages; any type other than the three RingtoneManager types
     * throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds the share text and wraps it in R.string.listening_to unless it is empty. Title "Song",
     * artist "Band", album "Live" gives "Song (Band, Live)". A remote item adds a space and its
     * URI. An item with no title gives just its URI.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasMetadata = hasArtist || hasAlbum || hasYear;
                if (hasMetadata) {
                    // 1. start with title
                    String tmpMetadata = title + " (";
                    // 2. add artist, album and year where present
                    if (hasArtist) {
                        tmpMetadata += artist;
                        if (hasAlbum) {
                            tmpMetadata += ", " + album;
                        }
                        if (hasYear) {
                            tmpMetadata += ", " + year;
                        }
                    } else {
                            // Without an artist the same layout applies: album "Live" with year
                            // "1999" gives "Song (Live, 1999)", and a year alone gives "Song
                            // (1999)".
                            if (hasAlbum) {
                                tmpMetadata += album;
                                if (hasYear) {
                                    tmpMetadata += ", " + year;
                                }
                            } else {
                                if (hasYear) {
                                    tmpMetadata += year;
                            }
                        }
                    }
                    tmpMetadata += ")";
                    title = tmpMetadata;
                }
                // For a remote item titled "Song" with no metadata, the text is "Song " followed
                // by the URI, then wrapped in listening_to.
                if (item.isRemote()) {
                    text = title.length() > 0 ? title + " " : title;
                    text += item.uri;
                } else {
                    text = title;
                }
            } else {
                // With no title and no URI the text stays empty and is returned as is, not
                // wrapped in R.string.listening_to.
                String url = item.uri;
                text = (url != null && url.length() > 0) ? item.uri : text;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Handles the transport buttons. Play hands the list to the service and starts the current
     * index, or 0 without a list. Prev and next go to the service when it holds this list;
     * otherwise they only move the list's selection and redraw the rows. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    startIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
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
                // isPlaylistPlaying is true only with a non-null audioService, so the service
                // calls in this branch have one.
                if (isPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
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
     * Expands the refresh item's action view if the menu exists; otherwise refreshPending asks
     * onCreateOptionsMenu to do it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even without a menu item, so an old request is not shown later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Syncs seek bar, times, title and play/pause with the service. The seek bar is looked up on
     * each call and everything is skipped when it is absent. Controls are live only when the
     * service holds this list; otherwise they reset to zero times, the no_track title and the play
     * button.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The seek bar works in the service's position units: max is the duration and
                    // progress the current position, both also formatted by TimeFormatter.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one when the view is not cached yet,
                    // nothing is shown, or the placeholder is shown, so an error message already
                    // on a cached view stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the one-second progress loop while playing; progressUpdater
                    // reschedules itself from there.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                // User drags update the time label, and seek the service only while it holds this
                // list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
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
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideProgressBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load Audio503732_playlist.json if it is no older than maxAgeMillis. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.action.LOAD", null, Audio503732.this, Audio503732_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503732_playlist.json");
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list is handed over through the manager's static setter before the service starts, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.action.SAVE", null, Audio503732.this, Audio503732_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503732_playlist.json");
        Audio503732_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause; pause appears only when show is true and the service
     * holds this list.
     */
    private void setPlayPauseVisible(boolean show) {
        boolean pauseVisible = show && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable with activeColor; the other cases reset the
     * shuffle icon and use inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the one showing instead of queueing behind it;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time and title views are looked up lazily and cached; onStop clears trackTitleView so it
     * is found again after a restart.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is set even when the view is absent, so the text is still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blink and makes the current time visible again; nothing happens before
     * currentTimeView has been looked up.
     */
    private void hideProgressBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinks the current time while paused by toggling it between visible and invisible on each
     * BlinkTimer tick; it is started on the Paused state and stopped by hideProgressBlink and
     * onDestroy.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time while the service plays, reposting itself one second later
     * only while isPlaying is true. It stops when the service or seekBar is null, as after onStop.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService!= null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Takes the service from the binder, refreshes the controls and reconciles playlists. If the
     * service already holds a non-empty copy of this list, the activity adopts the service's
     * instance so both share current index and order; if the service holds no list or an empty
     * one, it gets this one. A pending auto-play or reload then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            updateControls();

            // A paused service on this list starts the blink at once, so the paused state shows
            // after rebinding.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // startPosition 0 and setAutoPlay(false) mean the next play starts at the
                    // beginning, once PLAY is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Applies service broadcasts to the controls, ignoring all of them unless the service holds
     * this list. STATE_CHANGED switches on the state name, then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;
            if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws for null or any
                // other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev726603.app866499.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // the track starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        hideProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        setPlayPauseVisible(true);
                        hideProgressBlink();
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    // Stopped resets position and button and blanks the title unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        hideProgressBlink();
                        if (statusText !=null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A non-empty text arriving while
                // the service is stopped blanks the title unless the placeholder is showing; for
                // example, "Song" with the service stopped and title "Other" gives an empty title.
                String status = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0)
                    status = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the track title.
                String message = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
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

    // Hands the new playlist to the audio service, keeping the current track when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field to newPlaylist before calling, so the matches check
        // below compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the lists differ and the service's list is another playlist, nothing is
                // handed over. For the same playlist with changed contents, the current index is
                // carried over: the service's index is kept when its item is the one playing,
                // otherwise the playing item is searched by identity, then by URI. For example,
                // playing URI "b" found at row 5 makes row 5 current.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(playingItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's current list, reapply stored modes, sync it to the service and refresh the
     * recycler and icons; LOADED also saves the list and restarts the blink if paused, while
     * EXPANDED collapses the refresh action. NOT_LOADED falls back to expanding, and an ERROR for
     * expansion collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playerServiceUpdated;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist temp;

            String action = intent.getAction();
            if ("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tells whether the service held the
                // old list or none.
                playerServiceUpdated = audioService != null &&
                                       (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                temp = Audio503732_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // A service that held the old list, or none, gets the new list with a start
                    // position of 0.
                    if (playerServiceUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playerServiceUpdated = audioService != null &&
                                       (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();
                temp = Audio503732_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playerServiceUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev726603.app866499.Audio503732.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, as valueOf throws
                // otherwise; only ERROR_EXPANDING changes the view.
                String statusStr = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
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
     * Takes the cache service from the binder, then calls switchFile with audio_cache.dat followed
     * by loadAndMerge with Audio503732_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio503732_cache.dat");
        }

        // Clears the bound flag and cacheSyncHelper; audioCacheService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSyncHelper = null;
        }
    };
}
