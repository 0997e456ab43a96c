/*
 * Drives AudioService through the start intents the screens send and checks its playback state,
 * current track and local broadcasts, with ShadowMediaPlayer reporting the durations set in setUp.
 * The last two tests add the Audio502405 playlist manager, run one intent at a time on the test
 * thread, to cover an autoplay request that reaches the service before its playlist is ready.
 * Broadcasts from both go into one list, which received reduces to short names and clears, so each
 * assertion sees only what came since the last call.
 */
package com.mivorio.dev726603.app866499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev726603.app866499.AudioService.PlaybackState;
import com.mivorio.dev726603.app866499.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String APP = "com.mivorio.dev726603.app866499.";
    private static final String MANAGER = APP + "Audio502405.PlaylistManager.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";
    private static final String REMOTE = "http://localhost:8766/files/remote_tone.wav";
    private static final String STREAM = "http://localhost:8766/stream";
    /**
     * The playlist id used by playlist(), the autoplay requests and the empty playlists set below,
     * so all of them name the same playlist.
     */
    private static final String PLAYLIST_ID = "Audio502405/playlist_866499_726603_502405";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;

    @Before
    public void setUp() {
        // What a device reports for the playlist's media: the bundled asset lasts 1 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(2000, 0));
        // 600000 ms is ten minutes, far longer than any test here runs the looper.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(600000, 0));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + action);
        }
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        // CATEGORY_DEFAULT lets the filter match broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only created: each test then sends its own start commands through this same controller.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * The Audio502405 playlist from its resource arrays; the tests rely on track 0 not being
     * streamed, track 1 being REMOTE and track 2 being STREAM.
     */
    private static Playlist playlist(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PLAYLIST_ID, "Audio502405");
        return builder.addTracks(context, R.array.Audio502405_track_files, R.array.Audio502405_track_titles,
                R.array.Audio502405_track_descriptions, R.array.Audio502405_track_types).build();
    }

    /** Starts the service with the screens' intent, then lets the main looper run. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves out TRACK_INDEX, which is how pause, next and the other controls
        // are sent here.
        if (trackIndex >= 0) {
            intent.putExtra(APP + "extra.TRACK_INDEX", trackIndex);
        }
        // Each send uses a new start id, counting from 1.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling lets the player's posted callbacks and the broadcasts run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String state = intent.getStringExtra(APP + "extra.STATE");
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Entries read like STATE_CHANGED:Playing: the action after its last dot, then the
            // STATE and STATUS extras when present.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + (state != null ? ":" + state : "") + (status != null ? ":" + status : ""));
        }
        broadcasts.clear();
        return names;
    }

    @Test
    public void playStartsTheTrackAndSeekReportsThePosition() {
        service.setPlaylist(playlist(app));
        send(service.getPlayAction(), 1);

        assertEquals("[TRACK_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", received().toString());
        assertTrue(service.isPlaying() && service.isStreaming() && service.isTrackLoaded());
        assertEquals("Remote tone", service.getNowPlayingText());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertEquals(2000, service.getDuration());

        // Seeks within the 2000 ms track; the position broadcast must carry 1500 back.
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent position = broadcasts.get(0);
        assertEquals(APP + "broadcast.POSITION_CHANGED", position.getAction());
        assertEquals(1500, position.getIntExtra(APP + "extra.SEEK_POSITION", -1));
        // Playing on from there: the device's clock may have moved a little since the seek.
        assertTrue(service.getCurrentPosition() >= 1500 && service.getCurrentPosition() < 2000);
    }

    @Test
    public void controlsMoveStateAndTrackAsTheModesSay() {
        service.setPlaylist(playlist(app));
        send(service.getPlayAction(), 0);
        assertFalse(service.isStreaming());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Repeat off: previous stays on the first track, next stops after the last.
        send(service.getPreviousAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service.getNextAction(), -1);
        // Two nexts from track 0 reach track 2, the last one.
        send(service.getNextAction(), -1);
        assertEquals(STREAM, service.getCurrentItem().uri);
        // Next on the last track with repeat off stops playback instead of wrapping.
        send(service.getNextAction(), -1);
        assertTrue(service.isStopped());

        // Repeat all: both ends wrap around.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // From the stopped last track next wraps to 0, and previous from 0 wraps to the last
        // index, 2.
        send(service.getNextAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // Repeat one: previous still moves on, while a finished track plays again.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // From track 2, previous goes to 1 even in repeat-one mode.
        send(service.getPreviousAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Discards the broadcasts so far, so the next check sees only the restart.
        received();
        // REMOTE lasts 2000 ms, so two seconds of looper time let it finish; repeat-one then
        // starts it again at the same index.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("[TRACK_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", received().toString());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        send(service.getStopAction(), -1);
        assertEquals(PlaybackState.Stopped, service.getState());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void aBrokenSourceBroadcastsAnError() {
        // From here, setting REMOTE as a data source throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("404"));
        service.setPlaylist(playlist(app));
        send(service.getPlayAction(), 1);

        // Only the last broadcast is checked; its message names the track by its title.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(APP + "broadcast.ERROR", error.getAction());
        assertEquals("Could not play Remote tone", error.getStringExtra(APP + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    /** Runs the manager's next queued intent as its worker thread would. */
    private void runManager(Intent intent) {
        // handleIntent runs the IntentService's work on the test thread, one intent at a time,
        // instead of on its worker thread.
        Robolectric.buildIntentService(Audio502405_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * FILENAME names the playlist file in app storage that the manager loads from or saves to.
     */
    private Intent managerIntent(String action, String filename) {
        Intent intent = new Intent(MANAGER + "action." + action, null, app, Audio502405_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * EXPAND is given the resource ids of the same four arrays that playlist() uses.
     */
    private Intent expandIntent() {
        Intent expand = managerIntent("EXPAND", "Audio502405_playlist.json");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio502405_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio502405_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio502405_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio502405_track_types);
        return expand;
    }

    /** A download's autoplay request for track 1 of a playlist the service does not hold. */
    private Intent autoplayRequest() {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(APP + "extra.TRACK_INDEX", 1);
        play.putExtra(APP + "extra.PLAYLIST_ID", PLAYLIST_ID);
        // The PendingIntent wraps the manager's load intent for the saved file, so the service can
        // start the load itself when it lacks the playlist.
        play.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio502405_PlaylistManager.createLoadIntent(app, "Audio502405_playlist.json"), 0));
        return play;
    }

    @Test
    public void autoplayRequestWaitingWhileThePlaylistExpandsPlaysTheExpandedPlaylist() {
        // The manager's current playlist has the right id but no tracks, so the request sent next
        // has to wait for the expansion.
        Audio502405_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, "Audio502405").build());
        controller.withIntent(autoplayRequest()).startCommand(0, 1);
        runManager(expandIntent());
        // Identity, not equality: the service must take the very playlist the manager expanded,
        // and be playing.
        assertTrue(service.getPlaylist() == Audio502405_PlaylistManager.getCurrentPlaylist() && service.isPlaying());
        assertEquals(REMOTE, service.getCurrentItem().uri);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBackForAnAutoplayRequest() throws Exception {
        Audio502405_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, "Audio502405").build());
        Intent expand = expandIntent();
        // With this flag the expansion is followed by a save, so the broadcasts read EXPANDED and
        // then SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        runManager(expand);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received().toString());
        Playlist expanded = Audio502405_PlaylistManager.getCurrentPlaylist();
        // Clearing the manager's playlist leaves the saved file as the only source for the request
        // below.
        Audio502405_PlaylistManager.setCurrentPlaylist(null);

        // A download's autoplay request reaches a service without the playlist: it has the
        // manager load the saved file, then plays the track.
        controller.withIntent(autoplayRequest()).startCommand(0, 1);
        // The service's load request is taken off the application's queue and run by hand.
        Intent load = shadowOf(app).getNextStartedService();
        assertNotNull(load);
        runManager(load);

        assertEquals("[PLAYLIST_LOADED, TRACK_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", received().toString());
        Playlist loaded = Audio502405_PlaylistManager.getCurrentPlaylist();
        // A new instance read back from the file, which isSamePlaylist and, track by track,
        // isSameTrack accept as the expanded one.
        assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded));
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            assertTrue(loaded.getItem(i).isSameTrack(expanded.getItem(i)));
        }
        assertTrue(service.getPlaylist() == loaded && service.isPlaying());
        assertEquals(REMOTE, service.getCurrentItem().uri);

        // Sleeping 5 ms makes the saved file older than the 1 ms max age given next, so that load
        // reports STALE.
        Thread.sleep(5);
        Intent stale = managerIntent("LOAD", "Audio502405_playlist.json");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        runManager(stale);
        // A file that does not exist reports NOT_FOUND, and a file holding only [] reports
        // ERROR_LOADING.
        runManager(managerIntent("LOAD", "none.json"));
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("[]".getBytes());
        }
        runManager(managerIntent("LOAD", "bad.json"));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_NOT_LOADED:ERROR_LOADING]", received().toString());
    }
}
