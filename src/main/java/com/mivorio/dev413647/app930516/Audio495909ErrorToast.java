/*
 * Runnable that removes the activity's dialog 3, then shows a long toast saying the track info
 * could not be got.
 */
package com.mivorio.dev413647.app930516;

import android.widget.Toast;

final class Audio495909ErrorToast
  implements Runnable
{
  final Audio495909 activity;

  Audio495909ErrorToast(Audio495909 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
