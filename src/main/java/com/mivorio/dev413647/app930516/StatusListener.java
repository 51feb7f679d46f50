package com.mivorio.dev413647.app930516;

/**
 * Told by a cache map when an item's status or downloaded flag changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
