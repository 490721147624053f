package com.mivorio.dev452380.app450189;

import android.widget.Toast;

/**
 * Removes dialog 3, then shows unable_to_get_track_info as a long toast.
 */
final class Audio58191ToastRunnable implements Runnable {

    final Audio58191 outer;

    Audio58191ToastRunnable(final Audio58191 afa) {
        outer = afa;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
