/*
 * Takes an AudioItem, an asset folder and a RingtoneManager type from the intent, opens the
 * track's bytes from the app's assets, from the audio cache or from the network, and inserts a
 * media store row flagged for that type. The bytes are then copied either into a file the service
 * creates itself (before Android 10) or into the stream the content resolver opens for the new
 * row. The row is then made the default for the type. Every exception, from a missing extra to a
 * failed copy, is caught, and only the broadcast action tells the caller how it went.
 */
package com.valtavel.riad.asalehen;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's audio into the shared folder for its kind of sound, registers it with the media
 * store as that kind and makes it the default for the RingtoneManager type given. Broadcasts
 * RINGTONE_SET locally, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared prefix of the three extra keys and of the two broadcast actions, e.g. PREFIX +
     * "ERROR".
     */
    private static final String PREFIX = "com.valtavel.riad.asalehen.SetRingtoneService.";

    public SetRingtoneService() {
        // IntentService hands each intent to onHandleIntent on one worker thread, one at a time,
        // so two requests never copy at once.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the catch block changes this, so a missing AUDIO_ITEM extra (a null item fails at
        // item.uri) also ends as ERROR.
        String result = "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // With no type extra the track becomes the ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Any type other than notification or alarm, including TYPE_ALL, is stored under
            // Ringtones.
            String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();

            // Only remote items look in the cache; a null path means the track is not cached and
            // is fetched again.
            String cachedPath = item.isRemote() ? AudioService.getCachedPath(item.uri) : null;
            InputStream in;
            // With folder "audio" and uri "tone.wav" the asset opened is audio/tone.wav.
            if (item.isAsset()) {
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            } else if (cachedPath != null) {
                in = new FileInputStream(cachedPath);
            } else {
                in = new URL(item.uri).openStream();
            }

            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For each of the three known types exactly one flag is true, and the row is never
            // listed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Stays null from Android 10 on, which later selects the content resolver's output
            // stream.
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store makes the file itself in the folder it is given.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            } else {
                // Before Android 10 the app makes the shared folder and names the file's absolute
                // path in DATA.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The row must exist before copying, because from Android 10 its URI is the only place
            // the bytes can go.
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            // Before Android 10 the bytes go straight to the file whose path is in DATA.
            OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies until end of stream, in chunks of up to 8192 bytes.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed whether the copy finishes or throws.
                in.close();
                out.close();
            }
            // The new row becomes the default for the requested type only after its bytes are
            // written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            result = "ERROR";
        }
        // Delivered only inside this process; receivers listen for PREFIX + "RINGTONE_SET" or
        // PREFIX + "ERROR".
        Intent broadcast = new Intent(PREFIX + result);
        // An intent filter matches only if it lists every category of the intent, so listening
        // filters must include DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
