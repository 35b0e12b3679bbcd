package com.mivorio.dev519044.app753594;

/**
 * The cache settings. The app has no settings screen: caching is on, and downloads are not
 * limited to Wi-Fi.
 */
public final class CacheSettings {

    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Always false, so downloads may use mobile data as well.
     */
    public static boolean isWifiOnly() {
        return false;
    }
}
