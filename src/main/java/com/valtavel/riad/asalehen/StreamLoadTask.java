package com.valtavel.riad.asalehen;

import java.io.IOException;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, "/7.html" at the stream's host and port (for
 * http://127.0.0.1:8321/live: http://127.0.0.1:8321/7.html). Results: {ShoutcastMetadata}.
 */
public class StreamLoadTask extends PlaylistLoadTask {

    public StreamLoadTask(PlaylistLoadListener listener) {
        super(listener);
    }

    @Override
    protected Object[] load(Object source) throws IOException {
        URL stream = new URL((String) source);
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        String body = UrlLoadTask.read(status);
        ShoutcastMetadata metadata = ShoutcastMetadata.parse(body);
        if (metadata == null) {
            throw new IOException("Not a status page: " + status);
        }
        return new Object[] { metadata };
    }
}
