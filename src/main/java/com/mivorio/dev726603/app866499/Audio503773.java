/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and passes play, pause, stop, previous and next requests to a bound
 * AudioService by starting it with action intents. Playback feedback comes back as local
 * broadcasts, which AudioServiceReceiver turns into seek bar, time and title updates.
 * PlaylistManagerReceiver adopts playlists that Audio503773_PlaylistManager has loaded or
 * expanded, through that manager's shared playlist slot. The service is bound and the receivers
 * registered in onStart, and all are released in onStop, so every handler must allow audioService
 * and playlist to be null. Shuffle and repeat modes persist in a named preferences file, the list
 * position in the activity preferences, and the track-info and permission flows keep their pending
 * state in fields so they survive callbacks and recreation.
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
 * One instance is the click listener for every transport button and the adapter's item-click and
 * context-menu listener, so all user input on the screen goes through the handlers below.
 */
public class Audio503773 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        //The user has tried to leave the activity (e.g. Home button)
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio503773_activity_title);
    }

    /**
     * Static, so every instance shares one helper; isParentReachable passes it this activity
     * together with the "material" key.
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int swatchColor;

    /**
     * A toolbarColor of -1 means no swatch colour is available: the controls background keeps its
     * layout colour, but applyColors still runs, and with textColor -1 it falls back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        // Runs after the background change so the text and icon tints are chosen for the colour
        // just applied.
        applyColors(textColor);
    }

    /**
     * With textColor -1, normalColor is the toolbar theme's primary text color. If the theme
     * attribute is missing, the earlier value stays. accentColor starts as normalColor and is
     * replaced by the theme's secondary text color when the theme exists.
     */
    private void applyColors(final int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            normalColor = textColor;
        }

        // Reset here before the theme lookup, so without a toolbar theme the shuffle and repeat
        // indicators get the same colour as the other controls.
        accentColor = normalColor;

        // Resolved again rather than reusing the branch above, because the textColor branch skips
        // the theme lookup altogether.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), normalColor);
        }

        // Play, pause, previous, next, title and both times get normalColor. Only the shuffle and
        // repeat indicators start in accentColor, which updateShuffleButton and updateRepeatButton
        // later swap for normalColor to show that a mode is on.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The indicators use accentColor here because the modes have not been read yet;
        // updateControlsFromPlaylist applies the real on or off tint once the service connects.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Lower-cases the literal and adds a suffix, which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet looked up. onCreate fills it from AppInfo, and the share actions use it to
     * put the app name into the fallback text.
     */
    int appId = -1;

    /**
     * True when the track resource arrays describe an expandable playlist. The playlist then
     * arrives through the manager's load and expand broadcasts instead of being built directly in
     * onCreate, and onStop saves it back.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next service connection or refreshAdapter starts track 0, provided no
     * explicit autoPlayTrackIndex is waiting.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that refresh progress was asked for before the refresh menu item existed.
     * onCreateOptionsMenu applies it, and it is saved so recreation keeps the request.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen. It is saved so recreation can rebuild the
     * dialog, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Each receiver field is null when not registered. onStart registers only null ones and onStop
     * unregisters and nulls them, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist this screen shows. It may be the same object the service holds once the service
     * connection or a manager broadcast has adopted it.
     */
    private Playlist playlist;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheServiceConnectionHolder;

    /**
     * Reconciles playlist items with the cache service off the UI thread. It corrects downloaded
     * flags against files on disk, resumes queued downloads, and writes playing, streaming, paused
     * or stopped states taken from the audio service. A true result makes onPostExecute redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground dereferences it at once.
         */
        Audio503773 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // Set whenever a flag or state is written, so the list redraws only after a real
            // correction.
            boolean changed = false;

            // Without both a playlist and a cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean enableDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    // True only when the service is playing this same playlist; only then can an
                    // item's cached status reflect live playback.
                    boolean isPlayListTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingAudio = null;

                    if (isPlayListTrack) {
                        playingAudio = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist plays, a placeholder item stands in.
                        // isPlayingAudio is then only used together with isPlayListTrack, which is
                        // false, so the placeholder cannot mark a row as playing.
                        playingAudio = AudioItem.empty();
                    }

                    int n = activity.playlist.size();

                    // Checks cancellation on every item, so onStop's cancel(true) ends a long
                    // playlist scan early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingAudio = item.isSameTrack(playingAudio);

                            // Items the cache has never seen are skipped; only known entries are
                            // reconciled.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Two inconsistent cases are handled: a downloaded flag without a
                                // file, and a DOWNLOADED state without the flag.
                                if (cacheItem.downloaded) {
                                    // The file counts as present only while caching is enabled, so
                                    // turning caching off clears the downloaded flag of every item
                                    // on the next sync.
                                    boolean exists = (enableCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        // Downloaded file no longer exists.
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (enableCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        // Cache file exists, set Downloaded flag.
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        // Cache file no longer exists.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    // Either branch changes the cache entry, so a redraw is needed
                                    // in both cases.
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloads resume only with auto-download on and only for
                                // remote items that are not live streams, since a live stream has
                                // no finite file to fetch.
                                if (enableDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Download queueing is allowed. Resume downloading.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row left as PLAYING or STREAMING from earlier playback is
                                    // set to STOPPED once the service is on another playlist or
                                    // another track.
                                    if (!isPlayListTrack || !isPlayingAudio) {
                                        // The file was playing or streaming, but isn't now.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. A stopped service
                            // leaves the status as it is.
                            if (isPlayListTrack && isPlayingAudio) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and no playback states
                    // are written.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Same file test as above. Here, though, an existing downloaded
                                // file needs no change and skips to the next item, so changed
                                // stays false for it.
                                if (cacheItem.downloaded) {
                                    boolean exists = (enableCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        // Downloaded file no longer exists.
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (enableCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        // Cache file exists, set Downloaded flag.
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        // Cache file no longer exists.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries that are neither flagged nor in DOWNLOADED state
                                    // need nothing when there is no audio service.
                                    continue;
                                }

                                // Reached only after one of the two corrections above. For
                                // example, a flagged item whose file was deleted clears its flag
                                // and sets changed.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task never touches the adapter, because after onStop the activity may no
            // longer be showing.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's description. It is saved only while the dialog shows, and
     * onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;
    /**
     * Text for each dialog section. Everything is saved in the bundle so the dialog can be filled
     * again after recreation; an empty or null value hides that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog should start or
     * continue a fetch, so it is parcelled with the instance state.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. Cancelling the progress dialog or destroying the activity cancels it, and
     * showTrackInfo clears it on completion.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch reported an error. isNewTrackInfo compares
     * against it so a failing stream is not queried again. Being volatile, a write from the fetch
     * callback is seen by reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * -1 means no request pending. Otherwise these hold the menu type (1 ringtone, 2 notification,
     * 3 alarm) and the track index through the rationale dialog, the system prompt and the
     * settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionExtra = -1;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private final static int
            DIALOG_TRACK_INFO = 2,
            DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Replaced in onStart with the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the codes 1 to 3 used for the storage-permission request.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Receives AudioService broadcasts registered in onStart and updates the on-screen controls
     * from them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Any broadcast is ignored unless the service is playing this activity's playlist, so
            // playback of another playlist never changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED".equals(action)) {
                // The playback state has changed.
                String stateString = intent
                        .getStringExtra("com.mivorio.dev726603.app866499.extra.STATE");
                intent.getIntExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                {
                    // The extra must hold the exact name of a PlaybackState; Enum.valueOf throws
                    // for null or unknown text.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Playing calls updateControls again, which rereads the duration and
                        // restarts the once-a-second progress polling.
                        case Playing:
                            updateControls();
                            updatePlayButtons(true);
                            stopTitleBlink();
                            break;
                        // While paused, the current time blinks; every other state stops the
                        // blinking.
                        case Paused:
                            updatePlayButtons(false);
                            startTitleBlink();
                            break;
                        // A stop zeroes the progress. The title is cleared only when it isn't
                        // already the no-track text, so that message survives.
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopTitleBlink();

                            // If the status text isn't the no-track text,
                            // clear it.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // While the service prepares a track, its now-playing text is shown at
                        // once and the position is reset. The pause button shows, so the user can
                        // cancel before audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }

                    // The rows show per-track state, so they are redrawn after every state change.
                    // recyclerView is set in onCreate before any receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED".equals(action)) {
                // The playback position has changed.
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which
                    // updateControls sets from the service duration, so the two can be compared
                    // directly.
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev726603.app866499.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text means nothing is loaded and is shown as the no-track text.
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev726603.app866499.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    {
                        // While stopped, a new text is replaced by "". For example, with the title
                        // "Song A" and the service stopped, the title becomes empty; with the
                        // title already the no-track text, the new text is shown as sent.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            // Playback is stopped and the status text is
                            // something other than the no-track text, so
                            // reset it to an empty string.
                            nowPlayingText = "";
                        }
                    }
                } else {
                    // The service returned no now-playing text,
                    // meaning there is no track playing.
                    nowPlayingText = getString(R.string.no_track);
                }
                // statusText is updated as well, which later decides whether updateControls may
                // overwrite the title.
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev726603.app866499.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch. TRACK_CHANGED is registered in the
                // filter but leaves the controls as they are. An error without a message leaves
                // the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev726603.app866499.extra.ERROR_MESSAGE");
                String title = null;
                if (error != null) {
                    title = error;
                    setTrackTitle(title);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Handles results from Audio503773_PlaylistManager. It adopts the shared playlist after a load
     * or expansion and stops the refresh progress when expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. It is true when the service has no playlist or holds the same
                // one, and only then is the new playlist pushed to the service below.
                boolean isPlayListTrack = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes come from preferences and overwrite whatever the loaded playlist
                // carried, so the user's latest choice wins over the saved file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands its result over through this static slot; null means there is
                // nothing to adopt.
                Playlist p = Audio503773_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    Audio503773.this.playlist = p;
                    Audio503773.this.playlist.repeatMode = repeatMode;
                    Audio503773.this.playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and playback state over to the new
                    // object before it is shown.
                    Audio503773.this.mergeSharedPlaylist(Audio503773.this.playlist);
                    refreshAdapter();
                    updateControlsFromPlaylist();
                    // Writes the adopted playlist, with the preference modes applied, back through
                    // the manager.
                    savePlaylist();

                    if (isPlayListTrack) {
                        audioService.setPlaylist(Audio503773.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Resume blinking if playback is paused.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused state that was running before the swap gets its blinking time
                        // back.
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no usable saved playlist, so one is built by expansion instead;
                // that result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, but with no save here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean isPlayListTrack = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist p = Audio503773_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    Audio503773.this.playlist = p;
                    Audio503773.this.playlist.repeatMode = repeatMode;
                    Audio503773.this.playlist.shuffleMode = shuffleMode;
                    Audio503773.this.mergeSharedPlaylist(Audio503773.this.playlist);
                    refreshAdapter();
                    updateControlsFromPlaylist();

                    if (isPlayListTrack) {
                        audioService.setPlaylist(Audio503773.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist was handed over, so the refresh progress always stops
                // once expansion reports back.
                hideRefreshItem();
            } else if ("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // Enum.valueOf throws if the extra is not an exact PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure needs the refresh progress stopped; load
                            // and save errors leave the screen as it is.
                            hideRefreshItem();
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
     * Overwritten by applyColors during onCreate and used for every control tint afterwards.
     */
    private int normalColor = 0xdfffffff, accentColor = 0xdfffffff;

    private AudioService audioService;
    /**
     * serviceBound turns true on connection. bindRequested turns true as soon as bindService is
     * called, so onStop also unbinds a request whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Decide which context-menu entries onCreateItemContextMenu adds; onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar.
     */
    private boolean shareMenuEnabled = true;

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queuing.
     */
    private Toast toast = null;

    // Blinking of the current time while paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time view between visible and invisible. stopTitleBlink
            // makes it visible again, so a stop never leaves it hidden.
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
     * Tracks which visibility the next run applies.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper. Fetch
     * callbacks use it to get dialog and field changes back onto it.
     */
    private final Handler handler = new Handler();

    /**
     * View references are cached after the first lookup. onStop nulls seekBar and trackTitleView
     * so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle. It is saved with the instance state and decides
     * whether the title may be replaced.
     */
    private String statusText;

    // Nonserialized
    private int autoPlayTrackIndex = -1;

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Sets up the controls and list, restores state saved across recreation, and either builds the
     * playlist at once or asks the playlist manager for it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio503773_activity_title);

        // The controls are inflated from a stub. NO_ID keeps the inflated root's own id instead of
        // giving it the stub's, and the button lookups below then find the inflated views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons toggles their visibility on
        // every state change.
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

        // Every remaining control sends its clicks to onClick, which switches on the view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout; savePlaylistState and refreshAdapter use its positions to save
        // and restore the scroll.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; the share actions need it for the fallback text.
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        // Becomes true when a track-info dialog was showing or pending before recreation, and then
        // the saved playlist is loaded with a max age of zero.
        boolean hideTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hideTrackInfo = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including this
            // one's spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                hideTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown before the service connects, so the title does not flash to
            // the no-track text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh-progress and menu flags so onCreateOptionsMenu rebuilds the
            // same menu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        Intent intent = getIntent();

        // The autoplay extra is read only on first creation; after a rotation the same intent
        // would otherwise start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // While the manager is already loading or expanding, no new request is sent; the result
        // arrives through the receiver registered in onStart.
        if (!Audio503773_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio503773_track_types, R.array.Audio503773_track_files);

            // For an expandable playlist, the saved copy is loaded with a max age of 86,400,000 ms
            // (24 hours). That drops to 0 while track info is shown or pending.
            if (playlistIsExpandable) {
                // This is an expandable playlist. Set the flag so the refresh menu item is shown.
                needRefreshAction = true;

                // Load the saved playlist; the max age is zero while track info is shown or pending.
                loadPlaylist(!showingTrackInfo && !hideTrackInfo ? 86400000L : 0L);
            } else {
                // For an automatic playlist, build it from the string arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path, source, modes and class name as in expandPlaylist, so both routes
                // describe the same playlist.
                builder.path = "Audio503773/playlist_866499_726603_503773";

                builder = builder.addTracks(this,
                        R.array.Audio503773_track_files,
                        R.array.Audio503773_track_titles,
                        R.array.Audio503773_track_descriptions,
                        R.array.Audio503773_track_types);

                // Modes come from preferences, so a built playlist starts with the user's last
                // shuffle and repeat choice.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                // Building synchronously lets refreshAdapter create the adapter right away.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The PlaylistManager is already initialized. Check to see if it's expandable.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags were restored from the
                // bundle.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio503773_track_types, R.array.Audio503773_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // If expansion is still running, the refresh progress shows now, or as soon as the
            // menu exists.
            if (Audio503773_PlaylistManager.isExpanding(this)) {
                // Show the refresh item.
                showRefreshItem();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track the display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Only read when a default display is returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme text colours apply until onToolbarSwatchReady gives swatch-based ones.
        applyColors(-1);
    }

    /**
     * Binds the audio service, registers the three local receivers and refreshes the controls.
     * onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reads the stored player type each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start. BIND_AUTO_CREATE creates the service if needed, and the
        // connection arrives in audioServiceConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The START action and player type 0 go along in the bind intent.
            Intent startIntent = new Intent(
                    "com.mivorio.dev726603.app866499.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Covers every action AudioServiceReceiver handles plus TRACK_CHANGED. Delivery is local,
        // so only broadcasts from this app's process arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev726603.app866499.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev726603.app866499.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        // Registered and unregistered in the same way as the other receivers.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev726603.app866499.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Covers every status the manager reports; PlaylistManagerReceiver distinguishes them by
        // action.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection arrives, audioService is null and the controls show the stopped,
        // no-track state.
        updateControls();
    }

    /**
     * Receives the bound AudioService and reconciles its playlist with the activity's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service in serviceRef. The code after this checks audioService
            // for null rather than assuming the reference is still set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the display.
            updateControls();

            // Playback that is already paused shows a blinking time as soon as the screen
            // reconnects.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            // If the service has a playlist, adopt it when it matches the activity's
            // playlist; otherwise hand the activity's playlist to the service.
            if (playlist != null && audioService != null) {
                // The service keeps its playlist across activity instances, so it may already hold
                // this playlist with a current track.
                Playlist p = audioService.getPlaylist();

                // A non-empty service playlist that is the same playlist replaces the activity's,
                // so both hold one object and the service's index and state show in the list. A
                // different playlist is left playing untouched.
                if (p != null && p.size() != 0) {
                    // Replace the activity playlist with that of the service.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;

                        // Autoplay is turned off, so adopting the playlist never starts playback
                        // by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Refresh the recycler after having set the new playlist
                        // to which it will bind.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter must rebind to the adopted object, or it would keep drawing
                        // the old one.
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service playlist was empty.
                    audioService.setPlaylist(playlist);

                    // The activity's playlist was handed over just before this, because the
                    // service had none or an empty one.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An index from the launching intent is used once, then cleared so a later
                // reconnection doesn't replay it.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // With no explicit index, a pending autoplay starts at the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat buttons are drawn only now, after the modes are known.
            updateControlsFromPlaylist();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio503773_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceConnectionHolder = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return. The manager's status decides between
     * expanding again and reloading the saved copy with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdLoader.refresh();

            // Other statuses, such as a load still running, leave the current playlist as it is.
            PlaylistStatus status = Audio503773_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position and current track are saved on every pause, so refreshAdapter can
     * restore the position even if the process is killed later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        // Cleared here, after onRetainCustomNonConfigurationInstance may have set it.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases in reverse what onStart acquired and stops background work that would touch the
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved, unless the manager is already saving or expanding,
        // which would write the file anyway.
        if (playlistIsExpandable && !Audio503773_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled with interruption; its loop checks isCancelled per item, and onPostExecute
        // then skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind request is outstanding, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Nulled so the next start looks them up again. The null title view also lets
        // updateControls replace the title from the service.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress stops while hidden; onRestart or a manager broadcast shows it again
        // when needed.
        hideRefreshItem();
    }

    /**
     * A running metadata fetch is cancelled and the blinking stopped before the activity goes
     * away, so neither calls back into it later.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        // Dropping the reference keeps the service from being reached through a destroyed
        // activity.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is recreating the activity; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores: dialog state, track-info text, menu flags and the
     * title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Parcelling the pending item lets onCreate know a fetch was cut off, so the progress
        // dialog can finish or close after recreation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog shows; otherwise the key is left out
        // and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // Saved so the title reappears at once after recreation, before the service reports.
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and save it.
     * The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio503773_PlaylistManager.class);

        // An empty playlist with the same path, source, modes and class name as in onCreate is put
        // in the shared slot. PlaylistManagerReceiver reads its result back from that same slot.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio503773/playlist_866499_726603_503773";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio503773_PlaylistManager.setSharedPlaylist(playlist);

        expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio503773_track_files);
        expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio503773_track_titles);
        expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio503773_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio503773_track_types);
        // The file name is the same one loadPlaylist and savePlaylist use, so an expanded playlist
        // can later be loaded from it.
        expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503773_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // doesn't save again.
        expandIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Shows refresh progress until the manager reports expansion or an expansion error.
        showRefreshItem();
    }

    private void mergeSharedPlaylist(Playlist playlist) {
        // Carry the service's current track and state over to the new playlist,
        // then hand the new playlist to the service.
        if (audioService != null && playlist != null) {
            // Without a service playlist nothing is carried over, but the new playlist is still
            // handed to the service below.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Both callers assign the field before calling, so this.playlist and playlist are
                // the same object here. If the service playlist matches it, no index needs
                // carrying. If it is a different playlist altogether, the method returns and the
                // service is left alone.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service's index is trusted only when its item is the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, the service's current track may sit at index 5 of the
                            // new list although the old index was 3; the new list's current index
                            // then becomes 5.
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A -1 or out-of-range index leaves the new playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Copies the service state so rows and buttons drawn from the new playlist show
                // the right playing or paused state.
                playlist.playbackState = audioService.getState();
            }

            // The service then plays from the new object, so its position updates show in the
            // list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position, then handles any pending
     * autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio503773));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the position savePlaylistState wrote in onPause, defaulting to the top.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay waits until both the playlist and the service exist; otherwise the service
        // connection handles it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on another playlist. Paused on this same playlist, nothing starts and the user's
                // paused track is kept.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is used up even when nothing started, so it cannot fire later.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the track current and asks the service to play it from the start. If the service isn't
     * bound yet, it also binds.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            // Mark the track as the new current track.
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter so the index matches what the user tapped; without an
        // adapter or service nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // Request playback of the specified track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play action comes from the service itself, and TRACK_INDEX tells it which entry
            // of the playlist just set to start.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", position);
            startService(playIntent);

            // A null title view makes updateControls replace the title with the service's
            // now-playing text.
            trackTitleView = null;

            // startService starts playback either way; binding here makes the connection deliver
            // the service so the controls can follow.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences(MODE_PRIVATE), which holds the scroll index and player state.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivorio.dev726603.app866499.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist and the button, then persists it so
     * getRepeatMode returns it on the next start.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);

        SharedPreferences sp = getPreferences2();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both playlists and the button and persists it. Choosing SEQUENTIAL
     * only changes the mode field; no reordering happens here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling the activity's playlist changes the order the list shows.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when there is no activity playlist or
                // hasSameOrder reports an order different from it.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences sp = getPreferences2();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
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
     * Preferences decide, with OFF as default. The fallbacks below run only when no preferences
     * are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPreferences2();

        if (sp != null) {
            // Stored as the enum name; Enum.valueOf throws if the stored text is not a RepeatMode
            // name.
            String savedRepeatMode = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default; unknown stored text also
     * throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPreferences2();

        if (sp != null) {
            String savedPlaylistMode = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedPlaylistMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the scroll position and the playlist's state and current index to the activity
     * preferences; nothing is written without a layout manager.
     */
    private void savePlaylistState() {
        int index = 0;

        if (layoutManager != null) {
            // NO_POSITION (-1), returned when no row is fully visible, is stored as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Written only when a playlist exists; the scroll index is saved
                        // regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, then removes share or refresh depending on the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in a field so showRefreshItem and hideRefreshItem can reach it;
        // a progress request made before this point is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle options
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                menuItem = submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat options
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                // ONE_TRACK and ALL_TRACKS each have an entry; any other mode checks the off
                // entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = submenu.findItem(checkId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. Items left unhandled, including both shuffle entries, are also passed
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        // Each case sets handled when it consumes the item; the last line chooses between true and
        // the base result.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio503773.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a playlist exists; otherwise the base class gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            break;
            // Builds plain text about the current track and opens the system share chooser.
            case R.id.share: {
                String sharedItemText = "";
                boolean gotCurrent = false;

                // The service's loaded track is preferred over the playlist's current index.
                if (audioService != null) {
                    gotCurrent = audioService.isTrackLoaded();
                }
                // For example, now playing "Song" with a remote URI gives the listening_to text
                // for "Song", a space, then the URI.
                if (gotCurrent) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        sharedItemText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentBook = audioService.getCurrentItem();

                    if (currentBook != null && currentBook.isRemote()) {
                        if (sharedItemText.length() > 0) {
                            sharedItemText += " ";
                        }
                        sharedItemText += currentBook.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no loaded track, describeItem formats the playlist's current item.
                    AudioItem currentItem = playlist.getCurrentItem();
                    sharedItemText = describeItem(currentItem);
                }

                // The app's name is the last fallback, so the shared text is never empty.
                if (sharedItemText.length() == 0) {
                    sharedItemText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent sharedItemIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharedItemIntent.setType("text/plain");
                // Add data to the intent, the receiving app will decide
                // what to do with it.
                sharedItemIntent.putExtra(Intent.EXTRA_TEXT, sharedItemText);
                startActivity(sharedItemIntent);
            }

            handled = true;
            break;
            // Saves the scroll position first, because the expanded playlist replaces the list
            // contents.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
            break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The central guard: true only when the service exists and holds the same playlist as this
     * screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the per-row context menu. The item id carries the row position and the group carries
     * the action, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu,
                             final int position) {

        // Positions outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 asks for track info; it is added only when the row's item exists.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, as setTrackAs does; notification and alarm
        // entries need only their flags.
        boolean enabled = ringtoneEnabled;
        enabled = enabled && hasTelephony();
        if (enabled) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        enabled = notificationEnabled;
        if (enabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        enabled = alarmEnabled;
        if (enabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        enabled = shareEnabled;
        if (enabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches context-menu actions by group id, using the item id as the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        int selectedTrackIndex = item.getItemId();

        int groupId = item.getGroupId();

        // An id of -1 is not a track row and goes to the base class.
        if (selectedTrackIndex != -1) {
            switch (groupId) {
                // Groups 1 to 3 first need write-settings access. With it the storage check
                // follows in requestSetRingtone; without it the user is sent to the settings
                // screen.
                case 1:
                    handled = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(1, selectedTrackIndex);
                        } else {
                            requestWriteSettingsPermission(1, selectedTrackIndex);
                        }
                    }
                    break;
                case 2:
                    handled = true;
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(2, selectedTrackIndex);
                        } else {
                            requestWriteSettingsPermission(2, selectedTrackIndex);
                        }
                    }
                    break;
                case 3:
                    handled = true;
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(3, selectedTrackIndex);
                        } else {
                            requestWriteSettingsPermission(3, selectedTrackIndex);
                        }
                    }
                    break;
                // Shares the selected row's description, with the app name as fallback, and
                // reports a missing item or playlist with a toast.
                case 4:
                    handled = true;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem bookItem = playlist.getItem(selectedTrackIndex);
                            if (bookItem != null) {
                                String sharedItemText = describeItem(bookItem);
                                if (sharedItemText.length() == 0) {
                                    sharedItemText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                // Add data to the intent, the receiving app will
                                // decide what to do with it.
                                intent.putExtra(Intent.EXTRA_TEXT, sharedItemText);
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
                    break;
                // Downloads a remote, non-live track and asks for playback once it is done, by
                // handing the cache service a PendingIntent for the play request.
                case 11: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selectedTrackIndex);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps it distinct, since
                            // PendingIntents that differ only in extras are otherwise treated as
                            // one.
                            int autoplayRequestId = IdGenerator.next();
                            Playlist p = playlist;
                            String title = track.title;

                            // The play request names the track index, playlist id and manager
                            // action prefix, so the service can find this playlist later.
                            Intent playIntent = new Intent("com.mivorio.dev726603.app866499.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", selectedTrackIndex);
                            playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);

                            if (p != null) {
                                playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_ID", p.id);
                            }

                            playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_MANAGER_PREFIX", Audio503773_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TITLE", title);
                            }

                            // A PendingIntent that reloads the saved playlist file goes along, so
                            // the service can rebuild the playlist.
                            Intent loadPlaylistIntent = Audio503773_PlaylistManager.createLoadIntent(this, "Audio503773_playlist.json");

                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent autoplayIntent;
                            autoplayIntent = PendingIntent.getService(this, autoplayRequestId,
                                    playIntent, 0);

                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent starts the service with the same URI and autoplay
                            // intent.
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
                                } else {
                                    Intent startIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", track.uri);
                                    startIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(startIntent);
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
                // Download only: remote, non-live tracks are queued with autoplay off.
                case 12: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selectedTrackIndex);
                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", track.uri);
                                startIntent.putExtra("com.mivorio.dev726603.app866499.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancels a download; this requires a bound cache service.
                case 13: {
                    handled = true;
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem track = playlist.getItem(selectedTrackIndex);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                }
                // Restarts a track. If it is the service's current track it seeks to 0; in any
                // case its saved cache progress is reset to 0.
                case 18: {
                    handled = true;
                    if (audioService == null || playlist == null) {
                        break;
                    }

                    boolean restarted = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
                        // Restarting the current track.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            // Resetting the cache progress makes a later play start from the
                            // beginning.
                            audioCacheService.setProgress2(playlist.getUri(selectedTrackIndex), 0);
                        }

                        restarted = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(selectedTrackIndex), 0);
                            restarted = true;
                        }
                    }

                    // Redraws only when something was reset, so the rows' progress shows the
                    // change.
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Stops playback only when the row is the current track of the playlist the
                // service is playing.
                case 17: {
                    handled = true;
                    if (audioService == null || playlist == null) {
                        break;
                    }

                    boolean stopTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex);
                    if (stopTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Pauses under the same condition as stop.
                case 16:
                    handled = true;
                    if (audioService == null || playlist == null) {
                        break;
                    }

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Groups 15 and 14 both play the selected track from the start through playTrack.
                case 15:
                    {
                        handled = true;
                        playTrack(selectedTrackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case 14:
                    {
                        handled = true;
                        playTrack(selectedTrackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service isn't bound.
                case 19:
                    {
                        handled = true;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                            if (audioItem != null) {
                                Intent startIntent;
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFromCache(audioItem.uri);
                                } else {
                                    startIntent = new Intent("com.mivorio.dev726603.app866499.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev726603.app866499.extra.FROM_URI", audioItem.uri);
                                    startService(startIntent);
                                }
                            }
                        }
                    }
                    break;
                // Records the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for pendingTrackInfoItem.
                case 6: {
                    handled = true;
                    AudioItem track = null;
                    if (playlist != null) {
                        track = playlist.getItem(selectedTrackIndex);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Unknown groups go to the base class without setting handled.
                default:
                    return super.onContextItemSelected(item);
            }

            return handled;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The type and index are stored in fields because a permission request may finish in a
     * callback. The request code equals the menu type (1, 2 or 3), which
     * onRequestPermissionsResult matches.
     */
    private void requestSetRingtone(final int menuType, final int trackIndex) {
        // Stored before any check, because the rationale dialog and the permission result both
        // read these fields.
        pendingPermissionRequest = menuType;
        pendingPermissionExtra = trackIndex;

        // Writing a ringtone file needs external storage write permission; without it a request is
        // made and onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request is made only after the user
            // accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored menu type becomes the request code, which
                                        // onRequestPermissionsResult matches against 1, 2 and 3.
                                        ActivityCompat.requestPermissions(Audio503773.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }
                                    default: {
                                        // Declining or cancelling the explanation clears the
                                        // pending request so nothing runs later.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionExtra = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt appears at once.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuType);
            }
        } else {
            // Menu types 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM (1, 2 and 4). setTrackAs and getTypeLabel accept only those three types.
            switch (menuType) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set, since no callback will use them.
            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
        }
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes the ringtone, notification or alarm request after the storage-permission prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array or a denial leaves the sound unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared for every request code, so a finished or denied request never runs twice.
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * Keeps the request pending and explains why the system write-settings screen is needed.
     */
    private void requestWriteSettingsPermission(final int menuType, final int trackIndex) {
        pendingPermissionRequest = menuType;
        pendingPermissionExtra = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the settings page for this package; onActivityResult
                                // resumes with request code PERMISSION_REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev726603.app866499"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                    }
                });
    }

    /**
     * Below API 23 no runtime check exists, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Called by the fetch callbacks, possibly off the UI thread. It fills the track-info fields
     * and swaps the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared first, so cancelling the progress dialog can't cancel a fetch that has already
        // finished.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Dialog and field work is posted to the handler's thread rather than done in the
            // caller's thread.
            handler.post(new Runnable() {
                public void run() {
                    Audio503773.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Live-stream info adds the song title and a station block; otherwise only the
                    // item's title and description are used.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // For example, item "Radio X" with song "Tune" gives "Radio X", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = (getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the dialog only while
                    // this is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from the last one whose fetch failed. For example,
     * after a failed fetch of "a", "a" gives false and "b" gives true.
     */
    private boolean isNewTrackInfo(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Creates the two managed dialogs; the base class handles other ids.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismiss paths clear the flag, so recreation won't reopen a
                                // closed dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate, as fetch progress is not reported.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and forgets the item; with no task
                        // running the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio503773.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
            }
                break;
            default: {
                dialog = super.onCreateDialog(id);
            }
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. It fills the info dialog from the fields, or starts the fetch the
     * progress dialog waits for.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Pop-up dialogs
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            // Each section's heading, rule and text show together when its field is non-empty, and
            // are all hidden otherwise.
            if (trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows a placeholder rather than an empty heading.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingRule = trackInfoView.findViewById(R.id.artist_line);

                titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingRule != null) {
                        headingRule.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoArtist);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingRule != null) {
                        headingRule.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                headingRule = trackInfoView.findViewById(R.id.album_line);

                titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingRule != null) {
                        headingRule.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoAlbum);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingRule != null) {
                        headingRule.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                headingRule = trackInfoView.findViewById(R.id.year_line);

                titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingRule != null) {
                        headingRule.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoYear);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingRule != null) {
                        headingRule.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingRule = trackInfoView.findViewById(R.id.shoutcast_line);

                titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingRule != null) {
                        headingRule.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoShoutcast);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingRule != null) {
                        headingRule.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                headingRule = trackInfoView.findViewById(R.id.description_line);

                titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingRule != null) {
                        headingRule.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoDescription);
                        titleText.setVisibility(View.VISIBLE);

                        // The text must be set before the scrollview is
                        // scrolled to the saved Y value.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier could be cut to the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingRule != null) {
                        headingRule.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null item, for example after recreation with no fetch pending, just closes the
            // progress dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch failed is shown at once with empty info instead of
                    // being queried again.
                    if (!isNewTrackInfo(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        pendingTrackInfoItem = item;
                        // Success shows the info; an error only records the URI, which makes the
                        // next request for it skip the fetch.
                        MetadataFetchTask.DownloadCallback metadataHandler = new MetadataFetchTask.DownloadCallback() {
                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                lastBadHtml = item.uri;
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(metadataHandler);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // Non-live items use a callback object that gets this activity and the item.
                    final TrackInfoCallback metadataHandler = new Audio503773TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        // Read the track info from the bundled asset.
                        AssetMetadataTask amd = new AssetMetadataTask(metadataHandler);
                        trackInfoTask = amd;

                        try {
                            String url = item.uri;
                            // A non-empty playlist folder is prefixed, so folder "music" and URI
                            // "a.mp3" open the asset "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                url = folder + '/' + url;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(url);
                            amd.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // A missing asset forgets the fetch and closes the dialog. The close
                            // is posted, so it runs after onPrepareDialog returns.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live item is read as a stream from its URI.
                        StreamInfoTask sit = new StreamInfoTask(metadataHandler);
                        trackInfoTask = sit;
                        sit.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the return from the system write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // With write access granted, the stored request goes through
                    // requestSetRingtone again, so the storage permission is checked next.
                    if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1) {
                        requestSetRingtone(pendingPermissionRequest, pendingPermissionExtra);
                    }
                } else {
                    // Without access the pending request is dropped.
                    pendingPermissionRequest = -1;
                    pendingPermissionExtra = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * ringtoneType must be RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The
     * request needs mounted external storage and a valid, non-live track. A ringtone also needs
     * telephony, while notification and alarm sounds don't.
     */
    private void setTrackAs(final int selectedTrackIndex, final int ringtoneType) {
        // The checks run from outside in; each failure reports its own reason in a toast.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem bookItem = null;
                if (playlist.isValidIndex(selectedTrackIndex)) {
                    bookItem = playlist.getItem(selectedTrackIndex);
                }
                if (bookItem != null) {
                    if (!bookItem.type.isLiveStream()) {
                        // A ringtone needs telephony; notification and alarm sounds are allowed
                        // without it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type, and does the file and settings work.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_ITEM", bookItem);
                            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev726603.app866499.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            String error = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String error = getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2 and 4) are
     * accepted. Any other value throws, for example 3, the menu's alarm code before it is mapped
     * to TYPE_ALARM.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * With title "T", artist "A", album "B" and year "Y", the text is "T (A, B, Y)". Without an
     * artist it is "T (B, Y)", and with the year only "T (Y)". A sharable URL is appended after a
     * space. Without a title only the URL is used. A non-empty result is wrapped in the
     * listening_to text; an empty one is returned as is.
     */
    private String describeItem(AudioItem item) {
        String tracks = "";
        if (item != null) {
            String description = item.title;
            if (description != null && description.length() > 0) {
                boolean group = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                group |= (artist != null && artist.length() > 0);
                group |= (album != null && album.length() > 0);
                group |= (year != null && year.length() > 0);
                if (group) {
                    description += " (";

                    if (group && artist != null && artist.length() > 0) {
                        description += artist;
                        if (group && album != null && album.length() > 0) {
                            description += ", " + album;
                        }
                        if (group && year != null && year.length() > 0) {
                            description += ", " + year;
                        }
                    } else if (album != null && album.length() > 0) {
                        description += album;
                        if (group && year != null && year.length() > 0) {
                            description += ", " + year;
                        }
                    } else if (year != null && year.length() > 0) {
                        description += year;
                    }

                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
                tracks = description;
            } else {
                // An untitled item falls back to its URI, local or remote, and gets no extra
                // details.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    tracks = item.uri;
                }
            }
        }
        String label = tracks.length() > 0 ? getString(R.string.listening_to, tracks) : tracks;

        return label;
    }

    /**
     * Handles the transport and mode buttons by view id; every service action is sent as an intent
     * to the bound service's class.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands the current playlist to the service and starts it at the playlist's current
        // index. Without a playlist index 0 is sent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int itemIndex = 0;

                if (playlist != null) {
                    itemIndex = playlist.getCurrentIndex();
                }

                playIntent.putExtra("com.mivorio.dev726603.app866499.extra.TRACK_INDEX", itemIndex);
                playIntent.putExtra("com.mivorio.dev726603.app866499.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the local current index moves and the list redraws; nothing plays.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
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
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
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
            String alertMessage = null;
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                alertMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, alertMessage);
            } else {
                alertMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, alertMessage);
            }
        } else if (id == R.id.indicator_repeat) {
            String alertMessage = null;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF:
                    alertMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, alertMessage);
                    break;
                case ONE_TRACK:
                    alertMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, alertMessage);
                    break;
                case ALL_TRACKS:
                    alertMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, alertMessage);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view. Before the menu exists the request is kept in
     * startProgressWhenReady, which onCreateOptionsMenu applies.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared in any case, so a later menu build won't restart the progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Polls the service position once a second while it plays, scheduling itself again through the
     * seek bar. It stops when playback stops or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        // Service is there, but no track playing.
                        seekBar.setProgress(currentTime);
                        // A position of -1 means nothing is loaded. ProgressBar clamps negative
                        // progress to 0, and the time shows 0:00.
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Running.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. Without service playback
     * of this playlist, all reset to the stopped, no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // The seek bar maximum is the track duration, so progress values are positions in
                // the same unit the service reports.
                if (audioService.isTrackLoaded()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when no title view is cached yet, no title
                    // exists, or the title is the no-track text; an error message stays otherwise.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // Only replace the status text when there is none yet.
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    // -1 from the service means no position yet and is shown as 0:00.
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        // Service is there, but no track playing.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Polling starts only while playing; the Playing broadcast calls this method
                    // again to restart it after a pause.
                    if (audioService.isPlaying()) {
                        // Running. Keep the seek bar progress position updated.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Handle user dragging the slider bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only drags by the user seek. The service is checked again here because it
                    // may have switched playlists since the listener was set.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // The buttons follow the service's actual playing state, not the broadcast that
                // led here.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Disabled so a drag cannot seek a playlist the service isn't playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.action.LOAD", null,
                this, Audio503773_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503773_playlist.json");
        loadIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Saves the current playlist to the same file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev726603.app866499.Audio503773.PlaylistManager.action.SAVE", null,
                this, Audio503773_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev726603.app866499.PlaylistManager.extra.FILENAME", "Audio503773_playlist.json");
        // The playlist is put in the manager's shared slot before the save request is sent.
        Audio503773_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayButtons(boolean playing) {
        // Pause shows only while playing this screen's playlist; playback of another playlist
        // shows play here.
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with normalColor to show it is on. Every other mode resets the plain
     * shuffle icon with accentColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            // ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use normalColor
            // for on, and OFF uses accentColor.
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Both modes come from preferences rather than from the playlist object, so the buttons match
     * what the next getRepeatMode or getPlaylistMode call returns.
     */
    private void updateControlsFromPlaylist() {
        updateShuffleButton(getPlaylistMode());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * Null or empty text shows nothing; otherwise the one reused Toast gets the new text.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up on first use and keeps it, so a missing view is looked for again on each
     * call.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText changes even when the view is missing, so saved state and title checks still see
     * the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the seek bar up if onStop nulled it, so a Stopped broadcast before updateControls
     * still resets it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Blinking repeats the BlinkTimer runnable, which hides and shows the current time.
     */
    private void startTitleBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopTitleBlink() {
        // Stops only once the time view is known, then makes it visible, because blinking may have
        // left it hidden.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
