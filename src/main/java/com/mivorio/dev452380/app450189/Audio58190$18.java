package com.mivorio.dev452380.app450189;

final class Audio58190$18 implements Runnable {
    final Audio58190 owner;
    final AudioItem item;

    Audio58190$18(Audio58190 audio58190, AudioItem item) {
        owner = audio58190;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // Unlike the expand callback, the dialog is prepared here before the fields are filled in.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // No metadata is available in this case, so only the title and description are shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
