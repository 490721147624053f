package com.mivorio.dev452380.app450189;

import android.widget.Toast;

final class Audio58186$19 implements Runnable {
    final Audio58186 audio;

    Audio58186$19(Audio58186 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
