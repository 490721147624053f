/*
 * Immutable holder of the counts and the title taken from one status sample; instances are made
 * only through the constructor. A null title is stored as "", so getSongTitle never returns null.
 */
package com.mivorio.dev452380.app450189;

/**
 * One sample of a SHOUTcast server's status page (7.html): listener counts, stream status,
 * bitrate and the song now playing.
 */
final class ListenerStats {

    /**
     * A real sample with all-zero counts is still another instance, so only this object means
     * "nothing to show".
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the source is on the air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The song title, "" when the server gave none. */
    String getSongTitle() {
        return songTitle;
    }

    /** The one shared "no stats to show" instance; callers compare it by reference. */
    static ListenerStats empty() {
        return EMPTY;
    }
}
