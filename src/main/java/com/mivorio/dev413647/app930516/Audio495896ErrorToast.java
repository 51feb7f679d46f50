/*
 * Runnable that closes dialog 3 on the given Audio495909 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev413647.app930516;

import android.widget.Toast;

final class Audio495896ErrorToast implements Runnable
{
    final Audio495909 audio;

    Audio495896ErrorToast(Audio495909 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
