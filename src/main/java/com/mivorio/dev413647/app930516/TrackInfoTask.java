package com.mivorio.dev413647.app930516;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Reads a track's info off the main thread, then on the main thread hands the result to deliver,
 * or calls fail when read threw or returned null. A cancelled task calls neither.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    @Override
    protected final StreamInfo doInBackground(P... sources) {
        try {
            return read(sources[0]);
        } catch (Exception e) {
            Log.w("TrackInfoTask", "no track info: " + e);
            return null;
        }
    }

    @Override
    protected final void onPostExecute(StreamInfo info) {
        if (info != null)
            deliver(info);
        else
            fail();
    }

    abstract StreamInfo read(P source) throws Exception;

    abstract void deliver(StreamInfo info);

    abstract void fail();
}
