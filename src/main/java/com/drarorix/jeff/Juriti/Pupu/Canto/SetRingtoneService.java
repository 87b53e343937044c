/*
 * Copies a track into the public folder for its sound type, registers the file in MediaStore and
 * makes the returned URI the system default for that type. IntentService runs onHandleIntent on a
 * worker thread, one intent at a time. The steps run in order copy, addToMediaStore,
 * setActualDefaultRingtoneUri, and each needs the previous result. Afterwards a local broadcast
 * goes out: RINGTONE_SET on success, or ERROR when a step threw an IOException.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/*
 * Sets a track as ringtone, notification sound or alarm sound: copies it into the matching
 * public folder, adds it to MediaStore and makes it the default sound of its type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action begins with this prefix, so senders and receivers must
     * use the full constants below.
     */
    private static final String PREFIX = "com.example.studio.Juriti.Pupu.Canto.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, and directoryFor and the IS_* flags handle
        // it like any ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_RINGTONE_SET;
        try {
            File file = copy(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            // A null insert becomes an IOException, so the single catch reports it as
            // BROADCAST_ERROR and no null default is set.
            if (uri == null) {
                throw new IOException("MediaStore refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT to get this broadcast, because
        // every category on an intent has to appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // Copies the asset or downloads the stream into the public folder of the sound type.
    private File copy(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The copy is named after the URI's last path segment; for example, a URI ending in
        // /songs/bell.mp3 gives bell.mp3 in the chosen folder.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        HttpURLConnection connection = null;
        // An asset is read from folder/uri in the APK. Any other item is fetched over HTTP, and
        // only a 200 response is copied.
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The connection is closed here because the finally that disconnects it only
                // guards the copy below.
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A partly written file is removed before the error propagates, so no truncated sound
            // is left in the public folder.
            file.delete();
            throw e;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    // Adds the file to MediaStore as a sound of the given type, replacing an older entry for it.
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the file extension and is null when the extension is
        // unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Any row with the same DATA path is deleted first, so setting the same file again leaves
        // a single MediaStore entry.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return resolver.insert(table, values);
    }

    /**
     * Maps a RingtoneManager type to a public directory; any value other than notification or
     * alarm, TYPE_RINGTONE included, goes to Ringtones.
     */
    private static String directoryFor(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }
}
