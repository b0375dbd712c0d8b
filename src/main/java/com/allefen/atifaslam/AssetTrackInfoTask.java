/*
 * Supplies the asset-specific hooks of TagReadTask: how the retriever is pointed at the asset, and
 * what is done with the descriptor afterwards.
 */
package com.allefen.atifaslam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track; closes the descriptor. */
public class AssetTrackInfoTask extends TagReadTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        // An asset can sit inside a larger packed file, so the start offset and length keep the
        // retriever to the asset's own bytes.
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    }

    @Override
    void finished(AssetFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException ignored) {
            // Only read from.
        }
    }
}
