package com.valtavel.riad.asalehen;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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

    // The whole of in as UTF-8 text; in is closed.
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }
}
