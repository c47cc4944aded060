package com.valtavel.riad.asalehen;

/**
 * The cache record of one remote track, kept by AudioCacheMap under the track's URI.
 */
public class CacheItem {

    /**
     * What is going on with the track: READY means nothing (not queued, loading or playing).
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /** The file of the track is in the cache directory under fileName. */
    public boolean downloaded;
    /** Name of the downloaded file inside AudioCacheMap.getDirectory(), or "". */
    public String fileName = "";
    public Status status = Status.READY;
    public int size;
    /** Stored playback position in milliseconds. */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
