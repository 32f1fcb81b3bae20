/*
 * Keeps the cache items of one cache file in memory, keyed by track URL, and persists them in a
 * versioned binary format. Each item holds a file name, a downloaded flag, a status and a
 * progress. Loader, saver and updater services call load, save and write, and AudioCacheService's
 * registry shares maps between threads, so every item access holds the map's lock. Listeners are
 * read from volatile fields and called after the lock is released, so they can call back into the
 * map. merge folds another map in and deletes files that lose a conflict, reporting each deletion
 * through deleteListener.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URL. All item access is synchronized on the
 * map; the listeners are called outside that lock, on the calling thread.
 */
public class AudioCacheMap implements AudioCacheProvider {
    public interface DeleteListener {
        void onDeleteResult (String key, String path, boolean success);
    }

    /**
     * A shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * read rejects any file whose first int differs from this value. Changing the layout of write
     * needs a new value here.
     */
    private static final int    FORMAT_VERSION = 1;
    private static final String DIRECTORY      = "/Android/data/com.beltevo.musiclyricsbest.insurance/cache/audio";

    /**
     * Read once into a local before each call, so a concurrent reset to null cannot fall between
     * the null check and the call.
     */
    public volatile AudioCacheProvider.StatusListener statusListener;
    public volatile DeleteListener                    deleteListener;

    /**
     * Guarded by this map's lock. obtainItem and isFileNameTaken rely on the caller holding it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap (DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem (String key) {
        return items.containsKey(key);
    }

    /**
     * The stored item itself, or a fresh empty item (not stored) when the key is absent.
     */
    public synchronized CacheItem getItem (String key) {
        CacheItem item = items.get(key);

        // The empty item is not stored, so changes made to it are lost. Updates go through
        // obtainItem instead.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus (String key) {
        return getItem(key).status;
    }

    /**
     * Creates the item when absent. statusListener hears of the change only when the status
     * differs from the stored one.
     */
    @Override
    public void setStatus (String key, CacheItem.Status status) {
        boolean changed;

        // The comparison and the update share one lock, so two racing calls cannot both see a
        // change for the same new status.
        synchronized (this) {
            CacheItem item = obtainItem(key);

            changed = item.status != status;
            item.status = status;
        }

        AudioCacheProvider.StatusListener listener = statusListener;

        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public synchronized void setCached (String key, boolean cached) {
        obtainItem(key).downloaded = cached;
    }

    /**
     * Stores the playback position (ms) of the item.
     */
    public synchronized void setProgress (String key, int progress) {
        obtainItem(key).progress = progress;
    }

    public synchronized void setFileName (String key, String fileName) {
        // A null name is stored as "", so pathOf and the name comparison in merge see a string.
        obtainItem(key).fileName = fileName != null ? fileName : "";
    }

    public synchronized boolean isCached (String key) {
        CacheItem item = items.get(key);

        // An absent key counts as not cached, and no empty item is created for it.
        return item != null && item.downloaded;
    }

    /**
     * Full path of the item's file in getDirectory(), whether downloaded yet or not; "" when the
     * key is absent or has no file name.
     */
    public synchronized String getPath (String key) {
        CacheItem item = items.get(key);

        return item != null ? pathOf(item.fileName) : "";
    }

    /**
     * The audio cache folder on external storage.
     */
    public String getDirectory () {
        // The folder is built fresh on every call from the external storage root.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + DIRECTORY;
    }

    /**
     * The URL's last path segment (characters other than letters, digits, '.', '-' and '_' made
     * '_'), prefixed with the hex hash of the whole URL so that equal names from different URLs
     * differ. Should another key of this map hold the name all the same, a counter is added.
     */
    public synchronized String createFileName (String url) {
        String segment = Uri.parse(url).getLastPathSegment();

        if (segment == null || segment.length() == 0) {
            segment = "audio";
        }

        // toHexString treats a negative hash as unsigned, so the prefix never holds a minus sign.
        String base = Integer.toHexString(url.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = base;

        for (int i = 1; isFileNameTaken(name, url); i++) {
            name = i + "_" + base;
        }

        return name;
    }

    /**
     * Folds the other map's entries into this one. A key only the other holds is copied, and so is
     * the other's item where this one holds no downloaded file or the same file. Where both hold
     * downloaded, different files, this map's item stays, the other's file is deleted and
     * deleteListener told. Where only this map holds a downloaded file, its item stays.
     */
    public void merge (AudioCacheMap other) {
        // The other map is copied under its own lock and then processed under this one. The two
        // locks are never held together, so two maps merging into each other cannot deadlock. The
        // copies also keep later changes in the other map out of this one.
        Map<String, CacheItem> others = new HashMap<>();

        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }

        final List<String> deleteKeys  = new ArrayList<>();
        final List<String> deletePaths = new ArrayList<>();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                String    key   = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine  = items.get(key);

                // Case by case: an absent or undownloaded item here is replaced. An equal file
                // name takes the other's status and progress. A different downloaded file loses,
                // and its file is deleted. If that losing file has an empty name, it is simply
                // ignored.
                if (mine == null || !mine.downloaded) {
                    items.put(key, theirs);
                } else if (theirs.downloaded) {
                    if (mine.fileName.equals(theirs.fileName)) {
                        items.put(key, theirs);
                    } else if (theirs.fileName.length() > 0) {
                        deleteKeys.add(key);
                        deletePaths.add(pathOf(theirs.fileName));
                    }
                }
            }
        }

