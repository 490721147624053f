package com.mivorio.dev452380.app450189;

	final class Audio58187$18 implements Runnable {
		
		Audio58187$18(Audio58187 this$0, AudioItem item) {
			owner = this$0; this.item = item;
		}
		
		@Override
		public final void run() {
			owner.removeDialog(3);
			Audio58187.access$5300(owner);
			Audio58187.access$5500(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio58187.access$5100(owner);
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
		
		final Audio58187 owner;
		final AudioItem item;
	}
