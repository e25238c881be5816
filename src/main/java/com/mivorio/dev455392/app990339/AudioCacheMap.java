package com.mivorio.dev455392.app990339;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records (CacheItem) by track URL, least recently used first. Past its capacity the
 * eldest record goes and its file is deleted, which the delete listener hears. Saved to and loaded
 * from a file in the app's files by the cache services.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * Stands for "no cache"; AudioCacheService compares against it by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheController.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), pathOf(eldest.getValue().fileName));
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri, final String path) {
        if ((path.length() > 0) && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean wasDeleted) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(fromUri, path, wasDeleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The cache folder, on external storage (see CacheSettings.isAvailable).
     */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev455392.app990339/cache/audio").getPath();
    }

    /**
     * A name in the cache folder for the URL's file: the URL's own file name, made unique by the
     * URL's hash.
     */
    public String createFileName(String fromUri) {
        return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Null when the URL has no record.
     */
    public synchronized CacheItem getItem(String fromUri) {
        return items.get(fromUri);
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * True when the record names a file, whether or not it is on disk.
     */
    public synchronized boolean hasFile(String fromUri) {
        return getFileName(fromUri).length() > 0;
    }

    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.fileName : "";
    }

    /**
     * The file's path in the cache folder, or "" when the record names none.
     */
    public synchronized String getFilePath(String fromUri) {
        return pathOf(getFileName(fromUri));
    }

    private String pathOf(String fileName) {
        return (fileName.length() > 0) ? new File(getCachePath(), fileName).getPath() : "";
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        obtain(fromUri).fileName = fileName;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).pinned = downloaded;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public synchronized void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = obtain(fromUri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    /**
     * Takes in every record of the other map, which wins where both have the URL.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Reads the map saved under fileName in the app's files; FileNotFoundException when there is
     * none.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = cache.obtain(in.readUTF());
                item.fileName = in.readUTF();
                item.pinned = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return cache;
    }

    synchronized void save(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.pinned);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
