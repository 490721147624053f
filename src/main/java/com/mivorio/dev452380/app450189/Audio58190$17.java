package com.mivorio.dev452380.app450189;

final class Audio58190$17 implements ExpandCallback {
    final Audio58190 owner;
    final AudioItem item;

    Audio58190$17(Audio58190 audio58190, AudioItem item) {
        owner = audio58190;
        this.item = item;
    }

    @Override
    public final void onExpanded(ExpandResult expandResult) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // With no result, the artist, album and year fields are blanked rather than left from an
        // earlier track.
        if (expandResult != null) {
            owner.trackInfoArtist = expandResult.artist;
            owner.trackInfoAlbum = expandResult.album;
            owner.trackInfoYear = expandResult.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for these items.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