        // Deletions start only after the lock is released. Each result goes to the deleteListener
        // in place when that deletion finishes, not when merge ran.
        for (int i = 0; i < deleteKeys.size(); i++) {
            final String key  = deleteKeys.get(i);
            final String path = deletePaths.get(i);

            new FileDeleteTask(new FileDeleteTask.Listener() {
                @Override
                public void onFinished (boolean success) {
                    DeleteListener listener = deleteListener;

                    if (listener != null) {
                        listener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Format: version, count, then per entry key, fileName, downloaded, status name, progress.
     */
    public synchronized void write (DataOutputStream out) throws IOException {
        // Entries are written in HashMap order. read does not depend on that order.
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();

            out.writeUTF(entry.getKey());
            // An item with a null file name is written as "", since writeUTF cannot write null.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.downloaded);
            // The status is stored by enum name. Renaming a constant makes older files fail in
            // read with an IOException.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }

        out.flush();
    }

    /**
     * Reads what write wrote into a new map without listeners. An unknown version or status name
     * is an IOException.
     */
    public static AudioCacheMap read (DataInputStream in) throws IOException {
        int version = in.readInt();

        // An unknown version stops the read before anything is parsed, so no partly read map is
        // returned.
        if (version != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format " + version);
        }

        AudioCacheMap map   = new AudioCacheMap(null);
        int           count = in.readInt();

        for (int i = 0; i < count; i++) {
            String    key  = in.readUTF();
            CacheItem item = new CacheItem();

            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();

            String status = in.readUTF();

            try {
                item.status = CacheItem.Status.valueOf(status);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item status " + status);
            }

            item.progress = in.readInt();
            map.items.put(key, item);
        }

        return map;
    }

    /**
     * Reads the app's private file that save wrote; FileNotFoundException when there is none.
     */
    public static AudioCacheMap load (Context context, String filename) throws IOException {
        // openFileInput reads from the app's private files folder and throws FileNotFoundException
        // when the file is absent. AudioCacheLoader reports that case as FILE_NOT_FOUND.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    public void save (Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file and keeps it private to the app.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));

        try {
            write(out);
        } finally {
            out.close();
        }
    }

    /**
     * The caller must hold the lock. Unlike getItem, this stores the new empty item, so the
     * caller's changes persist.
     */
    private CacheItem obtainItem (String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }

        return item;
    }

    /**
     * The URL's own entry does not count as a clash, so asking again for the same URL gives back
     * the name it already holds.
     */
    private boolean isFileNameTaken (String name, String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName) && !url.equals(entry.getKey())) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty or null name gives "" rather than the bare folder path.
     */
    private String pathOf (String fileName) {
        return fileName != null && fileName.length() > 0
                ? new File(getDirectory(), fileName).getPath()
                : "";
    }

    private static CacheItem copyOf (CacheItem item) {
        CacheItem copy = new CacheItem();

        copy.downloaded = item.downloaded;
        copy.fileName = item.fileName != null ? item.fileName : "";
        copy.status = item.status;
        copy.progress = item.progress;

        return copy;
    }
}
