/*
 * Stand-in for the app's own backend: published seeds, comments and publishing
 * (POST /r/.../seeds, seed, tags-list, tags-add, tags-delete, publish).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Seeds and comments from stubs/data, kept in memory.
 */
public class AppBackend implements HttpHandler {

    private final SyncBackend devices;

    public AppBackend(SyncBackend devices) {
        this.devices = devices;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }
}
