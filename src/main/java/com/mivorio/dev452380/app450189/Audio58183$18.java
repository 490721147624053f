package com.mivorio.dev452380.app450189;

final class Audio58183$18
        implements Runnable {

Audio58183$18(Audio58183 audio58183, AudioItem audioItem) {

    audio = audio58183;
    item = audioItem;
}

@Override
public final void run() {
    audio.removeDialog(3);
    Audio58183.access$5300(audio);
    Audio58183.access$5500(audio);
    // Fallback with no expand result: only title and description come from the item; the rest are
    // empty.
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoGenre = "";
    audio.trackInfoComment = "";
    audio.trackInfoDescription = item.description;
    Audio58183.access$5100(audio);
    audio.trackInfoReady = true;
    audio.showDialog(2);
}

private final Audio58183 audio;
private final AudioItem item;
}
