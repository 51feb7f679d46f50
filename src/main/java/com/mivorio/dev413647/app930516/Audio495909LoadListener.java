/*
 * Passes a metadata fetch's outcome for one track to the activity: a result goes to showTrackInfo,
 * and the HTML from an error coded -1 or -3 is kept.
 */
package com.mivorio.dev413647.app930516;

final class Audio495909LoadListener
  implements MetadataFetchTask.Listener
{
  final Audio495909 activity;
  final AudioItem item;

  Audio495909LoadListener(Audio495909 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Any other error code leaves the HTML kept earlier unchanged.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
