/*
 * Stand-in for the Tumblr API server (the server the jTumblr client library talks to): serves
 * blogs, photo posts with notes, the signed-in user, avatars and placeholder images from
 * stubs/data/api.json, keeping likes, reblogs and uploads in memory.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * The API handler, for the contexts "/v2/", "/media/", "/blogfollowing" and "/rebloggers" (wire
 * format in com.astrientlabs.jtumblr.JTumblr). Blog names are taken short ("vogue") or long
 * ("vogue.tumblr.com"). Image URLs in answers are built on the server's base URL at answer time:
 * BASE/media/68.media.tumblr.com/tumblr_{key}_{w}x{h}.{jpg|gif} is a solid-colour image of that
 * size, its colour taken from the key; BASE/media/uploads/{id}.jpg is an uploaded file.
 */
public class ApiBackend implements HttpHandler {

    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern MEDIA = Pattern
            .compile("tumblr_([A-Za-z0-9]+)_(\\d+)x(\\d+)\\.(jpg|png|gif)");
    private static final int[][] TEMPLATE_SIZES = { { 1280, 960 }, { 640, 800 }, { 500, 750 },
            { 1280, 1920 } };

    /**
     * What the search backend reads about a blog.
     */
    public static class BlogSummary {
        public final String name;
        public final String title;
        public final String description;
        public final String url;
        public final int posts;
        public final boolean adult;

        BlogSummary(String name, String title, String description, String url, int posts,
                boolean adult) {
            this.name = name;
            this.title = title;
            this.description = description;
            this.url = url;
            this.posts = posts;
            this.adult = adult;
        }
    }

    private static class BlogData {
        String name;
        String title;
        String description;
        boolean adult;
        List<String> following = new ArrayList<String>();
        List<PostData> posts = new ArrayList<PostData>();
        List<PostData> queue = new ArrayList<PostData>();
        List<String[]> followers = new ArrayList<String[]>();
    }

    private static class PostData {
        long id;
        String blog;
        long timestamp;
        String caption;
        List<String[]> notes = new ArrayList<String[]>();
        List<PhotoData> photos = new ArrayList<PhotoData>();
    }

    private static class PhotoData {
        String key;
        int w;
        int h;
        boolean gif;
        boolean upload;
    }

    private final StubServer server;
    private final long start = System.currentTimeMillis() / 1000;
    private final Map<String, BlogData> blogs = new LinkedHashMap<String, BlogData>();
    private final Map<Long, PostData> postsById = new HashMap<Long, PostData>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final List<Long> likes = new ArrayList<Long>();
    private final List<String> following = new ArrayList<String>();
    private String userName;
    private String token;
    private String secret;
    private long nextId = 900000;

    public ApiBackend(StubServer server, File dataFile) throws IOException {
        this.server = server;
        load(MAPPER.readTree(dataFile));
    }

    private void load(JsonNode data) {
        JsonNode user = data.get("user");
        userName = user.get("name").asText();
        token = user.get("token").asText();
        secret = user.get("secret").asText();
        for (JsonNode n : user.path("following")) {
            following.add(n.asText());
        }
        for (JsonNode n : user.path("likes")) {
            likes.add(n.asLong());
        }
        List<String> names = new ArrayList<String>();
        for (JsonNode b : data.get("blogs")) {
            names.add(b.get("name").asText());
        }
        int index = 0;
        for (JsonNode b : data.get("blogs")) {
            BlogData blog = new BlogData();
            blog.name = b.get("name").asText();
            blog.title = b.path("title").asText();
            blog.description = b.has("description") ? b.get("description").asText()
                    : blog.title + ": fashion, style and photos.";
            blog.adult = b.path("adult").asBoolean();
            if (b.has("following")) {
                for (JsonNode n : b.get("following")) {
                    blog.following.add(n.asText());
                }
            } else {
                for (int i = 1; i <= 3; i++) {
                    blog.following.add(names.get((index + i) % names.size()));
                }
            }
            long hours = b.path("hours").asLong(index % 24 + 1);
            for (JsonNode p : b.path("posts")) {
                PostData post = new PostData();
                post.id = p.get("id").asLong();
                post.timestamp = start - p.path("hours").asLong() * 3600;
                post.caption = p.path("caption").asText();
                for (JsonNode n : p.path("notes")) {
                    post.notes.add(n.asText().split(":", 2));
                }
                int i = 0;
                for (JsonNode ph : p.path("photos")) {
                    PhotoData photo = new PhotoData();
                    photo.key = post.id + "o" + (i++);
                    photo.w = ph.get("w").asInt();
                    photo.h = ph.get("h").asInt();
                    photo.gif = ph.path("gif").asBoolean();
                    post.photos.add(photo);
                }
                add(blog, post);
                hours = Math.max(hours, p.path("hours").asLong());
            }
            int generate = b.path("generate").asInt();
            for (int i = 0; i < generate; i++) {
                PostData post = new PostData();
                post.id = 100000 + index * 1000 + i;
                post.timestamp = start - (hours + 1 + i * (5 + index % 7)) * 3600;
                post.caption = blog.title + ", look " + (i + 1);
                for (int k = 0; k < i % 4; k++) {
                    post.notes.add(new String[] { k % 2 == 0 ? "reblog" : "like",
                            names.get((index + i + k + 1) % names.size()) });
                }
                PhotoData photo = new PhotoData();
                photo.key = post.id + "o0";
                photo.w = TEMPLATE_SIZES[(index + i) % TEMPLATE_SIZES.length][0];
                photo.h = TEMPLATE_SIZES[(index + i) % TEMPLATE_SIZES.length][1];
                post.photos.add(photo);
                add(blog, post);
            }
            blogs.put(blog.name, blog);
            index++;
        }
        for (JsonNode f : user.path("followers")) {
            blogs.get(userName).followers.add(new String[] { f.get("name").asText(),
                    String.valueOf(start - f.path("hours").asLong() * 3600) });
        }
    }

