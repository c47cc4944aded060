package com.valtavel.riad.asalehen;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads one source (given to execute) in the background and reports to the listener in
 * onPostExecute: onPlaylistLoaded with the results, or onPlaylistNotLoaded on an IO failure. A
 * cancelled task reports nothing.
 */
public abstract class PlaylistLoadTask extends AsyncTask<Object, Void, Object[]> {

    private final PlaylistLoadListener listener;

    protected PlaylistLoadTask(PlaylistLoadListener listener) {
        this.listener = listener;
    }

    protected abstract Object[] load(Object source) throws IOException;

    @Override
    protected Object[] doInBackground(Object... params) {
        try {
            return load(params[0]);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object[] results) {
        if (listener != null) {
            if (results != null) {
                listener.onPlaylistLoaded(results);
            } else {
                listener.onPlaylistNotLoaded();
            }
        }
    }
}
