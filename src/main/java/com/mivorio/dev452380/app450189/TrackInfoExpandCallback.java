package com.mivorio.dev452380.app450189;

final class TrackInfoExpandCallback implements ExpandCallback
{
    final Audio58192 owner;
    final AudioItem mItem;

    TrackInfoExpandCallback(Audio58192 owner, AudioItem item)
    {
        this.owner = owner;
        mItem = item;
    }
	
    @Override
    public final void onExpanded(ExpandResult result)
    {
        owner.removeDialog(3);
        owner.releaseProgressDialog();
        owner.trackInfoTitle = mItem.title;
        // A null result still shows dialog 2, with blank artist, album and year. The title and
        // description always come from the item.
        if (result != null)
        {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = mItem.description;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = mItem.description;
        }
        owner.displayEmptyTrackInfoDescription();
        owner.showingTrackInfo = true;
        owner.displayTrackInfoResolution();
        owner.showDialog(2);
    }
}
