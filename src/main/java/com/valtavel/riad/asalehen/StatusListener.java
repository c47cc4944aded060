package com.valtavel.riad.asalehen;

/**
 * Told by AudioCacheMap of every status it records, with the URI of the track.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
