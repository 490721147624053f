package com.mivorio.dev452380.app450189;

final class Audio58190$16 implements ListenerStatsLoader.LoaderCallback {

    final Audio58190 owner;
    final AudioItem item;

    Audio58190$16(Audio58190 audio58190, AudioItem item) {
        owner = audio58190;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats listenerStats) {
        owner.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onFailed(String s, int i) {
        // Only codes -3 and -1 keep the text as lastBadHtml. Other failures are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
