package com.mivorio.dev452380.app450189;

/**
 * Forwards the listener stats loaded for one item back to the activity.
 */
final class Audio58183$16
        implements RemoteInfoTask.LoaderCallback {

    Audio58183$16(Audio58183 audio58183, AudioItem audioItem) {

        audio = audio58183;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ListenerStats listenerstats) {
        Audio58183.access$3300(audio, item, listenerstats);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only error codes -3 and -1 keep the message; all other codes are ignored.
        if (i == -3 || i == -1) {
            audio.remoteInfoErrorMessage = s;
        }
    }

    private final Audio58183 audio;
    private final AudioItem item;
}
