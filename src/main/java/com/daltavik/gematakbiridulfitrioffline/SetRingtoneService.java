/*
 * Handles one intent at a time on the IntentService worker thread. The type extra picks the shared
 * folder, the MediaStore flag column and the label used in errors. The track stream is opened
 * first. From Android Q on, a MediaStore row is inserted and the track is written into it; on
 * older releases the file is written and then registered. Only after that is the row made the
 * type's default. Any exception in that sequence, including a missing item extra, ends in an ERROR
 * broadcast whose message names the sound type.
 */
package com.daltavik.gematakbiridulfitrioffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset from the given folder, or the cached copy of a remote track) to shared
 * storage under the folder for its sound type, adds it to the MediaStore as a ringtone,
 * notification or alarm sound, and makes it that type's default. Broadcasts RINGTONE_SET, or
 * ERROR with EXTRA_ERROR_MESSAGE when it can't.
 */
public class SetRingtoneService extends IntentService {
    /** Intent extras */
    public static final String AUDIO_ITEM = "com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.AUDIO_ITEM";
    /**
     * Read only for asset items: it is the folder inside the app's assets that holds the track.
     */
    public static final String AUDIO_FOLDER = "com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.AUDIO_FOLDER";
    /**
     * A RingtoneManager type: TYPE_RINGTONE (the default), TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String RINGTONE_TYPE = "com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.RINGTONE_TYPE";

    /** Intent broadcast actions (LocalBroadcastManager, CATEGORY_DEFAULT) */
    public static final String RINGTONE_SET = "com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.daltavik.gematakbiridulfitrioffline.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.daltavik.gematakbiridulfitrioffline.extra.ERROR_MESSAGE";

    /**
     * The cache index that AudioCacheService keeps the downloaded tracks in.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The name passed to IntentService names its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may hand a null intent to a restarted service; there is nothing to set
        // then.
        if (intent == null) {
            return;
        }
        // Any value other than notification or alarm keeps the ringtone folder, column and label,
        // but that value itself is still what the default is set for.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        int typeName = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            typeName = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
            typeName = R.string.alarm_sound;
        }

        try {
            // A missing extra gives a null item, and the NullPointerException on item.uri is
            // caught below as an ERROR.
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            // The file name is the URI's last segment; for example, a URI ending in
            // /tracks/song.mp3 gives song.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null) {
                throw new FileNotFoundException(item.uri);
            }

            // An unknown or missing extension gives null, which falls back to the generic audio
            // type.
            String mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // The flag column set to true is what lists the file as a sound of the chosen type.
            values.put(column, true);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            // The track is opened before any storage work, so an uncached remote track fails
            // before a file or row is created.
            try (InputStream in = openTrack(item, intent.getStringExtra(AUDIO_FOLDER))) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the MediaStore makes the file under the type's folder,
                    // replacing the row of an earlier copy, and the track is written into it
                    Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    String relativePath = directory + "/";
                    String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                            + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                    // Rows with the same folder and name are removed first, so setting the same
                    // track again leaves one entry.
                    try (Cursor earlier = resolver.query(collection, new String[] { MediaStore.MediaColumns._ID },
                            selection, new String[] { relativePath, name }, null)) {
                        // A null cursor counts as no earlier rows.
                        while (earlier != null && earlier.moveToNext()) {
                            resolver.delete(ContentUris.withAppendedId(collection, earlier.getLong(0)), null, null);
                        }
                    }
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                    // From Q on, the file exists only once its row is inserted, so the insert
                    // comes before writing through openOutputStream.
                    uri = resolver.insert(collection, values);
                    if (uri == null) {
                        throw new IOException("MediaStore insert failed: " + name);
                    }
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                } else {
                    // Copy the track out, then add it to the MediaStore, replacing the row of an
                    // earlier copy at the same path
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The mkdirs result is not checked; if the folder is still missing,
                    // FileOutputStream throws and the error path runs.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // A file of the same name is overwritten.
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                    String path = file.getAbsolutePath();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                    // The old row for this path is deleted so the insert below adds one fresh row
                    // for the file.
                    resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                    uri = resolver.insert(contentUri, values);
                    if (uri == null) {
                        throw new IOException("MediaStore insert failed: " + path);
                    }
                }
            }

            // Reached only after the data is written and the row exists, so the default never
            // points at an empty entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(RINGTONE_SET));
        } catch (Exception e) {
            Intent error = new Intent(ERROR);
            // Only the type's label goes into the message, not the exception's details.
            error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, getString(typeName)));
            broadcast(error);
        }
    }

    /**
     * An asset is read from its folder; a remote track only from its cached copy.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder audio and uri x.mp3 open audio/x.mp3 from the assets.
            return getAssets().open(folder + "/" + item.uri);
        }
        // Reads the index that AudioCacheService keeps; a null map or an uncached uri ends in
        // FileNotFoundException.
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
        if (map != null && map.isCached(item.uri)) {
            return new FileInputStream(map.getPath(item.uri));
        }
        throw new FileNotFoundException("Not cached: " + item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks, writing only the count each read returned, until read reports -1
        // at the end of the stream.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private void broadcast(Intent intent) {
        // Every category on an intent must appear in a receiver's filter, so only receivers that
        // also list CATEGORY_DEFAULT get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
