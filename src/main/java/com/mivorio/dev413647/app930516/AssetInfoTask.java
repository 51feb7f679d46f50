package com.mivorio.dev413647.app930516;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled in the assets with MediaMetadataRetriever.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    /** Gets the tags of an AssetInfoTask or a RemoteTagInfoTask. */
    interface TagInfoListener {
        void onTagsRead(StreamInfo info);

        void onTagsFailed();
    }

    private final TagInfoListener listener;

    AssetInfoTask(TagInfoListener listener) {
        this.listener = listener;
    }

    @Override
    StreamInfo read(AssetFileDescriptor file) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return tags(retriever);
        } finally {
            retriever.release();
            file.close();
        }
    }

    /**
     * The song title as a stream server gives it, "artist - title", or either tag alone;
     * StreamInfo.empty() when the file has neither.
     */
    static StreamInfo tags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String song = title != null ? title.trim() : "";
        if (artist != null && !artist.trim().isEmpty())
            song = song.isEmpty() ? artist.trim() : artist.trim() + " - " + song;
        return song.isEmpty() ? StreamInfo.empty() : new StreamInfo(0, 0, 0, 0, 0, 0, song);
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
