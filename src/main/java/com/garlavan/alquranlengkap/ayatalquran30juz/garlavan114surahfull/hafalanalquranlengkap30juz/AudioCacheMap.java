package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: a CacheItem for each URI, the least recently used first. Every method is
 * synchronized, since the helper services read and write maps on their own threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity 0 every new URI evicts all entries before it, so this map holds at most one
     * entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusCallback;
    DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * Access order: get and put move an entry to the end, so iteration starts at the least
     * recently used. Reads such as getItem and isCached reorder the map too, which is why they
     * also lock.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item of an untracked URI is not stored, so changing it leaves the map as it
        // was.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.isCached();
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // "" for an untracked URI, which getFileName turns into "".
        return item != null ? item.filePath : "";
    }

    public String getFileName(String uri) {
        String path = getFilePath(uri);
        // Example: "/a/b/x.mp3" gives "x.mp3". A path without '/' comes back whole, since
        // lastIndexOf gives -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public synchronized void setPath(String uri, String path) {
        // Setting any field of an untracked URI creates its entry, which can evict the least
        // recently used one.
        obtain(uri).filePath = path;
    }

    public synchronized void setSize(String uri, int size) {
        obtain(uri).size = size;
    }

    public synchronized void setMergeFlag(String uri, boolean mergeFlag) {
        obtain(uri).mergeFlag = mergeFlag;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(uri).state = state;
        }
        // Read once, so the listener that is checked is the one called. The call is made outside
        // the lock, so the listener may use the map again.
        AudioCacheApi.StatusListener listener = statusCallback;
        if (listener != null)
            listener.setState(uri, state);
    }

    public void setSizeAndState(String uri, int size, CacheItem.CacheState state) {
        setSize(uri, size);
        setState(uri, state);
    }

    /**
     * The app's external cache folder, found without a Context.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz/cache";
    }

    /**
     * A path in the cache folder named after the URI, numbered when a file or another entry
     * already has that name.
     */
    public synchronized String buildFilePath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Example: when x.mp3 exists, x-1.mp3, x-2.mp3 and so on are tried. A name whose only dot
        // is first, like ".hidden", is not split and becomes ".hidden-1".
        String path = getDirectory() + "/" + name;
        for (int number = 1; new File(path).exists() || isPathTaken(uri, path); number++)
            path = getDirectory() + "/" + base + "-" + number + extension;
        return path;
    }

    private boolean isPathTaken(String uri, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URI's own entry does not count as taken. Its current path can come back again,
            // unless a file exists there.
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().filePath))
                return true;
        }
        return false;
    }

    /**
     * Takes in each entry of other that has its merge flag set, and each one that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Other's entries are copied under other's lock alone and merged under this lock alone.
        // The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                // A flagged entry replaces this map's entry. An unflagged one is only added when
                // this map has no entry for the URI.
                if (item.isCached() || !items.containsKey(entry.getKey()))
                    put(entry.getKey(), copy(item));
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.size = item.size;
        copy.filePath = item.filePath;
        copy.mergeFlag = item.mergeFlag;
        return copy;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    /**
     * Past capacity the least recently used entry goes, and its file with it.
     */
    private void put(String uri, CacheItem item) {
        // Only a new URI evicts. Replacing an existing entry keeps the size and just moves it to
        // the end.
        if (!items.containsKey(uri)) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            // Evicts until there is room for one more. With capacity 3 and 3 entries, one goes.
            // hasNext ends the loop when the map is empty, as with capacity 0.
            while (items.size() >= capacity && eldest.hasNext()) {
                Map.Entry<String, CacheItem> entry = eldest.next();
                eldest.remove();
                String path = entry.getValue().filePath;
                File file = new File(path);
                // An empty path means no file. The callback is only told when a file existed, with
                // whether its delete worked.
                if (path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteCallback != null)
                        deleteCallback.onDelete(entry.getKey(), path, deleted);
                }
            }
        }
        items.put(uri, item);
    }

    /**
     * Writes the map to the private file filename.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Format: entry count, then each entry's URI, state name, size, path and merge flag,
            // least recently used first. load depends on this order to rebuild the same order.
            // writeUTF fails on a string over 65535 encoded bytes.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // Stored by name, so renaming a CacheState constant makes files already written
                // fail to load.
                out.writeUTF(item.state.name());
                out.writeInt(item.size);
                out.writeUTF(item.filePath);
                out.writeBoolean(item.mergeFlag);
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * Reads the entries of the private file filename into this map; FileNotFoundException when
     * there is no such file.
     */
    public synchronized void load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A count of 0 or less reads nothing. Entries are put in file order on top of any
            // already here, and those past capacity evict the earliest ones.
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                }
                catch (IllegalArgumentException e) {
                    // An unknown state name fails the load as an IOException. Entries read before
                    // it stay in the map.
                    throw new IOException(e);
                }
                item.size = in.readInt();
                item.filePath = in.readUTF();
                item.mergeFlag = in.readBoolean();
                put(uri, item);
            }
        }
        finally {
            in.close();
        }
    }
}
