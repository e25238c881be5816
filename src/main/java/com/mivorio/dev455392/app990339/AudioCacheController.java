package com.mivorio.dev455392.app990339;

/**
 * The cache as the screens hold it (AudioCacheService implements it).
 */
public interface AudioCacheController {
    /**
     * Hears every change of an item's status, with the item's URL.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
