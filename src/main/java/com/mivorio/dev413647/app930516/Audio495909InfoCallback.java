/*
 * Fills the owning activity's track-info fields from a looked-up TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev413647.app930516;

final class Audio495909InfoCallback
  implements TrackInfoCallback
{
  final Audio495909 activity;
  final AudioItem item;

  Audio495909InfoCallback(Audio495909 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year empty, so the dialog still shows the item's
    // title and description.
    if (result != null)
    {
      this.activity.trackInfoArtist = result.artist;
      this.activity.trackInfoAlbum = result.album;
      this.activity.trackInfoYear = result.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The fields are set before prepareTrackInfoDialog and showDialog, which run last.
    this.activity.updateTrackInfoDisplay();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
