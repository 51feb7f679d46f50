package com.mivorio.dev413647.app930516;

final class Audio495909$16
  implements MetadataFetchTask.Listener
{
  final Audio495909 activity;
  final AudioItem item;

  Audio495909$16(Audio495909 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo paramStreamInfo)
  {
    this.activity.showTrackInfo(this.item, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the message; any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
