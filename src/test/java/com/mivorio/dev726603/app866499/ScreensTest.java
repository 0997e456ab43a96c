package com.mivorio.dev726603.app866499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Opens every screen the launcher lists, as a user would, and plays its playlist. The device
 * (Robolectric) runs the services the screens start: AudioService and the screen's
 * PlaylistManager. Track info of the live stream comes from the stub host (localhost:8766).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerActions = new ArrayList<>();
    private ServiceController<AudioService> player;
    private int startId;
    private Activity launcher;

    @Before
    public void setUp() {
        // What a device reports: every track lasts a second; the bundled asset (the only file the
        // app hands the retriever as a descriptor) carries tags.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tone Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tone Genre");
        startPlayer();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launcher = Robolectric.buildActivity(Activity000.class, main).setup().get();
    }

    private void startPlayer() {
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(null));
    }

    @Test
    public void everyScreenPlaysItsOwnPlaylist() throws Exception {
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screens.getCount(); i++) {
            walk(screens, i);
        }
    }

    private void walk(ListView screens, int row) throws Exception {
        ActivityController<? extends Activity> controller = open(screens, row);
        AppCompatActivity screen = (AppCompatActivity) controller.get();
        String name = screen.getClass().getSimpleName();
        String[] titles = array(name + "_track_titles");
        List<String> types = Arrays.asList(array(name + "_track_types"));
        int asset = types.indexOf("asset");
        int live = types.indexOf("live");

        // Title, up arrow, and the tracks from its own arrays: not found, so expanded (and saved).
        assertEquals(name, app.getString(resource(name + "_activity_title", "string")), screen.getTitle().toString());
        assertTrue(name, (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(name, "[LOAD, EXPAND]", managerActions.subList(0, 2).toString());
        assertEquals(name, Arrays.asList(titles), rows(screen));
        // White text on the toolbar reaches the screen as -1, and is still the theme's white.
        assertEquals(name, ThemeUtils.getTextColor(ThemeUtils.getThemedContext(screen, ThemeUtils.resolveResourceId(screen, R.attr.toolbar_theme))),
                ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());

        // A tap plays the track; play and pause follow the player's state.
        AudioService service = player.get();
        row(screen, asset).performClick();
        run();
        assertTrue(name, service.isPlaying());
        assertEquals(name, titles[asset], service.getCurrentItem().title);
        assertPlaying(screen, true);
        click(screen, R.id.pause);
        assertTrue(name, service.isPaused());
        assertPlaying(screen, false);
        click(screen, R.id.play);
        assertPlaying(screen, true);
        click(screen, R.id.next);
        assertNotEquals(name, titles[asset], service.getCurrentItem().title);
        Playlist.ShuffleMode shuffle = service.getShuffleMode();
        Playlist.RepeatMode repeat = service.getRepeatMode();
        click(screen, R.id.indicator_shuffle);
        click(screen, R.id.indicator_repeat);
        assertNotEquals(name, shuffle, shuffle = service.getShuffleMode());
        assertNotEquals(name, repeat, repeat = service.getRepeatMode());
        click(screen, R.id.stop);
        assertTrue(name, !service.isPlaying());
        assertPlaying(screen, false);

        // The context menu of a track, and its track info: tags of the asset, status of the stream.
        assertEquals(name, Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), trackInfo(screen, asset));
        runUntil(() -> "Tone Artist".equals(dialogText(R.id.artist_text)));
        // The third row is the year; Audio503752's helpers fill it with the genre.
        assertTrue(name, Arrays.asList("Tone Album 2001", "Tone Album Tone Genre")
                .contains(dialogText(R.id.album_text) + " " + dialogText(R.id.year_text)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it, a device on every show.
        screen.removeDialog(2);
        trackInfo(screen, live);
        runUntil(() -> dialogText(R.id.title_text).contains("Stub Radio - Test Tone"));
        assertTrue(name, dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Up goes back to the launcher.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(name, Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(name, screen.isFinishing());
        controller.pause().stop().destroy();
        run();

        // Reopened with a new player, it loads the saved playlist and keeps the modes.
        player.destroy();
        startPlayer();
        managerActions.clear();
        controller = open(screens, row);
        assertEquals(name, "LOAD", managerActions.get(0));
        assertTrue(name, !managerActions.contains("EXPAND"));
        assertEquals(name, Arrays.asList(titles), rows(controller.get()));
        assertEquals(name, shuffle, player.get().getShuffleMode());
        assertEquals(name, repeat, player.get().getRepeatMode());

        // Left before its saved list is loaded, it shows the list on return.
        ActivityController<? extends Activity> left = Robolectric.buildActivity(screen.getClass()).setup();
        left.pause().stop();
        run();
        left.restart().resume();
        run();
        assertEquals(name, Arrays.asList(titles), rows(left.get()));
        left.pause().stop().destroy();
        run();

        // Turned while the asset's info is looked up: the device shows the progress dialog again
        // before the playlist is back (Robolectric does not restore managed dialogs, so by hand).
        Bundle state = new Bundle();
        trackInfo(controller.get(), asset, false);
        controller.pause().saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(screen.getClass()).create(state).start().restoreInstanceState(state);
        controller.get().showDialog(3);
        controller.postCreate(state).resume().pause().stop().destroy();
        run();

        // Stopped after the player went away, it leaves no binding and binds again when started.
        controller = Robolectric.buildActivity(screen.getClass()).create().start();
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app, AudioService.class));
        controller.stop();
        assertTrue(name, shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.restart();
        assertEquals(name, 1, shadowOf(app).getBoundServiceConnections().size());
        controller.stop().destroy();
        run();
        managerActions.clear();
    }

    private ActivityController<? extends Activity> open(ListView screens, int row) {
        screens.performItemClick(screens.getAdapter().getView(row, null, screens), row, row);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                classOf(opened.getComponent().getClassName(), Activity.class), opened).setup();
        run();
        return controller;
    }

    /** Runs the main looper and each service the app started, as the device would. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else if (service.endsWith("_PlaylistManager")) {
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                Robolectric.buildIntentService(classOf(service, IntentService.class), intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the device until the condition holds: track info is looked up on another thread. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            run();
        }
        assertTrue(condition.call());
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void assertPlaying(Activity screen, boolean playing) {
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** Long-presses the track's row, returns the titles offered and picks "Track info". */
    private List<String> trackInfo(Activity screen, int track) {
        return trackInfo(screen, track, true);
    }

    private List<String> trackInfo(Activity screen, int track, boolean runLookup) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, track).createContextMenu(menu);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            offered.add(menu.getItem(i).getTitle().toString());
        }
        screen.onContextItemSelected(menu.getItem(offered.indexOf("Track info")));
        if (runLookup) {
            run();
        }
        return offered;
    }

    private static String dialogText(int id) {
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return text != null && text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private static View row(Activity screen, int track) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(track);
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(resource(name, "array"));
    }

    private int resource(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classOf(String name, Class<T> type) {
        try {
            return (Class<? extends T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
