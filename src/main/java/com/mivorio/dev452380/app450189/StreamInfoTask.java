/*
 * Supplies the data-source step of a tag lookup for a string source, choosing the retriever
 * overload by scheme, while TagTask does the reading and reporting.
 */
package com.mivorio.dev452380.app450189;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file (http or https URL) or of a local file path. */
final class StreamInfoTask extends TrackInfoTask.TagTask<String> {

    StreamInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // URLs go through the overload that takes a header map, here empty; anything else is
        // passed as a path.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
