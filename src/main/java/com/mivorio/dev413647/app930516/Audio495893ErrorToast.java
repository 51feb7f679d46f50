package com.mivorio.dev413647.app930516;

import android.widget.Toast;

final class Audio495893ErrorToast implements Runnable {
    final Audio495909 audio;

    Audio495893ErrorToast(Audio495909 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
