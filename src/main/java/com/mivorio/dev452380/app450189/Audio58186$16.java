package com.mivorio.dev452380.app450189;

/**
 * Forwards track info to the activity; an error only records the HTML for codes -3 and -1.
 */
final class Audio58186$16 implements RemoteInfoTask.LoaderCallback {
    final Audio58186 audio;
    final AudioItem item;

    Audio58186$16(Audio58186 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.mivorio.dev452380.app450189.RemoteInfoTask.LoaderCallback
    public final void onTrackInfo(ListenerStats listenerstats) {
        audio.showTrackInfo(item, listenerstats);
    }

    @Override // com.mivorio.dev452380.app450189.RemoteInfoTask.LoaderCallback
    public final void onError(String html, int errorcode) {
        // Every other error code is dropped, and lastBadHtml keeps its earlier value.
        if (errorcode == -3 || errorcode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
