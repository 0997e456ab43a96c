/*
 * Runs SetRingtoneService in Robolectric on a remote track and checks both its broadcast answer
 * and its effect on the default notification sound. The test listens on the local broadcast
 * manager for either outcome action. It calls onHandleIntent directly so the work runs on the test
 * thread, then idles the main looper so queued broadcasts arrive before the asserts. A server on
 * port 8766 must serve the files under stubs/files, as StubServer does, because the stored sound
 * is compared byte for byte with that file.
 */
package com.mivorio.dev726603.app866499;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void remoteTrackBecomesDefaultNotificationSoundAndRingtoneSetIsSent() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        final List<String> answers = new ArrayList<>();
        // ERROR is registered as well, so an error answer lands in the list and fails the
        // comparison instead of leaving it empty.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        AudioItem track = new AudioItem("Tone", "", "http://localhost:8766/files/remote_tone.wav",
                AudioItem.TrackType.REMOTE);
        Intent request = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, track)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

        Robolectric.buildIntentService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        // LocalBroadcastManager hands broadcasts to receivers through a main-looper handler, so
        // without this idle the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one answer is expected, and it must be RINGTONE_SET rather than ERROR.
        assertEquals(Collections.singletonList(SetRingtoneService.RINGTONE_SET), answers);
        // The default notification URI should name the MediaStore row the service inserted, and
        // that row must carry the notification flag.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Cursor row = app.getContentResolver().query(sound,
                new String[] {MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        row.close();
        InputStream copy = app.getContentResolver().openInputStream(sound);
        // The bytes read back through the content resolver must equal the file the server sent, so
        // the service stored the whole download unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/remote_tone.wav")), readAll(copy));
    }

    /**
     * Reads until read returns -1 in 4096-byte chunks, writing only the n bytes each call filled,
     * since the last chunk is usually partial; the stream is closed only when reading finishes
     * without an exception.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
