package com.valtavel.riad.asalehen;

/**
 * Marks a listener of the audio cache's state (AudioCacheService); nothing is called on it.
 */
public interface CacheStateListener {
}
