/*
 * Stand-in for the jTumblr API client library (com.astrientlabs.jtumblr): the client itself, doing
 * real HTTP and JSON (Jackson 1.x) against the API server.
 */
package com.astrientlabs.jtumblr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Client of the API server. The base URL is the system property "server.url", read at each call
 * (unset: https://api.tumblr.com).
 * <p>
 * Wire format. Every answer is JSON in the envelope
 * {"meta":{"status":200,"msg":"OK"},"response":{...}}; a meta status of 400 or more is an error
 * (read calls throw an IOException with the msg, write calls hand back the MetaResponse). Calls
 * made for a User send "Authorization: Bearer &lt;token&gt;". Blog names may be short ("vogue")
 * or long ("vogue.tumblr.com"). Offsets and limits are query parameters.
 * <ul>
 * <li>GET /v2/blog/{name}/info: {"blog":{name,title,url,posts,updated,description,ask,ask_anon,likes}}</li>
 * <li>GET /v2/blog/{name}/avatar/{16..512}: the image itself</li>
 * <li>GET /v2/blog/{name}/posts/photo?offset&amp;limit: {"blog":{..},"posts":[post],"total_posts":n}</li>
 * <li>GET /v2/blog/{name}/posts?id={id}&amp;notes_info=true: {"posts":[post with "notes"]}</li>
 * <li>GET /v2/blog/{name}/followers?offset&amp;limit (auth): {"total_users":n,"users":[{name,url,following,updated}]}</li>
 * <li>GET /v2/user/info: {"user":{name,following,likes,token,secret}}</li>
 * <li>GET /v2/user/dashboard?offset&amp;limit (auth): {"posts":[post]}</li>
 * <li>GET /v2/user/likes?offset&amp;limit (auth): {"liked_posts":[post],"liked_count":n}</li>
 * <li>GET /v2/user/following?offset&amp;limit (auth): {"total_blogs":n,"blogs":[blog]}</li>
 * <li>POST /v2/user/like (auth, form id, reblog_key): status 200</li>
 * <li>POST /v2/blog/{name}/post/reblog (auth, form id, reblog_key, comment, state=queue|published,
 * tweet=off when not sent on): status 201, {"id":newId}</li>
 * <li>POST /v2/blog/{name}/post?type=photo&amp;caption&amp;state (auth, body: the image bytes,
 * Content-Type image/jpeg): status 201, {"id":newId}</li>
 * <li>GET /blogfollowing?url={blog url}: {"blogs":[names the blog follows]}</li>
 * <li>GET /rebloggers?url={post url}: {"blogs":[names of blogs that reblogged it]}</li>
 * </ul>
 * A post is {id,blog_name,post_url,type,timestamp (seconds),reblog_key,note_count,caption,
 * photos:[{caption,alt_sizes:[{url,width,height}],original_size:{url,width,height}}],notes:[{type,
 * timestamp,blog_name,blog_url}]}.
 */
public class JTumblr {

    public static final JTumblr instance = new JTumblr();

    /**
     * Avatar sizes in pixels: 64, 96, 128 and 512.
     */
    public enum AvatarSize {
        DEFAULT(64), MEDIUM(96), LARGE(128), HUGE(512);

        private final int pixels;

        AvatarSize(int pixels) {
            this.pixels = pixels;
        }

        public int getPixels() {
            return pixels;
        }
    }

    private final ObjectMapper mapper;

    public JTumblr() {
        mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private static String base() {
        String url = System.getProperty("server.url");
        if (url == null || url.trim().length() == 0) {
            url = "https://api.tumblr.com";
        }
        return url.replaceAll("/+$", "");
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getBlogAvatarURL(String blogName, AvatarSize size) {
        return base() + "/v2/blog/" + encode(blogName) + "/avatar/" + size.getPixels();
    }

    public Blog getBlog(String name) throws IOException {
        return mapper.readValue(get("/v2/blog/" + encode(name) + "/info", null, null).get("blog"),
                Blog.class);
    }

    public Post[] getImagePosts(String blogName, int offset, int limit) throws IOException {
        return posts(get("/v2/blog/" + encode(blogName) + "/posts/photo?offset=" + offset + "&limit="
                + limit, null, null).get("posts"));
    }

    public Post[] getImagePosts(Blog blog, int offset, int limit) throws IOException {
        return getImagePosts(blog.getName(), offset, limit);
    }

    public Post[] getDashboard(User user, int offset, int limit) throws IOException {
        return posts(get("/v2/user/dashboard?offset=" + offset + "&limit=" + limit, user, null)
                .get("posts"));
    }

    public Post[] getLikes(User user, int offset, int limit) throws IOException {
        return posts(get("/v2/user/likes?offset=" + offset + "&limit=" + limit, user, null)
                .get("liked_posts"));
    }

    public Blog[] getFollowing(User user, int offset, int limit) throws IOException {
        return mapper.readValue(get("/v2/user/following?offset=" + offset + "&limit=" + limit, user,
                null).get("blogs"), Blog[].class);
    }

    /**
     * Names of the blogs the blog at blogUrl follows.
     */
    public HashSet<String> getFollowing(String blogUrl, String userAgent) throws IOException {
        return names("/blogfollowing?url=" + encode(blogUrl), userAgent);
    }

    public Follower[] getBlogFollowers(User user, String blogName, int offset, int limit)
            throws IOException {
        return mapper.readValue(get("/v2/blog/" + encode(blogName) + "/followers?offset=" + offset
                + "&limit=" + limit, user, null).get("users"), Follower[].class);
    }

    /**
     * One post with its notes.
     */
    public Post getPost(String blogName, long id) throws IOException {
        Post[] posts = posts(get("/v2/blog/" + encode(blogName) + "/posts?id=" + id
                + "&notes_info=true", null, null).get("posts"));
        if (posts == null || posts.length == 0) {
            throw new IOException("no post " + id + " on " + blogName);
        }
        return posts[0];
    }

    public MetaResponse like(User user, long id, String reblogKey) throws IOException {
        return write("/v2/user/like", user, "application/x-www-form-urlencoded",
                form("id", String.valueOf(id), "reblog_key", reblogKey));
    }

    public MetaResponse reblog(User user, String id, String reblogKey, String caption,
            boolean publishOnTwitter, boolean queue) throws IOException {
        StringBuilder body = new StringBuilder(form("id", id, "reblog_key", reblogKey, "comment",
                caption, "state", queue ? "queue" : "published"));
        if (!publishOnTwitter) {
            body.append("&tweet=off");
        }
        return write("/v2/blog/" + encode(user.getName()) + "/post/reblog", user,
                "application/x-www-form-urlencoded", body.toString());
    }

    /**
     * Posts a photo file on the user's blog.
     */
    public MetaResponse postPhoto(User user, File photo, String caption, boolean queue)
            throws IOException {
        String path = "/v2/blog/" + encode(user.getName()) + "/post?type=photo&caption="
                + encode(caption) + "&state=" + (queue ? "queue" : "published");
        InputStream in = new FileInputStream(photo);
        try {
            return mapper.readValue(request("POST", path, user, null, "image/jpeg", read(in)),
                    MetaResponse.class);
        } finally {
            in.close();
        }
    }

    /**
     * The signed-in user of the server.
     */
    public User getUser() throws IOException {
        return mapper.readValue(get("/v2/user/info", null, null).get("user"), User.class);
    }

    public <T> T parseString(String json, Class<T> type) throws IOException {
        return json == null ? null : mapper.readValue(json, type);
    }

    public <T> T parseFile(File file, Class<T> type) throws IOException {
        return mapper.readValue(file, type);
    }

    public void toFile(File file, Object value) throws IOException {
        mapper.writeValue(file, value);
    }

    public String toString(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }

    HashSet<String> names(String path, String userAgent) throws IOException {
        HashSet<String> names = new HashSet<String>();
        JsonNode blogs = get(path, null, userAgent).get("blogs");
        if (blogs != null) {
            for (JsonNode n : blogs) {
                names.add(n.getTextValue());
            }
        }
        return names;
    }

    private Post[] posts(JsonNode node) throws IOException {
        if (node == null) {
            return null;
        }
        Post[] posts = mapper.readValue(node, Post[].class);
        for (Post post : posts) {
            if (post.getPhotos() != null) {
                for (Photo photo : post.getPhotos()) {
                    photo.setPostUrl(post.getPost_url());
                }
            }
        }
        return posts;
    }

    private static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(pairs[i]).append('=').append(encode(pairs[i + 1]));
        }
        return sb.toString();
    }

    private MetaResponse write(String path, User user, String contentType, String body)
            throws IOException {
        return mapper.readValue(request("POST", path, user, null, contentType,
                body.getBytes("UTF-8")), MetaResponse.class);
    }

    /**
     * GET path and hand back the envelope's "response"; an error status throws.
     */
    private JsonNode get(String path, User user, String userAgent) throws IOException {
        JsonNode envelope = mapper.readTree(request("GET", path, user, userAgent, null, null));
        JsonNode meta = envelope.get("meta");
        int status = meta == null ? 0 : meta.path("status").asInt();
        if (status >= 400 || envelope.get("response") == null) {
            throw new IOException("API " + path + ": " + status + " "
                    + (meta == null ? "" : meta.path("msg").asText()));
        }
        return envelope.get("response");
    }

    private byte[] request(String method, String path, User user, String userAgent,
            String contentType, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(base() + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Accept", "application/json");
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (user != null && user.getToken() != null) {
                conn.setRequestProperty("Authorization", "Bearer " + user.getToken());
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + code + " from " + path);
            }
            try {
                return read(in);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
