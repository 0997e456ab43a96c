/*
 * Exercises the Playlist model under Robolectric: building from parallel arrays, saving to and
 * loading from the app's private files, cancellation, stepping under each repeat mode, shuffled
 * order, and parcelling an AudioItem. The build helper gives each test a fresh all-asset playlist
 * in folder Audio1. The save and load tests write and read the same file name through
 * PlaylistLoader. Loaders are checked through their failed and cancelled flags and through
 * toPlaylist, which the tests expect to return null whenever loading did not succeed.
 */
package com.mivorio.dev726603.app866499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.mivorio.dev726603.app866499.Playlist.AdvanceReason;
import com.mivorio.dev726603.app866499.Playlist.PlaylistBuilder;
import com.mivorio.dev726603.app866499.Playlist.PlaylistLoader;
import com.mivorio.dev726603.app866499.Playlist.RepeatMode;
import com.mivorio.dev726603.app866499.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds n tracks named t0.mp3, t1.mp3 and so on, and reuses the titles as descriptions; the
     * path Audio1/list puts them in folder Audio1.
     */
    private static Playlist build(int tracks) {
        String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        return new PlaylistBuilder("Audio1/list", "List").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void builderMakesOneItemPerArrayEntryWithItsTrackType() {
        // The padded upper-case " LIVE " type is expected to parse as a live stream, which still
        // counts as remote.
        Playlist playlist = new PlaylistBuilder("Audio502405/playlist_1", "Title").addTracks(
                new String[] {"a.mp3", "http://localhost:8766/files/b.mp3", "http://localhost:8766/stream"},
                new String[] {"A", "B", "C"}, new String[] {"da", "db", "dc"},
                new String[] {"asset", "remote", " LIVE "}).build();

        assertEquals(3, playlist.size());
        assertEquals("Audio502405", playlist.folder);
        assertEquals(0, playlist.getCurrentIndex());
        AudioItem asset = playlist.getItem(0), remote = playlist.getItem(1), live = playlist.getItem(2);
        assertEquals("B", remote.title);
        assertEquals("dc", live.description);
        assertEquals("http://localhost:8766/files/b.mp3", playlist.getUri(1));
        assertTrue(asset.isAsset() && !asset.isRemote());
        assertTrue(remote.isRemote() && !remote.type.isLiveStream());
        assertTrue(live.isRemote() && live.type.isLiveStream());
        // The probe has null title and description and still finds index 2, so indexOf matches on
        // URI and type alone.
        assertEquals(2, playlist.indexOf(new AudioItem(null, null, "http://localhost:8766/stream", AudioItem.TrackType.LIVE)));
        // An index past the end gives null instead of throwing.
        assertNull(playlist.getItem(3));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistAndTimestamp() throws Exception {
        Playlist playlist = build(3);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.author = "Author";
        playlist.setCurrentIndex(2);
        playlist.getItem(1).album = "Album";

        PlaylistLoader saver = new PlaylistLoader(playlist);
        saver.save(context, "Audio1_playlist.json");
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "Audio1_playlist.json");
        Playlist loaded = loader.toPlaylist(context);

        assertFalse(loader.isCancelled() || loader.hasFailed());
        // The timestamp the saver recorded is expected to come back unchanged from the file.
        assertEquals(saver.lastModified, loader.lastModified);
        // The loaded copy counts as the same playlist, yet matches rejects it against the
        // original, so matches compares more than isSamePlaylist does.
        assertTrue(loaded.isSamePlaylist(playlist) && !loaded.matches(playlist));
        assertEquals("Audio1", loaded.folder);
        assertEquals("Author", loaded.author);
        assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(3, loaded.size());
        assertTrue(loaded.getItem(1).isSameTrack(playlist.getItem(1)));
        assertEquals("Album", loaded.getItem(1).album);
        assertEquals("Track 2", loaded.getCurrentItem().title);
    }

    @Test
    public void missingFileIsNotFoundAndBadContentsFailTheLoader() throws Exception {
        try {
            new PlaylistLoader().load(context, "none.json");
            // This is thrown outside the catch, since AssertionError is no FileNotFoundException,
            // so a load that returns normally fails the test.
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }

        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // The JSON is cut off after a key, so parsing must fail; load records the failure instead
        // of throwing.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.toPlaylist(context));
    }

    @Test
    public void cancelledBuilderAndLoaderReportCancelled() throws Exception {
        PlaylistBuilder builder = new PlaylistBuilder("Audio1/list", "List");
        assertTrue(builder.isPending());
        builder.cancel();
        // After cancel, addTracks still chains and build returns null.
        assertNull(builder.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
        assertTrue(builder.isCancelled());

        new PlaylistLoader(build(2)).save(context, "Audio1_playlist.json");
        PlaylistLoader loader = new PlaylistLoader();
        // Setting the state before load makes load keep the cancelled state, so toPlaylist gives
        // null.
        loader.state = PlaylistLoader.LoadState.CANCELLED;
        loader.load(context, "Audio1_playlist.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.toPlaylist(context));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = build(3);
        playlist.setCurrentIndex(2);
        // Under the default repeat mode, an automatic advance from the last of three tracks
        // returns false and stays on index 2.
        assertFalse(playlist.next(AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays on an automatic advance, so next returns true with the index
        // unchanged; a manual next at the end still stops, and a manual one from 0 moves to 1.
        assertTrue(playlist.next(AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(AdvanceReason.MANUAL));
        playlist.setCurrentIndex(0);
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 back to 2.
        assertTrue(playlist.next(AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = build(6);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(4);
        playlist.shuffle();
        Playlist copy = build(6);
        // The shuffled order must differ from an unshuffled six-track copy.
        assertTrue(playlist.hasSameOrder(playlist) && !playlist.hasSameOrder(copy));

        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        // Starts at 4 in case the first next already returns false.
        int last = 4;
        while (playlist.next(AdvanceReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
            last = playlist.getCurrentIndex();
        }
        // Six distinct indices, each added once, mean every track was visited exactly once from
        // the current one.
        assertEquals(6, played.size());
        assertEquals(last, playlist.getCurrentIndex());
        // Five steps back undo the five forward moves and land on the starting track 4.
        for (int i = 0; i < 5; i++)
            assertTrue(playlist.previous());
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("T", "D", "http://localhost:8766/stream", AudioItem.TrackType.LIVE);
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("T", copy.title);
        assertEquals("1999", copy.year);
        // The copy must differ from the empty item, so areSame cannot be true for any pair.
        assertFalse(AudioItem.areSame(copy, AudioItem.empty()));
    }
}
