package com.mivorio.dev452380.app450189;

/**
 * Passes loaded listener stats for the captured item to Audio58191 for display.
 */
final class Audio58191TrackInfoCallback implements RemoteInfoTask.LoaderCallback {

    final Audio58191 outer;
    final AudioItem item;

    Audio58191TrackInfoCallback(final Audio58191 afa, final AudioItem ai) {
        outer = afa;
        item = ai;
    }

    @Override
    public final void onLoaded(final ListenerStats data) {
        Audio58191.showTrackInfo(outer, item, data);
    }

    @Override
    public final void onError(final String rawData, final int error) {
        // keep the raw response for error codes -3 and -1
        if (error == -3 || error == -1) {
            // Other error codes are dropped.
            outer.lastBadHtml = rawData;
        }
    }
}
