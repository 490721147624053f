package com.mivorio.dev452380.app450189;

/**
 * Passes loaded track info to its owner for the item it was created with.
 */
final class Audio58188$16 implements TrackInfoLoader.LoaderCallback {

    Audio58188$16(Audio58188 audio58188, AudioItem audioitem) {
        this.owner = audio58188;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(com.mivorio.dev452380.app450189.ListenerStats stats) {
        Audio58188.showTrackInfo(owner, audioItem, stats);
    }

    @Override
    public final void onLoadError(String s, int errorCode) {
        // Only error codes -3 and -1 keep the received text in lastBadHtml; other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = s;
        }
    }

    final Audio58188 owner;
    final AudioItem audioItem;
}
