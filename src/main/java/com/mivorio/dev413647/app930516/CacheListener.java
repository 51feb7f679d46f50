package com.mivorio.dev413647.app930516;

/**
 * The type under which the screen holds a cache service; AudioCacheService implements it.
 */
public interface CacheListener {
}
