package com.mivorio.dev413647.app930516;

import android.widget.Toast;

final class Audio495909$19
  implements Runnable
{
  final Audio495909 activity;

  Audio495909$19(Audio495909 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is dismissed first; the duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
