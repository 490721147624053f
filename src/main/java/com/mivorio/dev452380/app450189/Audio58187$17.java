package com.mivorio.dev452380.app450189;

	final class Audio58187$17 implements ExpandCallback {

		Audio58187$17(Audio58187 this$0, AudioItem item) {
			owner = this$0; this.item = item;
		}
		
		/**
		 * Drops dialog 3 and fills the track info fields. A null result clears artist, album and
		 * year so values from an earlier track do not remain.
		 */
		@Override
		public final void onExpanded(ExpandResult expResult) {
			owner.removeDialog(3);
			Audio58187.access$5300(owner);
			owner.trackInfoTitle = item.title;
			if (expResult != null) {
				owner.trackInfoArtist = expResult.artist;
				owner.trackInfoAlbum = expResult.album;
				owner.trackInfoYear = expResult.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio58187.access$5100(owner);
			// Set before showDialog(2) so the flag is already true when the dialog appears.
			owner.showingTrackInfo = true;
			Audio58187.access$5500(owner);
			owner.showDialog(2);
		}
		
		final Audio58187 owner;
		final AudioItem item;
	}
