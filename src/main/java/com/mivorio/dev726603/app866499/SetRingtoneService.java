package com.mivorio.dev726603.app866499;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into that sound's
 * public folder, registers the copy with MediaStore as a sound of that type, makes it the default
 * and answers with a local RINGTONE_SET broadcast, or ERROR when the track cannot be copied.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev726603.app866499.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder, where an asset track is found. */
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ERROR;
        String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        try {
            InputStream in = item.isAsset() ? getAssets().open(folder != null ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                // From Android 10 MediaStore places the file itself and hands out a stream to it;
                // before, the file is written into the public folder and registered by its path.
                Uri sound = null;
                OutputStream out;
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                    sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = sound != null ? getContentResolver().openOutputStream(sound) : null;
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(folderName);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    out = new FileOutputStream(file);
                }
                if (out != null) {
                    try {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                    if (sound == null) {
                        sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
                if (sound != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                    result = RINGTONE_SET;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // answered with ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }
}
