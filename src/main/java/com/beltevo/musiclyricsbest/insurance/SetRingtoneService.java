/*
 * Does all of its work on the IntentService worker thread, one intent at a time. It reads the
 * track, an optional asset folder and the sound type from the extras, and rejects live streams and
 * tracks without a file name. It opens the source stream from the assets or from the audio cache,
 * copies it into the public folder for the type, and replaces any media store row for that path.
 * It then sets the inserted row as the system default. Every exit path sends exactly one local
 * broadcast, and the finally block closes both streams.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound. The track's file
 * (an asset, or the downloaded file of a remote track) is copied to the shared folder for that kind
 * of sound, registered with the media store and set as the default. The result is broadcast
 * locally as ACTION_RINGTONE_SET or ACTION_ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM      = "com.beltevo.musiclyricsbest.insurance.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER    = "com.beltevo.musiclyricsbest.insurance.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String EXTRA_RINGTONE_TYPE   = "com.beltevo.musiclyricsbest.insurance.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI    = "com.beltevo.musiclyricsbest.insurance.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE   = "com.beltevo.musiclyricsbest.insurance.SetRingtoneService.ERROR_MESSAGE";

    public static final String ACTION_RINGTONE_SET   = "com.beltevo.musiclyricsbest.insurance.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR          = "com.beltevo.musiclyricsbest.insurance.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can hand an IntentService a null intent, and there is nothing to act on then.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        if (item != null && item.type != null && item.type.isLiveStream()) {
            broadcastError(getString(R.string.ringtone_error_live_stream));
            return;
        }
        // The copy keeps the track's own file name, so "songs/track.mp3" gives "track.mp3". A null
        // item, a null uri or a uri with no path segment all lead to the no-file error.
        String fileName = (item != null && item.uri != null) ? Uri.parse(item.uri).getLastPathSegment() : null;
        if (fileName == null || fileName.length() == 0) {
            broadcastError(getString(R.string.ringtone_error_no_file));
            return;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            // item is known to be non-null here, because fileName is only non-null when item and
            // its uri are.
            if (item.isAsset()) {
                // With folder "audio" and uri "a.mp3" this opens "audio/a.mp3"; a null or empty
                // folder opens the uri as it stands.
                String assetPath = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
                in = getAssets().open(assetPath);
            } else {
                // A remote track can only be used once it has been downloaded.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // Both the cache entry and the file on disk must exist; if either is missing the
                // error is sent and no copy starts.
                if (cache == null || !cache.isCached(item.uri) || !new File(cache.getPath(item.uri)).exists()) {
                    broadcastError(getString(R.string.ringtone_error_no_file));
                    return;
                }
                in = new FileInputStream(cache.getPath(item.uri));
            }

            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
            if (!dir.exists()) {
                // The result of mkdirs is not read; if the folder cannot be made, opening the
                // output throws FileNotFoundException, which lands in the IOException handler as a
                // copy error.
                dir.mkdirs();
            }
            // A track with the same file name overwrites an earlier copy in the same folder.
            File file = new File(dir, fileName);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Closing before the media store reads the file makes sure every byte has been
            // written. A failed close becomes a copy error, and clearing out keeps the finally
            // block from closing it a second time.
            out.close();
            out = null;

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
            // For the three known types exactly one of these flags is true; any other type sets
            // none of them, while the file still goes to the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // A row left from an earlier copy of the same file is replaced.
            ContentResolver resolver = getContentResolver();
            // Picks the internal or external audio table according to where path lies.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // The delete matches the exact absolute path, so only the row for this one file is
            // removed before the insert.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri newUri = resolver.insert(contentUri, values);
            if (newUri == null) {
                // Returning inside the try still runs the finally block, which closes the input
                // stream.
                broadcastError(getString(R.string.ringtone_error_media_store));
                return;
            }

            // Writing the system default can be refused without the settings-write permission; the
            // SecurityException handler below turns that refusal into an error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

            Intent broadcast = new Intent(ACTION_RINGTONE_SET);
            // IntentFilter matching requires every category on the intent to appear in the filter,
            // so receivers must list CATEGORY_DEFAULT.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
            broadcast.putExtra(EXTRA_RINGTONE_URI, newUri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch (IOException e) {
            // The exception message is formatted into the user-facing string.
            broadcastError(getString(R.string.ringtone_error_copy, e.getMessage()));
        } catch (SecurityException e) {
            broadcastError(getString(R.string.ringtone_error_permission, e.getMessage()));
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * TYPE_NOTIFICATION (2) maps to Notifications and TYPE_ALARM (4) maps to Alarms; ringtones and
     * any other value map to Ringtones.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The MIME type for the file name's extension; "audio/*" when the extension is unknown.
     */
    private static String getMimeType(String fileName) {
        String mimeType = null;
        // Only the text after the last dot counts, so "song.remix.MP3" gives "mp3" and then
        // "audio/mpeg".
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            // The extension is lowercased because MimeTypeMap looks up lowercase extensions.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        }
        return (mimeType != null) ? mimeType : "audio/*";
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent(ACTION_ERROR);
        // Carries the same category as the success broadcast, so one receiver filter can match
        // both.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing left to do with a stream that will not close.
            }
        }
    }
}
