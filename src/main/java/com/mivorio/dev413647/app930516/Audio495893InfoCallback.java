/*
 * Receives fetched track details for one AudioItem and fills the activity's trackInfo fields. The
 * title and description come from the item, and artist, album and year come from the result. It
 * then refreshes the display and shows dialog 2.
 */
package com.mivorio.dev413647.app930516;

final class Audio495893InfoCallback implements TrackInfoCallback {
    final Audio495909 audio;
    final AudioItem item;

    Audio495893InfoCallback(Audio495909 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is dismissed and the fetch state cleared before any field changes.
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = this.item.title;

        // A null result still opens the dialog, with artist, album and year blank; the shoutcast
        // field is blanked in every case.
        if(result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfoDisplay();
        // The showing flag is set before the dialog is prepared and shown.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