    private void add(BlogData blog, PostData post) {
        post.blog = blog.name;
        blog.posts.add(post);
        postsById.put(post.id, post);
    }

    /**
     * All blogs: name, title, description, url, number of posts and the adult flag.
     */
    public synchronized List<BlogSummary> listBlogs() {
        List<BlogSummary> list = new ArrayList<BlogSummary>();
        for (BlogData b : blogs.values()) {
            list.add(new BlogSummary(b.name, b.title, b.description, blogUrl(b.name),
                    b.posts.size(), b.adult));
        }
        return list;
    }

    /**
     * Name of the signed-in user.
     */
    public String getUserName() {
        return userName;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            byte[] body = read(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parse(new String(body, "UTF-8")));
            }
            if (path.startsWith("/media/")) {
                media(ex, path);
            } else if (path.equals("/blogfollowing")) {
                BlogData blog = blogs.get(nameOf(params.get("url")));
                if (blog == null) {
                    error(ex, 404, "Not Found");
                } else {
                    ObjectNode r = JSON.objectNode();
                    ArrayNode names = r.putArray("blogs");
                    for (String name : blog.following) {
                        names.add(name);
                    }
                    ok(ex, 200, r);
                }
            } else if (path.equals("/rebloggers")) {
                rebloggers(ex, params.get("url"));
            } else if (path.startsWith("/v2/blog/")) {
                String[] parts = path.substring("/v2/blog/".length()).split("/");
                blog(ex, URLDecoder.decode(parts[0], "UTF-8"), parts, params, body);
            } else if (path.startsWith("/v2/user/")) {
                user(ex, path.substring("/v2/user/".length()), params);
            } else {
                error(ex, 404, "Not Found");
            }
        } catch (RuntimeException e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private synchronized void blog(HttpExchange ex, String id, String[] parts,
            Map<String, String> params, byte[] body) throws IOException {
        String what = parts.length > 1 ? parts[1] : "";
        if (what.equals("avatar")) {
            // Any blog name gets an avatar here, even one not in the data, and any size is clamped
            // to 16..512. The real API accepts only its fixed list of avatar sizes and answers 404
            // for a blog that does not exist.
            int size = parts.length > 2 ? Integer.parseInt(parts[2]) : 64;
            size = Math.max(16, Math.min(512, size));
            send(ex, 200, "image/png", image(size, size, colour("avatar" + nameOf(id)), "png"));
            return;
        }
        BlogData blog = blogs.get(nameOf(id));
        if (blog == null) {
            error(ex, 404, "Not Found");
            return;
        }
        int offset = number(params.get("offset"), 0);
        int limit = Math.max(1, Math.min(20, number(params.get("limit"), 20)));
        ObjectNode r = JSON.objectNode();
        if (what.equals("info")) {
            r.put("blog", blogJson(blog));
            ok(ex, 200, r);
        } else if (what.equals("posts")) {
            List<PostData> posts = new ArrayList<PostData>(blog.posts);
            if (params.containsKey("id")) {
                posts.clear();
                PostData p = postsById.get(Long.parseLong(params.get("id")));
                if (p != null && p.blog.equals(blog.name)) {
                    posts.add(p);
                }
            }
            // Every post here is a photo post, so /posts/photo and /posts list the same.
            if (parts.length > 2 && !parts[2].equals("photo")) {
                posts.clear();
            }
            r.put("blog", blogJson(blog));
            r.put("posts", postsJson(page(posts, offset, limit),
                    "true".equals(params.get("notes_info"))));
            r.put("total_posts", posts.size());
            ok(ex, 200, r);
        } else if (what.equals("followers")) {
            if (!authorised(ex)) {
                return;
            }
            ArrayNode users = r.putArray("users");
            for (String[] f : page(blog.followers, offset, limit)) {
                ObjectNode u = users.addObject();
                u.put("name", f[0]);
                u.put("url", blogUrl(f[0]));
                u.put("following", following.contains(f[0]));
                u.put("updated", Long.parseLong(f[1]));
            }
            r.put("total_users", blog.followers.size());
            ok(ex, 200, r);
        } else if (what.equals("post") && "POST".equals(ex.getRequestMethod())) {
            if (!authorised(ex)) {
                return;
            }
            if (!blog.name.equals(userName)) {
                error(ex, 403, "Forbidden");
                return;
            }
            PostData post = new PostData();
            post.id = nextId++;
            post.timestamp = System.currentTimeMillis() / 1000;
            if (parts.length > 2 && parts[2].equals("reblog")) {
                PostData from = postsById.get(number(params.get("id"), -1L));
                if (from == null || !reblogKey(from.id).equals(params.get("reblog_key"))) {
                    error(ex, 404, "Not Found");
                    return;
                }
                post.caption = params.get("comment") == null ? from.caption
                        : params.get("comment");
                post.photos.addAll(from.photos);
                from.notes.add(0, new String[] { "reblog", userName });
            } else {
                // Only photo posts can be created here, and the whole request body is kept as the
                // image. The real API also takes other post types and reads the image from a
                // request parameter.
                if (!"photo".equals(params.get("type")) || body.length == 0) {
                    error(ex, 400, "Bad Request");
                    return;
                }
                PhotoData photo = new PhotoData();
                photo.key = String.valueOf(post.id);
                photo.upload = true;
                photo.w = 500;
                photo.h = 500;
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(body));
                if (img != null) {
                    photo.w = img.getWidth();
                    photo.h = img.getHeight();
                }
                uploads.put(photo.key, body);
                post.caption = params.get("caption");
                post.photos.add(photo);
            }
            post.blog = blog.name;
            if ("queue".equals(params.get("state"))) {
                blog.queue.add(0, post);
            } else {
                blog.posts.add(0, post);
            }
            postsById.put(post.id, post);
            r.put("id", post.id);
            ok(ex, 201, r);
        } else {
            error(ex, 404, "Not Found");
        }
    }

    private synchronized void user(HttpExchange ex, String what, Map<String, String> params)
            throws IOException {
        // Unlike the real API, which requires credentials for every user call, this stub answers
        // info when no Authorization header is sent. Its info answer also carries the token and
        // secret, which the real user info does not return.
        boolean asked = ex.getRequestHeaders().getFirst("Authorization") != null;
        if (!what.equals("info") || asked) {
            if (!authorised(ex)) {
                return;
            }
        }
        int offset = number(params.get("offset"), 0);
        int limit = Math.max(1, Math.min(20, number(params.get("limit"), 20)));
        ObjectNode r = JSON.objectNode();
        if (what.equals("info")) {
            ObjectNode u = r.putObject("user");
            u.put("name", userName);
            u.put("following", following.size());
            u.put("likes", likes.size());
            u.put("token", token);
            u.put("secret", secret);
            u.put("default_post_format", "html");
            ok(ex, 200, r);
        } else if (what.equals("dashboard")) {
            List<PostData> posts = new ArrayList<PostData>(blogs.get(userName).posts);
            for (String name : following) {
                if (blogs.containsKey(name)) {
                    posts.addAll(blogs.get(name).posts);
                }
            }
            Collections.sort(posts, new Comparator<PostData>() {
                @Override
                public int compare(PostData a, PostData b) {
                    return Long.compare(b.timestamp, a.timestamp);
                }
            });
            r.put("posts", postsJson(page(posts, offset, limit), false));
            ok(ex, 200, r);
        } else if (what.equals("likes")) {
            List<PostData> posts = new ArrayList<PostData>();
            for (Long id : likes) {
                if (postsById.containsKey(id)) {
                    posts.add(postsById.get(id));
                }
            }
            r.put("liked_posts", postsJson(page(posts, offset, limit), false));
            r.put("liked_count", posts.size());
            ok(ex, 200, r);
        } else if (what.equals("following")) {
            ArrayNode list = r.putArray("blogs");
            for (String name : page(following, offset, limit)) {
                BlogData b = blogs.get(name);
                if (b != null) {
                    list.add(blogJson(b));
                }
            }
            r.put("total_blogs", following.size());
            ok(ex, 200, r);
        } else if (what.equals("like") && "POST".equals(ex.getRequestMethod())) {
            PostData post = postsById.get(number(params.get("id"), -1L));
            if (post == null || !reblogKey(post.id).equals(params.get("reblog_key"))) {
                error(ex, 404, "Not Found");
                return;
            }
            if (!likes.contains(post.id)) {
                likes.add(0, post.id);
                post.notes.add(0, new String[] { "like", userName });
            }
            ok(ex, 200, r);
        } else {
            error(ex, 404, "Not Found");
        }
    }

    private synchronized void rebloggers(HttpExchange ex, String postUrl) throws IOException {
        for (PostData post : postsById.values()) {
            if (postUrl(post).equals(postUrl)) {
                List<String> names = new ArrayList<String>();
                for (String[] note : post.notes) {
                    if (note[0].equals("reblog") && !names.contains(note[1])) {
                        names.add(note[1]);
                    }
                }
                ObjectNode r = JSON.objectNode();
                ArrayNode list = r.putArray("blogs");
                for (String name : names) {
                    list.add(name);
                }
                ok(ex, 200, r);
                return;
            }
        }
        error(ex, 404, "Not Found");
    }

    private void media(HttpExchange ex, String path) throws IOException {
        String file = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/media/uploads/")) {
            byte[] data;
            synchronized (this) {
                data = uploads.get(file.replaceAll("\\.jpg$", ""));
            }
            if (data == null) {
                error(ex, 404, "Not Found");
            } else {
                send(ex, 200, "image/jpeg", data);
            }
            return;
        }
        Matcher m = MEDIA.matcher(file);
        if (!m.matches()) {
            error(ex, 404, "Not Found");
            return;
        }
        int w = Math.max(1, Math.min(2048, Integer.parseInt(m.group(2))));
        int h = Math.max(1, Math.min(2048, Integer.parseInt(m.group(3))));
        String format = m.group(4).equals("jpg") ? "jpeg" : m.group(4);
        send(ex, 200, "image/" + format, image(w, h, colour(m.group(1)), format));
    }

    private boolean authorised(HttpExchange ex) throws IOException {
        // A request passes only when its Authorization header is exactly "Bearer " followed by the
        // token loaded from the data file. The real API instead verifies OAuth credentials issued
        // to an application, and this check does nothing of the kind.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.equals("Bearer " + token)) {
            return true;
        }
        error(ex, 401, "Not Authorized");
        return false;
    }

    private ObjectNode blogJson(BlogData b) {
        ObjectNode o = JSON.objectNode();
        o.put("name", b.name);
        o.put("title", b.title);
        o.put("url", blogUrl(b.name));
        o.put("posts", b.posts.size());
        o.put("updated", b.posts.isEmpty() ? start : b.posts.get(0).timestamp);
        o.put("description", b.description);
        o.put("ask", false);
        o.put("ask_anon", false);
        o.put("likes", b.name.equals(userName) ? likes.size() : 0);
        return o;
    }

    private ArrayNode postsJson(List<PostData> posts, boolean notes) {
        String base = server.getUrl();
        ArrayNode list = JSON.arrayNode();
        for (PostData p : posts) {
            ObjectNode o = list.addObject();
            o.put("id", p.id);
            o.put("blog_name", p.blog);
            o.put("post_url", postUrl(p));
            o.put("type", "photo");
            o.put("timestamp", p.timestamp);
            o.put("reblog_key", reblogKey(p.id));
            o.put("note_count", p.notes.size());
            o.put("caption", p.caption);
            ArrayNode photos = o.putArray("photos");
            for (PhotoData ph : p.photos) {
                ObjectNode photo = photos.addObject();
                photo.put("caption", "");
                ArrayNode sizes = photo.putArray("alt_sizes");
                if (ph.upload) {
                    sizes.add(size(base + "/media/uploads/" + ph.key + ".jpg", ph.w, ph.h));
                    photo.put("original_size", sizes.get(0));
                    continue;
                }
                photo.put("original_size", size(mediaUrl(base, ph, ph.w, ph.h), ph.w, ph.h));
                sizes.add(size(mediaUrl(base, ph, ph.w, ph.h), ph.w, ph.h));
                for (int w : new int[] { 1280, 500, 400, 250, 100 }) {
                    if (w < ph.w) {
                        int h = Math.max(1, ph.h * w / ph.w);
                        sizes.add(size(mediaUrl(base, ph, w, h), w, h));
                    }
                }
                sizes.add(size(mediaUrl(base, ph, 75, 75), 75, 75));
            }
            if (notes) {
                ArrayNode n = o.putArray("notes");
                // Note times are made up here, each one 600 seconds after the one before, counting
                // from the post's time. The real API reports when each note actually happened.
                long t = p.timestamp;
                for (String[] note : p.notes) {
                    ObjectNode on = n.addObject();
                    on.put("type", note[0]);
                    on.put("timestamp", t += 600);
                    on.put("blog_name", note[1]);
                    on.put("blog_url", blogUrl(note[1]));
                }
            }
        }
        return list;
    }

    private static ObjectNode size(String url, int w, int h) {
        ObjectNode o = JSON.objectNode();
        o.put("url", url);
        o.put("width", w);
        o.put("height", h);
        return o;
    }

    private static String mediaUrl(String base, PhotoData ph, int w, int h) {
        return base + "/media/68.media.tumblr.com/tumblr_" + ph.key + "_" + w + "x" + h
                + (ph.gif ? ".gif" : ".jpg");
    }

    private static String blogUrl(String name) {
        return "http://" + name + ".tumblr.com/";
    }

    private static String postUrl(PostData p) {
        return "http://" + p.blog + ".tumblr.com/post/" + p.id;
    }

    private static String reblogKey(long id) {
        // Reblog keys are computed from the post id, so like and reblog only check a key against
        // this formula. The real API hands out an opaque key for each post.
        return Long.toString((id * 2654435761L) & 0xffffffffL, 36);
    }

    /**
     * "vogue", "vogue.tumblr.com" or "http://vogue.tumblr.com/..." give "vogue".
     */
    private static String nameOf(String id) {
        if (id == null) {
            return "";
        }
        String name = id.trim().toLowerCase();
        if (name.indexOf("://") > -1) {
            try {
                name = new URL(name).getHost();
            } catch (IOException e) {
                return "";
            }
        }
        return name.endsWith(".tumblr.com") ? name.substring(0, name.length() - 11) : name;
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        if (offset >= list.size() || offset < 0) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(list.subList(offset, Math.min(list.size(), offset + limit)));
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static long number(String s, long fallback) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * A colour of its own for each key.
     */
    public static int colour(String key) {
        int hash = key.hashCode() * 0x9E3779B1;
        float hue = ((hash >>> 8) % 360) / 360f;
        float bright = 0.6f + ((hash & 0xff) % 35) / 100f;
        return Color.HSBtoRGB(hue, 0.6f, bright) & 0xffffff;
    }

    /**
     * A solid-colour image of the given size in "png", "jpeg" or "gif".
     */
    public static byte[] image(int w, int h, int rgb, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        java.util.Arrays.fill(row, rgb);
        for (int y = 0; y < h; y++) {
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        if (query == null || query.length() == 0) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } else if (pair.length() > 0) {
                map.put(URLDecoder.decode(pair, "UTF-8"), "");
            }
        }
        return map;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void ok(HttpExchange ex, int status, ObjectNode response) throws IOException {
        ObjectNode envelope = JSON.objectNode();
        ObjectNode meta = envelope.putObject("meta");
        meta.put("status", status);
        meta.put("msg", status == 201 ? "Created" : "OK");
        envelope.put("response", response);
        send(ex, status, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(envelope));
    }

    private static void error(HttpExchange ex, int status, String msg) throws IOException {
        ObjectNode envelope = JSON.objectNode();
        ObjectNode meta = envelope.putObject("meta");
        meta.put("status", status);
        meta.put("msg", msg);
        envelope.putArray("response");
        send(ex, status, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(envelope));
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
