/*
 * On the AsyncTask worker, the subclass points a MediaMetadataRetriever at the source and four
 * tags are copied into a TrackInfo. The retriever is always released and the finished hook always
 * runs. onPostExecute then hands the result to the listener on the main thread. Only the first
 * parameter is read.
 */
package com.allefen.atifaslam;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a track's tags with MediaMetadataRetriever; a failure gives an all-null TrackInfo. */
abstract class TagReadTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    private final TrackInfoListener listener;

    TagReadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Subclasses choose how the source is opened; a RuntimeException thrown here yields an empty
     * TrackInfo.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

    /** Called on the worker once the tags are read or the read failed. */
    void finished(Params source) {
    }

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = new TrackInfo();
        try {
            setDataSource(retriever, sources[0]);
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            // A fresh object discards tags read before the failure, so a partial read is never
            // delivered.
            info = new TrackInfo();
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing is held.
            }
            finished(sources[0]);
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
