package com.mivorio.dev452380.app450189;

/**
 * Shows the item's title and description with all other fields blank, without looking up details.
 */
final class Audio58191ShowInfoRunnable implements Runnable {

    final Audio58191 outer;
    final AudioItem item;

    Audio58191ShowInfoRunnable(final Audio58191 afa, final AudioItem ai) {
        outer = afa;
        item = ai;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio58191.resetTrackInfo(outer);
        // This refresh runs before the fields are filled in.
        Audio58191.refreshTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio58191.prepareTrackInfoText(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
