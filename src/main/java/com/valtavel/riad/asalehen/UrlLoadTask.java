package com.valtavel.riad.asalehen;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a remote track's URL for its headers. Results: {Long length in bytes (-1 unknown),
 * String content type (may be null)}. An HTTP error status counts as an IO failure.
 */
public class UrlLoadTask extends PlaylistLoadTask {

    public UrlLoadTask(PlaylistLoadListener listener) {
        super(listener);
    }

    @Override
    protected Object[] load(Object source) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL((String) source).openConnection();
        try {
            // getInputStream throws on an HTTP error status; the body itself is not read.
            connection.getInputStream().close();
            return new Object[] { (long) connection.getContentLength(), connection.getContentType() };
        } finally {
            connection.disconnect();
        }
    }

    // The body of a GET of url, as UTF-8 text.
    static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // SHOUTcast servers answer a browser's agent with the page instead of the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            return readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
