package com.mivorio.dev519044.app753594;

/**
 * What the cache knows about one item, stored in an AudioCacheMap under the item's key (its URL).
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    // kept in the cache (the screens' "pinned" or "keep cached" flag)
    public boolean downloaded;
    // where the downloaded file is, "" when unknown
    public String localPath = "";
    /**
     * A new item starts as NONE, with progress 0 and not kept.
     */
    public CacheState state = CacheState.NONE;
    // the progress a screen stored for the item
    public int progress;

    /**
     * A new item in state NONE, for keys the cache does not hold.
     */
    public static CacheItem emptyItem() {
        // Each call returns its own object, so changing it affects no other caller.
        return new CacheItem();
    }
}
