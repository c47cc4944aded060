package com.valtavel.riad.asalehen;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of remote tracks, keyed by URI, least recently used first. Methods are
 * synchronized: the saver, loader, updater and CacheSyncTask use a map off the main thread.
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onDeleted(String uri, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /** Directory of the downloaded files, set by AudioCacheService.onCreate through setDirectory. */
    static String directory = "";

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    public MapDeleteListener deleteListener;
    public StatusListener statusListener;

    public AudioCacheMap(int maxSize, MapDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /** The app's external files dir (its files dir when there is none) + "/audio_cache". */
    static void setDirectory(Context context) {
        File base = context.getExternalFilesDir(null);
        directory = new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The record of uri, or an empty (READY) record not held by the map. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    /** Full path of the file of uri, or "" when it has none. */
    public synchronized String getPath(String uri) {
        String name = getLocalName(uri);
        return (name.length() > 0) ? new File(directory, name).getPath() : "";
    }

    public synchronized String getLocalName(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item.fileName : "";
    }

    /** Records the file name of path (a file in getDirectory()) for uri. */
    public synchronized void setPath(String uri, String path) {
        obtain(uri).fileName = new File(path).getName();
    }

    /**
     * A path under getDirectory() that no file and no other record uses, named after the last
     * segment of uri and keeping its extension.
     */
    public synchronized String createPath(String uri) {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : (name.length() > 0 ? name : "audio");
        String ext = (dot > 0) ? name.substring(dot) : "";
        for (int n = 0; ; n++) {
            String candidate = (n == 0) ? base + ext : base + "-" + n + ext;
            if (!new File(directory, candidate).exists() && !isNameUsed(candidate, uri)) {
                return new File(directory, candidate).getPath();
            }
        }
    }

    private boolean isNameUsed(String name, String exceptUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName) && !entry.getKey().equals(exceptUri)) {
                return true;
            }
        }
        return false;
    }

    public void setItem(String key, int size, CacheItem.Status status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        StatusListener listener;
        synchronized (this) {
            obtain(key).status = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Sets whether the file of uri is in the cache (the record's downloaded flag). */
    public synchronized void setMerged(String uri, boolean merged) {
        obtain(uri).downloaded = merged;
    }

    /** Copies every record of other into this map, replacing records of the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
            trim();
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used records that are not queued or downloading while the map is
     * over maxSize. A dropped record's downloaded file is deleted and deleteListener told.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            if (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING) {
                continue;
            }
            it.remove();
            if (item.downloaded && item.fileName.length() > 0) {
                String path = new File(directory, item.fileName).getPath();
                boolean result = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), path, result);
                }
            }
        }
    }

    /** Writes every record: a count, then uri, file name, status, downloaded, size, position. */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeUTF(item.status.name());
            data.writeBoolean(item.downloaded);
            data.writeInt(item.size);
            data.writeInt(item.position);
        }
        data.flush();
    }

    /**
     * Reads records written by write; a URI the map already holds keeps its newer record. A
     * download that was running when the records were written is queued again.
     */
    public synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        for (int n = data.readInt(); n > 0; n--) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = data.readUTF();
            item.status = CacheItem.Status.valueOf(data.readUTF());
            if (item.status == CacheItem.Status.DOWNLOADING) {
                item.status = CacheItem.Status.QUEUED;
            }
            item.downloaded = data.readBoolean();
            item.size = data.readInt();
            item.position = data.readInt();
            if (!items.containsKey(uri)) {
                items.put(uri, item);
            }
        }
        trim();
    }
}
