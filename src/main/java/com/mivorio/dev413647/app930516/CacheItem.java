package com.mivorio.dev413647.app930516;

/**
 * One track of a cache map: where its file is, whether it is downloaded, and its status.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The path of the cached file, or "" before one is chosen.
     */
    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.NONE;
    public int progress;

    /**
     * A fresh item that belongs to no map, for callers that must not get null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
