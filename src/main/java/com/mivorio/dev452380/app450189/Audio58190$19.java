package com.mivorio.dev452380.app450189;

import android.widget.Toast;

final class Audio58190$19 implements Runnable {

    final Audio58190 owner;

    Audio58190$19(Audio58190 audio58190) {
        owner = audio58190;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
