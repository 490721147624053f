package com.mivorio.dev452380.app450189;

import android.widget.Toast;

final class Audio58188$19 implements Runnable {

    Audio58188$19(Audio58188 audio58188) {
        owner = audio58188;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports that track info could not be fetched.
        owner.removeDialog(3);
        // Toast reads a duration of 1 as LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio58188 owner;
}
