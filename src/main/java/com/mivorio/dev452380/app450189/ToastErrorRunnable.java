package com.mivorio.dev452380.app450189;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable
{
    final Audio58192 owner;

    ToastErrorRunnable(Audio58192 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first. The owner serves as the Toast context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
