package com.allefen.atifaslam;

import android.os.AsyncTask;

/**
 * A track-information lookup: works on a worker, delivers on the main thread, delivers nothing
 * once cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
