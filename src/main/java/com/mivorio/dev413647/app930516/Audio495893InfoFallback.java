package com.mivorio.dev413647.app930516;

/**
 * Shows dialog 2 with only the item's title and description, leaving all other fields empty.
 */
final class Audio495893InfoFallback implements Runnable {
    final Audio495893 audio;
    final AudioItem item;

    Audio495893InfoFallback(Audio495893 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the callback, the timer restarts here before the fields are assigned.
        audio.removeDialog(3);
        audio.cancelDownloadTimer();
        audio.restartTimer();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.propagateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
