/*
 * A local HTTP server on a fixed port answers with whatever the concurrent page map holds. Each
 * entry is a content type followed by a body stored as a Latin-1 string. The handler sends the
 * first hundred bytes, flushes, and then waits on the hold latch if one is set. This lets tests
 * watch a download that has started but is not yet finished. It uses the default executor, so all
 * requests are handled on the dispatcher thread, and a held response delays every later request
 * until the latch is released.
 */
package com.valtavel.riad.asalehen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The remote side of the shipped playlist on 127.0.0.1:8321: /audio/remote.wav (a tone), /7.html
 * (the live stream's status page) and whatever a test puts in {@link #pages}. A path missing from
 * pages answers 404; {@link #hold} makes responses wait after their first bytes until released.
 */
public final class TrackServer implements AutoCloseable {
    /**
     * A concurrent map, because tests add pages from their own thread while the server thread
     * reads them.
     */
    public final Map<String, String[]> pages = new ConcurrentHashMap<>();
    /**
     * Volatile so a latch set by the test thread is seen by the handler thread without further
     * locking.
     */
    public volatile CountDownLatch hold;
    private final HttpServer server;

    public TrackServer() throws IOException {
        // The path is relative, so it is resolved against the working directory; tests must run
        // from the module root.
        byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/Audio221421/playlist_0/intro.wav"));
        // Latin-1 maps each byte to one char and back, so the binary WAV data survives being
        // stored as a String and encoded again in the handler.
        pages.put("/audio/remote.wav", new String[]{"audio/x-wav", new String(tone, "ISO-8859-1")});
        pages.put("/7.html", new String[]{"text/html",
                "<html><body>5,1,12,100,20,128,Artist - Song</body></html>"});
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8321), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] page = pages.get(exchange.getRequestURI().getPath());
                if (page == null) {
                    // A length of -1 sends the 404 with no body at all.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = page[1].getBytes("ISO-8859-1");
                exchange.getResponseHeaders().set("Content-Type", page[0]);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // A body shorter than 100 bytes goes out whole at this point, and the second
                    // write then sends zero bytes. A 5-byte page, for example, writes all five
                    // bytes before any hold.
                    int first = Math.min(100, body.length);
                    out.write(body, 0, first);
                    out.flush();
                    // The field is copied into a local once, so a test clearing it between the
                    // null check and await cannot cause a NullPointerException.
                    CountDownLatch latch = hold;
                    if (latch != null) {
                        latch.await();
                    }
                    out.write(body, first, body.length - first);
                } catch (InterruptedException | IOException e) {
                    // If the thread is interrupted or the client disconnects, the exchange is
                    // closed. The client then receives a body shorter than the declared length.
                    exchange.close();
                }
            }
        });
        server.start();
    }

    @Override
    public void close() {
        // A delay of zero stops the server at once without waiting for open exchanges, so a held
        // response is cut off.
        server.stop(0);
    }
}
