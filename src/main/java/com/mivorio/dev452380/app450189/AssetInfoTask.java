/*
 * Points a MediaMetadataRetriever at one bundled asset through the TagTask hooks. setDataSource
 * passes the descriptor's file, start offset and length, and close releases the descriptor once
 * the tags have been read.
 */
package com.mivorio.dev452380.app450189;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset file. Run with the asset's descriptor; it is closed after. */
final class AssetInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        // The offset and length limit reading to this asset's bytes, because the descriptor's file
        // can hold more than this one asset.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    void close(AssetFileDescriptor afd) {
        // A failure to close is only printed, so it never reaches the task's listener.
        try {
            afd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
