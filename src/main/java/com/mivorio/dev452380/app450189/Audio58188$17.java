package com.mivorio.dev452380.app450189;

final class Audio58188$17 implements ExpandCallback {

    Audio58188$17(Audio58188 audio58188, AudioItem audioitem) {
        this.owner = audio58188;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(com.mivorio.dev452380.app450189.ExpandResult expandResult)
    {
        // Dialog 3 is removed and the progress dismissed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio58188.dismissTrackInfoProgress(owner);
        owner.trackInfoTitle = audioItem.title;
        // Without a result the fields are blanked, so values from an earlier track are not shown.
        if (expandResult != null)
        {
            owner.trackInfoArtist = expandResult.artist;
            owner.trackInfoAlbum = expandResult.album;
            owner.trackInfoYear = expandResult.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio58188.refreshTrackInfoView(owner);
        // The flag and all fields are set before prepareTrackInfoDialog and showDialog run.
        owner.showingTrackInfo = true;
        Audio58188.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    final Audio58188 owner;
    final AudioItem audioItem;
}
