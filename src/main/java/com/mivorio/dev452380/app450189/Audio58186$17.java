package com.mivorio.dev452380.app450189;

final class Audio58186$17 implements ExpandCallback {
    final Audio58186 audio;
    final AudioItem item;

    Audio58186$17(Audio58186 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.mivorio.dev452380.app450189.ExpandCallback
    public final void onExpanded(ExpandResult expandresult) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are blanked so nothing is
        // left over from an earlier track.
        if (expandresult != null) {
            audio.trackInfoArtist = expandresult.artist;
            audio.trackInfoAlbum = expandresult.album;
            audio.trackInfoYear = expandresult.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoState();
        audio.showDialog(2);
    }
}
