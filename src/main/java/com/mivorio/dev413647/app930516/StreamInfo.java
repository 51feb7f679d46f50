package com.mivorio.dev413647.app930516;

/**
 * A live stream's status as its server reports it, or a file's song title read from its tags.
 * empty() is one shared instance that callers compare by identity.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the stream's source is connected, 0 otherwise. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
               int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    /** Never null; empty when there is no title. */
    String getSongTitle() {
        return songTitle;
    }
}
