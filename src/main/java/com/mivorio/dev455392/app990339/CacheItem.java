package com.mivorio.dev455392.app990339;

/**
 * One track's record in an AudioCacheMap, keyed there by the track's URL: the name of its file in
 * the cache folder, whether that file is a complete download (pinned), its status, and a saved
 * position.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean pinned;
    public Status status = Status.NONE;
    public int progress;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
