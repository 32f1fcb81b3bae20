/*
 * Queued download worker. onStartCommand runs on the main thread and records cancels in
 * cancelTimes at once; onHandleIntent then handles each queued intent in turn on a single worker
 * thread. A download checks cancelTimes before it starts and after each chunk it reads. It streams
 * into "<target>.tmp" and only renames that file to the target once everything has arrived, so a
 * partial file never sits under the target name. Broadcasts are local to the app and copy every
 * extra of the request, so a receiver can tell which request each one belongs to.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time, through a temporary file that
 * is renamed on success. Every broadcast carries the request's extras: DOWNLOADING, PROGRESS
 * (EXTRA_PROGRESS_BYTES, EXTRA_TOTAL_BYTES, 0 when unknown; at most twice a second), then one of
 * DOWNLOADED, CANCELLED or ERROR (EXTRA_ERROR_MESSAGE). With EXTRA_OVERWRITE false an existing
 * target counts as downloaded without fetching.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancels the downloads of EXTRA_FROM_URI requested before EXTRA_TIMESTAMP (the arrival time
     * when absent): the running one stops, queued ones are skipped.
     */
    public static final String ACTION_CANCEL          = "com.example.musiclyricsbest.insurance.FileDownloader.action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to the requester. They are private, so they are
     * used only for outgoing broadcasts.
     */
    private static final String BROADCAST_DOWNLOADING = "com.example.musiclyricsbest.insurance.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS    = "com.example.musiclyricsbest.insurance.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED  = "com.example.musiclyricsbest.insurance.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED   = "com.example.musiclyricsbest.insurance.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR       = "com.example.musiclyricsbest.insurance.FileDownloader.broadcast.ERROR";

    /**
     * Least gap between two PROGRESS broadcasts, which keeps a fast download from flooding
     * receivers; the two timeouts below apply to the connection and to each read.
     */
    private static final long   PROGRESS_INTERVAL_MS  = 500;
    private static final int    CONNECT_TIMEOUT_MS    = 15000;
    private static final int    READ_TIMEOUT_MS       = 30000;

    /**
     * URL to the time of its latest cancel. A download whose EXTRA_TIMESTAMP is not after it is
     * cancelled. Filled on the main thread in onStartCommand, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new HashMap<>();

    public FileDownloader () {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here at once, as the worker may be busy with the download it stops. It
     * is still queued, so that the service stops as usual and the record is dropped once every
     * request queued before it has been handled.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            // The timestamp is written into the intent itself, so the queued copy reaches
            // onHandleIntent with the same value that went into cancelTimes, and the equality
            // check there can match it.
            if (!intent.hasExtra(AudioCacheService.EXTRA_TIMESTAMP)) {
                intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
            }

            if (url != null) {
                synchronized (cancelTimes) {
                    // A later cancel for the same URL overwrites the earlier time, so only the
                    // latest cancel is kept for each URL.
                    cancelTimes.put(url, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent == null) {
            return;
        }

        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

        // The cancel has now come up in the queue, so every request queued before it has been
        // handled. The record is dropped only if no newer cancel replaced it. Example: cancels at
        // 1000 and 2000 both get recorded, and the map holds 2000. Handling the 1000 cancel leaves
        // the record in place, and handling the 2000 cancel removes it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (from != null) {
                long time = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);

                synchronized (cancelTimes) {
                    Long latest = cancelTimes.get(from);

                    if (latest != null && latest == time) {
                        cancelTimes.remove(from);
                    }
                }
            }
            return;
        }

        String  to        = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        long    timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);

        // An empty source or target cannot be fetched or written, so the request ends here with an
        // ERROR broadcast.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            // Without a message the service reports its generic error.
            broadcastError(intent, null);
            return;
        }

        File temp = new File(to + ".tmp");

        // A request queued before a cancel of its URL is skipped. Any leftover temporary file is
        // deleted, so no stale partial data remains.
        if (isCancelled(from, timestamp)) {
            temp.delete();
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }

        File target = new File(to);

        // Returning before DOWNLOADING means a cached file produces a single DOWNLOADED broadcast,
        // with no PROGRESS broadcasts.
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(intent, BROADCAST_DOWNLOADED);
            return;
        }

        broadcast(intent, BROADCAST_DOWNLOADING);

        HttpURLConnection connection = null;
        InputStream       in         = null;
        OutputStream      out        = null;

        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);

            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request. Any status outside 2xx, such as a 404 or a 304,
            // ends the request with an error; the finally block still disconnects.
            int status = connection.getResponseCode();

            if (status < 200 || status > 299) {
                broadcastError(intent, getString(R.string.download_error_http_status, status));
                return;
            }

            // Only the bare type is compared, case-insensitively, so "Audio/MPEG; charset=x"
            // matches a listed "audio/mpeg". A response with no Content-Type is never rejected.
            String            mimeType     = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);

            if (mimeType != null && unacceptable != null) {
                for (String type : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        broadcastError(intent, getString(R.string.download_error_content_type, mimeType));
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown, so max turns that into 0, the
            // value receivers are told means unknown.
            long total = Math.max(connection.getContentLength(), 0);

            File directory = target.getParentFile();

            if (directory != null) {
                // The parent directory is created first, because opening a FileOutputStream in a
                // directory that does not exist throws.
                directory.mkdirs();
            }

            in = connection.getInputStream();
            out = new FileOutputStream(temp);

            byte[]  buffer       = new byte[16 * 1024];
            long    done         = 0;
            long    lastProgress = 0;
            boolean cancelled    = false;
            int     count;

            while ((count = in.read(buffer)) != -1) {
                // Cancellation is checked after each chunk is read and before it is written, so a
                // cancel stops the download within one chunk of up to 16 KiB.
                if (isCancelled(from, timestamp)) {
                    cancelled = true;
                    break;
                }

                out.write(buffer, 0, count);
                done += count;

                long now = SystemClock.elapsedRealtime();

                // lastProgress starts at 0 and elapsedRealtime counts from boot, so the first
                // chunk almost always reports progress. After that, with chunks arriving every 100
                // ms, about one chunk in five triggers a broadcast.
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    broadcastProgress(intent, done, total);
                }
            }

            // The stream is closed before the rename so all bytes are flushed. Setting out to null
            // tells the finally block that the temporary file is no longer in the middle of a
            // write.
            out.close();
            out = null;

            if (cancelled) {
                temp.delete();
                broadcast(intent, BROADCAST_CANCELLED);
            } else {
                // The last chunk may have fallen inside the throttle window, so a final PROGRESS
                // broadcast reports the full byte count before DOWNLOADED.
                broadcastProgress(intent, done, total);

                // File.renameTo is not guaranteed to replace an existing file, so the old target
                // is removed first.
                if (target.exists()) {
                    target.delete();
                }

                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to rename " + temp.getPath() + " to " + target.getPath());
                }

                broadcast(intent, BROADCAST_DOWNLOADED);
            }
        } catch (IOException e) {
            // Any I/O failure, including the rename failure thrown above, discards the partial
            // file. The message falls back to e.toString() when the exception has no text.
            temp.delete();

            String message = e.getMessage();

            broadcastError(intent, getString(R.string.download_error,
                                             message != null && message.length() > 0 ? message : e.toString()));
        } finally {
            // out is still set only if an exception escaped while the temporary file was open; the
            // file is closed and removed here, including for unchecked exceptions that the catch
            // block does not handle.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) { }
                temp.delete();
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled (String url, long timestamp) {
        synchronized (cancelTimes) {
            Long cancelTime = cancelTimes.get(url);

            // The check uses <=, so a request queued at the same moment as the cancel is also
            // cancelled. A request with no timestamp gets 0 and is cancelled by any recorded
            // cancel of its URL. Example: with a cancel at 1000, a request stamped 900 is
            // cancelled and one stamped 1100 is not.
            return cancelTime != null && timestamp <= cancelTime;
        }
    }

    /**
     * "audio/mpeg; charset=x" gives "audio/mpeg"; null stays null.
     */
    private static String mimeTypeOf (String contentType) {
        if (contentType == null) {
            return null;
        }

        // Parameters follow the first ';', so only the text before it is kept, then trimmed and
        // lowercased with a fixed locale.
        int pos = contentType.indexOf(';');

        if (pos >= 0) {
            contentType = contentType.substring(0, pos);
        }

        return contentType.trim().toLowerCase(Locale.US);
    }

    private Intent createBroadcast (Intent request, String action) {
        Intent broadcast = new Intent(action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets receivers match a result to its URL, path and timestamp.
        broadcast.putExtras(request);

        return broadcast;
    }

    private void broadcast (Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, action));
    }

    private void broadcastProgress (Intent request, long done, long total) {
        Intent broadcast = createBroadcast(request, BROADCAST_PROGRESS);

        broadcast.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
        broadcast.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError (Intent request, String message) {
        Intent broadcast = createBroadcast(request, BROADCAST_ERROR);

        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
