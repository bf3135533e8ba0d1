package com.dev.app.cheb.azzdin;

import android.os.AsyncTask;

/*
 * The common base of the track-info tasks (station status and tag readers), so that a screen can
 * keep whichever one is running in one field and cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
