/*
 * Stand-in for the app's own backend: published seeds, comments and publishing
 * (POST /r/.../seeds, seed, tags-list, tags-add, tags-delete, publish).
 */
package stubserver;

import com.astrientlabs.android.util.StringEncryptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Seeds and comments from stubs/data/app.json, kept in memory, newest first. Form posts; lists
 * answer JSON arrays paged by ps (size) and pn (page from 0). seeds: adult seeds only with
 * isadult=true; seed: id (guid) gives its bookmarks {name,title}; tags-list: oid (blog, short or
 * long name); tags-add: object, the comment's JSON encrypted with StringEncryptor; tags-delete:
 * object and id (the encrypted user name), refused (403) unless id names the comment's writer;
 * publish: did and dpk of a linked device, title, description, isadult and object (the bookmarks'
 * JSON), answering the new seed's guid as plain text.
 */
public class AppBackend implements HttpHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PASSWORD = Integer.toHexString("PASSWORD_PLACEHOLDER".hashCode());

    private final SyncBackend devices;
    private final List<ObjectNode> seeds = new ArrayList<ObjectNode>();
    private final Map<String, ArrayNode> bookmarks = new HashMap<String, ArrayNode>();
    private final List<ObjectNode> comments = new ArrayList<ObjectNode>();

    public AppBackend(SyncBackend devices) throws IOException {
        this.devices = devices;
        long start = System.currentTimeMillis();
        JsonNode data = MAPPER.readTree(StubServer.dataFile("app.json"));
        for (JsonNode s : data.get("seeds")) {
            ObjectNode seed = (ObjectNode) s;
            seed.put("created", start - seed.remove("hours").asLong() * 3600000);
            bookmarks.put(seed.get("guid").asText(), (ArrayNode) seed.remove("bookmarks"));
            seeds.add(seed);
        }
        for (JsonNode c : data.get("comments")) {
            ObjectNode comment = (ObjectNode) c;
            comment.put("created", start - comment.remove("hours").asLong() * 3600000);
            comments.add(comment);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String op = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> form = ApiBackend.parse(new String(ApiBackend.read(ex.getRequestBody()), "UTF-8"));
            synchronized (this) {
                answer(ex, op, form);
            }
        } catch (Exception e) {
            ApiBackend.send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, String op, Map<String, String> form) throws Exception {
        StringEncryptor se = new StringEncryptor();
        if (op.equals("seeds")) {
            List<ObjectNode> list = new ArrayList<ObjectNode>();
            for (ObjectNode seed : seeds) {
                if ("true".equals(form.get("isadult")) || !seed.path("isadult").asBoolean()) {
                    list.add(seed);
                }
            }
            json(ex, page(list, form));
        } else if (op.equals("seed")) {
            ArrayNode list = bookmarks.get(form.get("id"));
            if (list == null) {
                ApiBackend.send(ex, 404, "text/plain", new byte[0]);
            } else {
                json(ex, list);
            }
        } else if (op.equals("tags-list")) {
            List<ObjectNode> list = new ArrayList<ObjectNode>();
            for (ObjectNode c : comments) {
                if (blog(c.path("oid").asText()).equals(blog(form.get("oid")))) {
                    list.add(c);
                }
            }
            json(ex, page(list, form));
        } else if (op.equals("tags-add")) {
            JsonNode c = MAPPER.readTree(se.decryptToString(PASSWORD, form.get("object")));
            ObjectNode comment = MAPPER.createObjectNode();
            for (String field : new String[] { "oid", "name", "comment", "emailAddress" }) {
                comment.put(field, c.get(field).asText());
            }
            comment.put("created", c.path("created").asLong(System.currentTimeMillis()));
            comments.add(0, comment);
            ApiBackend.send(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
        } else if (op.equals("tags-delete")) {
            JsonNode c = MAPPER.readTree(se.decryptToString(PASSWORD, form.get("object")));
            String user = se.decryptToString(PASSWORD, form.get("id"));
            for (ObjectNode stored : comments) {
                if (blog(stored.get("oid").asText()).equals(blog(c.path("oid").asText()))
                        && stored.get("created").asLong() == c.path("created").asLong()
                        && stored.get("comment").asText().equals(c.path("comment").asText())) {
                    boolean own = stored.get("name").asText().equals(user);
                    if (own) {
                        comments.remove(stored);
                    }
                    ApiBackend.send(ex, own ? 200 : 403, "text/plain", new byte[0]);
                    return;
                }
            }
            ApiBackend.send(ex, 404, "text/plain", new byte[0]);
        } else if (op.equals("publish")) {
            if (!devices.deviceMatches(Long.parseLong(form.get("did")), form.get("dpk"))) {
                ApiBackend.send(ex, 403, "text/plain", "device not linked".getBytes("UTF-8"));
                return;
            }
            ObjectNode seed = MAPPER.createObjectNode();
            String guid = UUID.randomUUID().toString();
            seed.put("guid", guid);
            seed.put("title", form.get("title"));
            seed.put("description", form.get("description"));
            seed.put("isadult", "true".equals(form.get("isadult")));
            seed.put("created", System.currentTimeMillis());
            ArrayNode list = MAPPER.createArrayNode();
            for (JsonNode b : MAPPER.readTree(form.get("object"))) {
                ObjectNode bookmark = list.addObject();
                bookmark.put("name", b.path("name").asText());
                bookmark.put("title", b.path("title").getTextValue());
            }
            seeds.add(0, seed);
            bookmarks.put(guid, list);
            ApiBackend.send(ex, 200, "text/plain", guid.getBytes("UTF-8"));
        } else {
            ApiBackend.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** A blog's short name: "vogue" for "vogue" and "vogue.tumblr.com". */
    private static String blog(String name) {
        return String.valueOf(name).replaceFirst("\\.tumblr\\.com$", "");
    }

    private static ArrayNode page(List<ObjectNode> list, Map<String, String> form) {
        int ps = Integer.parseInt(form.get("ps"));
        int from = Integer.parseInt(form.get("pn")) * ps;
        ArrayNode page = MAPPER.createArrayNode();
        for (int i = from; i < from + ps && i < list.size(); i++) {
            page.add(list.get(i));
        }
        return page;
    }

    private static void json(HttpExchange ex, JsonNode node) throws IOException {
        ApiBackend.send(ex, 200, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(node));
    }
}
