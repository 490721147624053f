package com.mivorio.dev452380.app450189;

final class Audio58188$18 implements Runnable {

    Audio58188$18(Audio58188 audio58188, AudioItem audioitem) {
        this.owner = audio58188;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio58188.dismissTrackInfoProgress(owner);
        Audio58188.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio58188.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio58188 owner;
    final AudioItem audioItem;
}
