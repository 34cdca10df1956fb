/*
 * Stand-in for the web-search service the app's search client calls (GET /search).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Answers web searches with hits over the API stand-in's blogs: GET /search?q=&count=&filter=
 * (wire format in com.brilliancemobility.search.YahooSearch). A blog is a hit when its name,
 * title or description holds the query text (without " site:tumblr.com", case ignored); adult
 * blogs are left out when filter=true; at most count hits.
 */
public class SearchBackend implements HttpHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ApiBackend api;

    public SearchBackend(ApiBackend api) {
        this.api = api;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = ApiBackend.parse(ex.getRequestURI().getRawQuery());
            String q = params.containsKey("q") ? params.get("q") : "";
            String term = q.replace(" site:tumblr.com", "").trim().toLowerCase(Locale.US);
            boolean filter = "true".equals(params.get("filter"));
            int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 10;

            ObjectNode answer = MAPPER.createObjectNode();
            ObjectNode boss = answer.putObject("bossresponse");
            boss.put("responsecode", 200);
            ObjectNode web = boss.putObject("web");
            ArrayNode results = web.putArray("results");
            for (ApiBackend.BlogSummary b : api.listBlogs()) {
                if (results.size() >= count) {
                    break;
                }
                String text = (b.name + "\n" + b.title + "\n" + b.description).toLowerCase(Locale.US);
                if (term.length() > 0 && text.contains(term) && !(filter && b.adult)) {
                    ObjectNode hit = results.addObject();
                    hit.put("url", b.url);
                    hit.put("title", b.title);
                }
            }
            web.put("count", results.size());
            ApiBackend.send(ex, 200, "application/json", MAPPER.writeValueAsBytes(answer));
        } finally {
            ex.close();
        }
    }
}
