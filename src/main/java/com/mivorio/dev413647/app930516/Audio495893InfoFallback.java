/*
 * Runnable that shows the track info dialog with only the item's title and description, leaving
 * artist, album, year and shoutcast empty. It follows the same close, clear, fill and show
 * sequence as the info callback.
 */
package com.mivorio.dev413647.app930516;

final class Audio495893InfoFallback implements Runnable {
    final Audio495909 audio;
    final AudioItem item;

    Audio495893InfoFallback(Audio495909 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the callback, the dialog is prepared here before the fields are assigned.
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
