package com.mivorio.dev452380.app450189;

final class Audio58183$17
        implements ExpandCallback {

    Audio58183$17(Audio58183 audio58183, AudioItem audioItem) {

        audio = audio58183;
        item = audioItem;
    }

    @Override
    public final void onExpanded(ExpandResult expandresult) {
        // Removes dialog 3 before showing dialog 2.
        audio.removeDialog(3);
        Audio58183.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and genre as empty strings, never null.
        if (expandresult != null) {
            audio.trackInfoArtist = expandresult.artist;
            audio.trackInfoAlbum = expandresult.album;
            audio.trackInfoGenre = expandresult.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        Audio58183.access$5100(audio);
        // Set only after every field is filled, just before dialog 2 is shown.
        audio.trackInfoReady = true;
        Audio58183.access$5500(audio);
        audio.showDialog(2);
    }

    private final Audio58183 audio;
    private final AudioItem item;
}
