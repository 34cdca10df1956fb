/*
 * Stand-in servers for the app: one HTTP server on 127.0.0.1 serving the Tumblr API (ApiBackend),
 * the images its answers name, the flag images, web search (SearchBackend) and the app's own
 * backend (AppBackend, SyncBackend); data from stubs/data.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the stand-in server. Point the app at it with the system property server.url set to
 * getUrl(). Data files are read from the directory named by the system property "stubs.data"
 * (default: stubs/data under the working directory); each instance starts from the files.
 */
public class StubServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final ApiBackend api;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        api = new ApiBackend(this, dataFile("api.json"));
        http.createContext("/v2/", api);
        http.createContext("/media/", api);
        http.createContext("/blogfollowing", api);
        http.createContext("/rebloggers", api);
        http.createContext("/search", new SearchBackend(api));
        final SyncBackend sync = new SyncBackend();
        final AppBackend app = new AppBackend(sync);
        http.createContext("/r/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                String op = path.substring(path.lastIndexOf('/') + 1);
                if (op.startsWith("device") || op.startsWith("sync")) {
                    sync.handle(ex);
                } else {
                    app.handle(ex);
                }
            }
        });
        http.createContext("/images/flags/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    String path = ex.getRequestURI().getPath();
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    boolean gif = name.toLowerCase().endsWith(".gif");
                    ApiBackend.send(ex, 200, gif ? "image/gif" : "image/png", ApiBackend.image(
                            16, 11, ApiBackend.colour("flag" + name), gif ? "gif" : "png"));
                } finally {
                    ex.close();
                }
            }
        });
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes any free port.
     */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    /**
     * A file in the data directory.
     */
    public static File dataFile(String name) {
        return new File(System.getProperty("stubs.data", "stubs/data"), name);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public ApiBackend getApi() {
        return api;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.getUrl());
    }
}
