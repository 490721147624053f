package com.mivorio.dev452380.app450189;

import android.widget.Toast;

	final class Audio58187$19 implements Runnable {
		
		Audio58187$19(Audio58187 this$0) {
			owner = this$0;
		}
		
		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
		
		final Audio58187 owner;
	}
