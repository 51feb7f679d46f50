package com.mivorio.dev413647.app930516;

/**
 * A fetch of a stream's metadata, as its listeners see it.
 */
final class MetadataFetchTask {
    private MetadataFetchTask() {
    }

    /**
     * onResult gets the stream's info; onError gets the returned page and a negative error code.
     */
    interface Listener {
        void onResult(StreamInfo result);

        void onError(String html, int code);
    }
}
