package com.mivorio.dev452380.app450189;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio58192 owner;
    final AudioItem mItem;

    ShowTrackInfoRunnable(Audio58192 owner, AudioItem item)
    {
        this.owner = owner;
        mItem = item;
    }
	
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.releaseProgressDialog();
        owner.displayTrackInfoResolution();
        owner.trackInfoTitle = mItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = mItem.description;
        owner.displayEmptyTrackInfoDescription();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
