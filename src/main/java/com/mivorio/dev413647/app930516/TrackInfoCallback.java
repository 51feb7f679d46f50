package com.mivorio.dev413647.app930516;

/**
 * Receives a track's tags, or null when none could be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo result);
}
