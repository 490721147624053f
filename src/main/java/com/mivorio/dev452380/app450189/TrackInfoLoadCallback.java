package com.mivorio.dev452380.app450189;

final class TrackInfoLoadCallback implements RemoteInfoTask.LoaderCallback
{
    final Audio58192 owner;
    final AudioItem mItem;

    TrackInfoLoadCallback(Audio58192 owner, AudioItem item)
    {
        this.owner = owner;
        mItem = item;
    }
	
    @Override
    public final void onResult(final ListenerStats listenerStats)
    {
        owner.showTrackInfo(mItem, listenerStats);
    }

    @Override
    public final void onError(String badHtml, int probableReason)
    {
        // Only reasons -3 and -1 keep the HTML on the owner; other errors are ignored.
        switch (probableReason)
        {
        case -3:
        case -1:
            owner.lastBadHtml = badHtml;
            break;
        }
    }
}
