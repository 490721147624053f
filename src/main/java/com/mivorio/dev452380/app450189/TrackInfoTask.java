/*
 * Runs a metadata read off the main thread and hands the four tags to a Listener on the main
 * thread. A subclass only points the MediaMetadataRetriever at its source. TagTask reads, releases
 * and closes in the background, and then either onPostExecute or, after a cancel, onCancelled
 * reaches the listener.
 */
package com.mivorio.dev452380.app450189;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup behind the "getting track info" dialog. Screens keep the running one in a
 * field so the dialog's cancel and onDestroy can stop it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives the tags read by AssetInfoTask or StreamInfoTask, on the main thread. */
    interface Listener {
        /** Each value is null when the file could not be read or has no such tag. */
        void onTrackInfo(String title, String artist, String album, String year);

        /** The task was cancelled; onTrackInfo will not come. */
        default void onCancelled() {
        }
    }

    /** A tag lookup: title, artist, album and year of one source, read with MediaMetadataRetriever. */
    abstract static class TagTask<P> extends TrackInfoTask<P, String[]> {

        private final Listener listener;

        TagTask(Listener listener) {
            this.listener = listener;
        }

        /** Points the retriever at the source. */
        abstract void setDataSource(MediaMetadataRetriever retriever, P source);

        /** Called once the source has been read, or has failed. */
        void close(P source) {
        }

        @Override
        protected String[] doInBackground(P... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first parameter is read, so execute must be given at least one source.
                setDataSource(retriever, params[0]);
                return new String[] {
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
            } catch (RuntimeException e) {
                // A RuntimeException from the data source or from a read becomes a null result.
                // onPostExecute turns that into four nulls, so the listener is still called.
                e.printStackTrace();
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // close runs after release on success and failure alike, so a subclass can free
                // what setDataSource opened.
                close(params[0]);
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            if (tags == null) {
                tags = new String[4];
            }
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute once the task is cancelled, so the
            // listener gets exactly one of its two calls.
            listener.onCancelled();
        }
    }
}
