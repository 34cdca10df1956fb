/*
 * Stand-in for the web-search service the app's search client calls (GET /search).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Answers web searches with hits over the API stand-in's blogs.
 */
public class SearchBackend implements HttpHandler {

    private final ApiBackend api;

    public SearchBackend(ApiBackend api) {
        this.api = api;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }
}
