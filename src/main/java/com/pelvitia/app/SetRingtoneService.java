/*
 * onHandleIntent reads the track, its asset folder and the sound kind from the intent, streams the
 * track's bytes into a new sound file, registers that file with the media store and sets the
 * resulting address as the default for the kind. open chooses where the bytes come from, and copy
 * moves them and closes both ends. Before Android Q the file is written first and inserted with
 * its path; from Q on the entry is inserted first and the bytes are written into the address it
 * returns. Exactly one local broadcast follows, RINGTONE_SET with the sound's URI or, on any
 * failure, the same intent turned into ERROR, still carrying AUDIO_ITEM and RINGTONE_TYPE.
 */
package com.pelvitia.app;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager numbers them): it copies the track into the public folder of that kind of sound,
 * through the media store where the device has scoped storage, and sets it as the default. It answers RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.app.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing RINGTONE_TYPE extra means the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "AUDIO_ITEM", item).putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            // Any type that is neither ringtone nor notification falls through to the alarms
            // folder, so TYPE_ALARM (4) and also TYPE_ALL (7) land in DIRECTORY_ALARMS.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            // The file name is the text after the last '/', so "music/song.mp3" gives "song.mp3";
            // a uri with no '/' gives lastIndexOf -1, hence index 0 and the whole uri. A null item
            // throws NullPointerException here, which the catch turns into ERROR.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the folder, and the track is written to it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // When insert returns null nothing is copied, and the null check after the branch
                // reports the failure.
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri != null) {
                    copy(open(item, folder), getContentResolver().openOutputStream(soundUri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; if the folder cannot be made,
                // FileOutputStream throws FileNotFoundException, an IOException, and the catch
                // reports it.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(open(item, folder), new FileOutputStream(file));
                // On this path the media store entry only points at the file already written, so
                // it has to be inserted after the copy.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (soundUri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // A refusal to change the setting surfaces as a RuntimeException such as
            // SecurityException and is caught below like any other failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.putExtra(PREFIX + "URI", soundUri.toString());
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so ERROR_MESSAGE is never
            // absent.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // The broadcast goes out on both the success and the error path, and only within this
        // app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        // Both streams are closed by try-with-resources even when read or write throws; the loop
        // stops when read returns -1 at end of stream.
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** The track's bytes: an asset from its folder, else its downloaded copy, else its address. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is joined in front of the asset name, so folder "tracks" and uri
            // "a.mp3" open "tracks/a.mp3"; a null or empty folder opens the uri as it stands.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        File downloaded = new File(AudioCacheMap.EMPTY.getTempPath(item.uri));
        // A temp file that exists is read locally; otherwise the uri is fetched as a URL, which
        // throws MalformedURLException, an IOException, when it is not a valid address.
        return downloaded.exists() ? new FileInputStream(downloaded) : new URL(item.uri).openStream();
    }
}
