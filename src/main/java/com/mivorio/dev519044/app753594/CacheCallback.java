package com.mivorio.dev519044.app753594;

/**
 * Implemented by AudioCacheService; its StatusListener hears every item state change of a map.
 */
public interface CacheCallback {

    /**
     * The key is the item's URL, the key its map stores it under.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
