package com.mivorio.dev413647.app930516;

/**
 * The cache settings. Caching and auto-download are on; nothing in the app turns them off yet.
 */
public final class CacheSettings {
    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = true;

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return isCacheEnabled();
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
