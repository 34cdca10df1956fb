/*
 * Stand-in for the app's own backend: device accounts and the sync of history, bookmarks and
 * likes (POST /r/.../device-*, /r/.../sync-*).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Accounts, linked devices and each account's synced records, in memory.
 */
public class SyncBackend implements HttpHandler {

    /** Whether a linked device has this id and key. */
    public boolean deviceMatches(long id, String password) {
        return false;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }
}
