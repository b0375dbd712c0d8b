/*
 * Each request runs on the IntentService worker. It reads the track, its asset folder and the
 * sound type from extras, and opens the track's bytes from one of three sources. The bytes are
 * copied into shared audio storage, and the resulting media-store Uri is handed to
 * RingtoneManager. openTrack tries the app's assets first, then the audio cache, and falls back to
 * a download into a fixed cache file. That file is deleted after every request. store branches on
 * Android 10: before it, a plain file is written and registered; from it on, a pending media-store
 * entry is filled through the resolver. Any IOException or RuntimeException on the way ends in the
 * ERROR broadcast.
 */
package com.allefen.atifaslam;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the public
 * Ringtones, Notifications or Alarms directory, adds it to the media store and sets it as the
 * system default. Broadcasts RINGTONE_SET or ERROR (local, category DEFAULT).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra name and broadcast action used here, e.g. extra PREFIX + "AUDIO_ITEM"
     * and action PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.allefen.atifaslam.SetRingtoneService.";
    private static final String TAG = "SetRingtoneService";

    /**
     * Used only for the fallback download: 64 KiB buffer, total ignored. onProgress returns false
     * for each chunk, which lets the download run to its end; a listener returning true stops it.
     */
    private static final HttpDownloader.ProgressListener NO_PROGRESS = new HttpDownloader.ProgressListener() {
        @Override
        public int getBufferSize() {
            return 64 * 1024;
        }

        @Override
        public void setTotalBytes(long total) {
        }

        @Override
        public boolean onProgress(long bytesSoFar) {
            return false;
        }
    };

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // IntentService handles one intent at a time, so two requests never use this fixed scratch
        // file at once.
        File download = new File(getCacheDir(), "ringtone.download");
        String outcome;
        // try-with-resources closes the track stream before the finally block deletes the
        // download.
        try (InputStream track = openTrack(item, folder, download)) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(track, item, type));
            outcome = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not set the sound", e);
            outcome = "ERROR";
        } finally {
            // Deleting a file that was never created, when the track came from assets or the
            // cache, does no harm.
            download.delete();
        }
        // The action is PREFIX + outcome, e.g. "...SetRingtoneService.ERROR"; receivers need
        // CATEGORY_DEFAULT in their filter to match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + outcome).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The asset under {@code folder}, the complete cached copy, or else a download into {@code download}. */
    private InputStream openTrack(AudioItem item, String folder, File download) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the asset root: folder "tones" and uri "a.mp3" open
            // "tones/a.mp3", while an empty or null folder opens "a.mp3".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        // The map may be null, and then the cache is skipped.
        AudioCacheMap cache = AudioCacheService.lookup("audio_cache.dat");
        // isCached holds only for an entry marked complete whose file exists, so a half-downloaded
        // file is never streamed.
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        // A blocking download on the worker; an HTTP error such as 404 comes back as an
        // IOException.
        HttpDownloader.download(item.uri, download, null, null, NO_PROGRESS);
        return new FileInputStream(download);
    }

    /**
     * Copies the track into the public Ringtones, Notifications or Alarms directory and adds it to
     * the media store as a sound of {@code type}: through the media store from Android 10, as a
     * file (replacing an earlier entry of it) before.
     */
    private Uri store(InputStream track, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last path segment without the query, e.g.
        // ".../music/a.mp3?v=2" gives "a.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
        // For the three known types exactly one flag is true; IS_MUSIC false keeps the sound apart
        // from music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // The entry stays pending while its bytes are written and is published only after the
            // copy succeeds.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = insert(resolver, table, values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(track, out);
            } catch (IOException | RuntimeException e) {
                // A failed copy removes the half-written pending entry before rethrowing, so no
                // broken row is left.
                resolver.delete(uri, null, null);
                throw e;
            }
            // values.clear() makes the update touch only IS_PENDING and leave the fields set at
            // insert alone.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing directory is not an error; mkdirs is tried only when it is missing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File target = new File(dir, name);
        // A file of the same name in that directory is overwritten.
        try (OutputStream out = new FileOutputStream(target)) {
            copy(track, out);
        }
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        // Any earlier row for this path is removed first, so the insert is the only media-store
        // row pointing at the file.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
        return insert(resolver, table, values);
    }

    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
        Uri uri = resolver.insert(table, values);
        // The provider's null answer becomes an IOException, so it takes the same ERROR path as
        // other failures.
        if (uri == null) {
            throw new IOException("The media store did not take " + values);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream can return null; this check gives both branches an IOException instead
        // of a NullPointerException.
        if (out == null) {
            throw new IOException("No stream to write the sound to");
        }
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream; a 0-byte read just loops again.
        for (int n; (n = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
