/*
 * Bridges a metadata fetch to the activity. A result is handed to showTrackInfo together with the
 * item it was requested for. On error, only codes -3 and -1 store the returned HTML in
 * lastBadHtml; other errors are ignored.
 */
package com.mivorio.dev413647.app930516;

final class Audio495893LoadListener implements MetadataFetchTask.Listener {
    final Audio495909 audio;
    final AudioItem item;

    Audio495893LoadListener(Audio495909 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        this.audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
