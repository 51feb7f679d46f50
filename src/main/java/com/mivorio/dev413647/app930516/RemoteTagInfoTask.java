/*
 * Runs on TrackInfoTask's background thread: read opens the uri with a MediaMetadataRetriever,
 * takes its tags through AssetInfoTask.tags and releases the retriever. The result, or a failure,
 * reaches the TagInfoListener on the main thread.
 */
package com.mivorio.dev413647.app930516;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, given by its uri, with MediaMetadataRetriever.
 */
final class RemoteTagInfoTask extends TrackInfoTask<String> {
    private final AssetInfoTask.TagInfoListener listener;

    RemoteTagInfoTask(AssetInfoTask.TagInfoListener listener) {
        this.listener = listener;
    }

    @Override
    StreamInfo read(String uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends no extra request headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
            return AssetInfoTask.tags(retriever);
        } finally {
            retriever.release();
        }
    }

    @Override
    void deliver(StreamInfo info) {
        listener.onTagsRead(info);
    }

    @Override
    void fail() {
        listener.onTagsFailed();
    }
}
