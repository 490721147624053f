package com.mivorio.dev452380.app450189;

	/**
	 * Callback for a track info load made on behalf of owner.
	 */
	final class Audio58187$16 implements RemoteInfoTask.LoaderCallback {
		
		Audio58187$16(Audio58187 this$0, AudioItem item) {
			owner = this$0; this.item = item;
		}
		
		@Override
		public final void onTrackLoaded(ListenerStats item) {
			Audio58187.access$3300(owner, this.item, item);
		}
		
		@Override
		public final void onLoadProblem(String html, int statusCode) {
			// Only codes -3 and -1 keep the returned html. Other codes are ignored.
			if (statusCode == -3
					|| statusCode == -1) {
				owner.lastBadHtml = html;
			}
		}
		
		final Audio58187 owner;
		final AudioItem item;
	}
