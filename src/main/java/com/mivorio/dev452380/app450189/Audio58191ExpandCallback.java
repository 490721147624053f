package com.mivorio.dev452380.app450189;

final class Audio58191ExpandCallback implements ExpandCallback {

    final Audio58191 outer;
    final AudioItem item;

    Audio58191ExpandCallback(final Audio58191 afa, final AudioItem ai) {
        outer = afa;
        item = ai;
    }

    @Override
    public final void onExpanded(final ExpandResult result) {
        outer.removeDialog(3);
        Audio58191.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The text is prepared only after every field is set, then refreshed before dialog 2 is
        // shown.
        Audio58191.prepareTrackInfoText(outer);
        outer.showingTrackInfo = true;
        Audio58191.refreshTrackInfo(outer);
        outer.showDialog(2);
    }
}
