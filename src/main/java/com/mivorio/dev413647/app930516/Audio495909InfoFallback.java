/*
 * Shows track info using only the item's title and description, with artist, album, year and
 * shoutcast left empty, removing dialog 3 and showing dialog 2 as Audio495909InfoCallback does.
 */
package com.mivorio.dev413647.app930516;

final class Audio495909InfoFallback
  implements Runnable
{
  final Audio495909 activity;
  final AudioItem item;

  Audio495909InfoFallback(Audio495909 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoState();
    // Unlike Audio495909InfoCallback, this prepares the dialog before the fields are filled.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoDisplay();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
