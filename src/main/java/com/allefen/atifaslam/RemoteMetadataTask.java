package com.allefen.atifaslam;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track on the network. */
public class RemoteMetadataTask extends TagReadTask<String> {

    public RemoteMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
