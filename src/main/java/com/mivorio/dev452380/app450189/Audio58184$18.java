package com.mivorio.dev452380.app450189;

final class Audio58184$18 implements Runnable {
    final Audio58184 audio;
    final AudioItem item;

    Audio58184$18(Audio58184 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
