package com.mivorio.dev452380.app450189;

import android.widget.Toast;

final class Audio58183$19
        implements Runnable {

Audio58183$19(Audio58183 audio58183) {

    audio = audio58183;
}

@Override
public final void run() {
    audio.removeDialog(3);
    // Closes dialog 3 first; 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
}

private final Audio58183 audio;
}
