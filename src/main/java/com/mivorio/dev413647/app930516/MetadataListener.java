package com.mivorio.dev413647.app930516;

/**
 * Gets a RemoteInfoTask's answer for the stream url it was given.
 */
interface MetadataListener {
    void onMetadataReceived(String url, StreamInfo info);

    void onMetadataFailed(String url);
}
