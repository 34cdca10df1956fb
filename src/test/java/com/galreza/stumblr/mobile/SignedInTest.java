/*
 * Tests the signed-in screens: the main screen, the account's Tumblr screen with its dashboard,
 * following, followers and comments, the likes grid, and liking and reblogging a photo. setUp runs
 * both before and after each test, so every test starts and ends signed in with the dashboard and
 * likes cache entries emptied. Most tests use the shared test server. useOddServer instead sets
 * server.url to a small local server whose answers include a post without photos and an empty
 * first likes page, and which records the last request body. Helpers read the next started
 * activity and wait for tasks to finish or for a toast.
 */
package com.galreza.stumblr.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.*;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.astrientlabs.jtumblr.*;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.TestSupport;
import com.galreza.stumblr.net.*;
import com.galreza.stumblr.tasks.*;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The signed-in jobs (main screen, account screen, likes, like and reblog). */
@RunWith(RobolectricTestRunner.class)
public class SignedInTest {

    /**
     * Network cache keys emptied around each test so that pages are fetched anew and not served
     * from an earlier test.
     */
    private static final String[] KEYS = {"dashboard.0", "likes.0", "likes.1", "likes.2", "likes.3"};
    /**
     * A photo size object used for both the original and the alternate size.
     */
    private static final String URL = "{\"url\":\"http://127.0.0.1:9/a.jpg\"}";
    /** One photo post and one without photos. */
    private static final String POSTS = "[{\"id\":1,\"photos\":[{\"original_size\":" + URL
            + ",\"alt_sizes\":[" + URL + "]}]},{\"id\":2}]";
    /**
     * Static, so it is created once and kept for the whole class.
     */
    private static HttpServer odd;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private static volatile String sent;
    /**
     * The meta status the odd server answers POSTs with; tests set it before each reblog.
     */
    private static volatile int status;

    /**
     * Annotated both ways so that state a test changes, such as a logout, is undone before the
     * next test.
     */
    @Before
    @After
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.signIn(RuntimeEnvironment.getApplication());
        for (String key : KEYS) {
            CacheHelper.NETWORK.put(key, null);
        }
    }

    /** A tiny API: GET answers POSTS, without liked_posts at offset 0; POST records its form. */
    private static void useOddServer() throws Exception {
        if (odd == null) {
            // Port 0 lets the system pick a free port, which is read back below to build
            // server.url.
            odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            odd.createContext("/", ex -> {
                // Keeps every request body, URL-decoded, so tests can check the form that was
                // sent.
                sent = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
                // A GET whose URI contains "offset=0&" gets no liked_posts field; any other GET
                // gets POSTS under both posts and liked_posts.
                String r = "POST".equals(ex.getRequestMethod())
                        ? "{\"meta\":{\"status\":" + status + ",\"msg\":\"Nope\"},\"response\":{}}"
                        : "{\"meta\":{\"status\":200},\"response\":{\"posts\":" + POSTS
                        + (("" + ex.getRequestURI()).contains("offset=0&") ? "" : ",\"liked_posts\":" + POSTS) + "}}";
                // The length passed is r.length(), the char count, which equals the byte count
                // only while the reply stays ASCII.
                ex.sendResponseHeaders(200, r.length());
                ex.getResponseBody().write(r.getBytes("UTF-8"));
                ex.close();
            });
            odd.start();
        }
        System.setProperty("server.url", "http://127.0.0.1:" + odd.getAddress().getPort());
    }

    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static AdapterView<?> list(Activity a, int id) {
        return a.findViewById(id);
    }

    private static void done(AsyncTask<?, ?, ?> t) throws Exception {
        TestSupport.waitFor(() -> t.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static void toast(String text) throws Exception {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private MainActivity main;

    /** Opens the main screen, waits for the signed-in title; the blog names listed. */
    private String today() throws Exception {
        // The title changing to the account name "couturefan" shows that the signed-in data has
        // loaded before the list is read.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.apptitle);
        TestSupport.waitFor(() -> "couturefan".equals(title.getText().toString()));
        String names = "";
        for (int i = 0; i < list(main, R.id.list).getCount(); i++) {
            // Each name is followed by a space, e.g. "a.tumblr.com b.tumblr.com ".
            names += ((MobileBlog) list(main, R.id.list).getItemAtPosition(i)).getName() + " ";
        }
        return names;
    }

    @Test
    public void mainShowsUserAvatarIntroAndDashboard() throws Exception {
        Session.showIntro = true;
        Session.introTitle = "Welcome";
        Session.showDashboard = true;
        // With the intro flag on, the main screen shows a dialog titled with introTitle, clears
        // the flag and stores "introshown"; showDashboard makes it start Tumblr.
        assertTrue(today().contains("stumblmaster.tumblr.com"));
        assertEquals("Welcome", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(Session.showIntro);
        assertTrue(Session.getSettings(main).contains("introshown"));
        assertEquals(Tumblr.class.getName(), next(main));
        // The avatar counts as loaded once the drawable is an AstrientBitmapDrawable holding a
        // bitmap.
        ImageView icon = main.findViewById(R.id.mainicon);
        TestSupport.waitFor(() -> icon.getDrawable() instanceof AstrientBitmapDrawable
                && ((AstrientBitmapDrawable) icon.getDrawable()).getBitmap() != null);
        main.findViewById(R.id.apptitle).performClick();
        assertEquals(Tumblr.class.getName(), next(main));
    }

    @Test
    public void todayReadsFollowingCacheOnlyWhileFresh() throws Exception {
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "following.json");
        // A fresh following cache with one blog is listed instead of the server's list.
        Files.write(cache.toPath(), "[{\"name\":\"cachedblog\"}]".getBytes());
        String names = today();
        assertTrue(names.contains("cachedblog.") && !names.contains("stumblmaster."));
        // Once the file is four days old it is no longer used: the list comes from the server
        // again and the file is rewritten with it.
        cache.setLastModified(System.currentTimeMillis() - 4 * 86400000L);
        names = today();
        assertTrue(!names.contains("cachedblog.") && names.contains("stumblmaster."));
        assertTrue(new String(Files.readAllBytes(cache.toPath())).contains("stumblmaster"));
    }

    @Test
    public void tumblrShowsDashboardPagesFollowsCommentsAndLogsOut() throws Exception {
        Tumblr t = Robolectric.buildActivity(Tumblr.class).setup().get();
        TextView footer = t.findViewById(R.id.footer);
        TestSupport.waitFor(() -> footer.length() > 0);
        // The first dashboard page is page 0, covering posts 0-20.
        assertTrue(footer.getText().toString().startsWith("Page 0, 0-20, returned 20 posts"));
        int first = list(t, R.id.grid).getCount();
        t.findViewById(R.id.more).performClick();
        TestSupport.waitFor(() -> list(t, R.id.grid).getCount() > first);
        for (int id : new int[] {R.id.following, R.id.followers}) {
            TestSupport.waitFor(() -> list(t, id).getCount() > 0);
            list(t, id).performItemClick(null, 0, 0);
            assertEquals(ViewBlog.class.getName(), next(t));
            // The clicked blog object itself becomes Session.currentBlog.
            assertSame(list(t, id).getItemAtPosition(0), Session.currentBlog);
        }
        // later pages of 5 and 3 add the 4 remaining followed blogs and the 1 remaining follower
        done(new UserFollowingTask(t, 1, 5).execute());
        done(new UserFollowerTask(t, 1, 3).execute());
        // From the counts above, the first pages held 9 followed blogs and 4 followers.
        assertEquals(13, list(t, R.id.following).getCount());
        assertEquals(5, list(t, R.id.followers).getCount());
        // the own blog's comments, from the app's backend
        TestSupport.waitFor(() -> list(t, R.id.comments).getCount() > 0);
        // The first comment's oid is the signed-in blog's name.
        assertEquals("couturefan", ((ObjectCommentRecord) list(t, R.id.comments).getItemAtPosition(0)).getOid());
        // Logging out ends the session and finishes the screen.
        t.findViewById(R.id.logout).performClick();
        assertFalse(Session.loggedIn(t));
        assertTrue(t.isFinishing());
    }

    @Test
    public void dashboardAndLikesSkipNullAnswersAndPostsWithoutPhotos() throws Exception {
        useOddServer();
        Tumblr t = Robolectric.buildActivity(Tumblr.class).setup().get();
        TextView footer = t.findViewById(R.id.footer);
        TestSupport.waitFor(() -> footer.length() > 0);
        // Of the two posts from the odd server only one has a photo, so one photo is shown and one
        // post is skipped.
        assertEquals("Page 0, 0-20, returned 2 posts and 1 photos. 1 skipped.", footer.getText().toString());
        ViewLikes v = Robolectric.buildActivity(ViewLikes.class).setup().get();
        TestSupport.waitFor(() -> v.findViewById(R.id.busy).getVisibility() == View.GONE);
        // The likes page at offset 0 has no liked_posts, so the grid stays empty and nothing is
        // cached under likes.0.
        assertEquals(0, list(v, R.id.grid).getCount());
        assertNull(CacheHelper.NETWORK.get("likes.0"));
        v.findViewById(R.id.more).performClick();
        // The next page carries liked posts, and only the one with a photo appears in the grid.
        TestSupport.waitFor(() -> list(v, R.id.grid).getCount() == 1);
        Callback<PhotoFetcher> pages = ((PhotoAdapter) list(v, R.id.grid).getAdapter()).nextPages(v.findViewById(R.id.more));
        // Two fetchers share the adapter's callback: at offset 0 no photos come back and moreData
        // is false; at offset 2 one photo comes back and more data follows.
        PhotoFetcher none = new PhotoFetcher(v, pages, 2, null, 0, 20);
        PhotoFetcher some = new PhotoFetcher(v, pages, 2, null, 2, 20);
        done(none.execute());
        done(some.execute());
        assertTrue(none.getPhotos() == null && !none.moreData());
        assertTrue(some.moreData() && some.getPhotos().size() == 1);
        // After a likes task at offset 3, the grid is expected to hold 3 photos.
        done(new LikesTask(v, 3, 20).execute());
        assertEquals(3, list(v, R.id.grid).getCount());
    }

    @Test
    public void photoMenuLikesAndReblogs() throws Exception {
        // A photo post from the "gq" blog becomes the current photo that ViewPhoto shows.
        Post post = JTumblr.instance.getImagePosts("gq", 5, 1)[0];
        MobilePhoto photo = new MobilePhoto(post.getPhotos()[0]);
        photo.setPost(post);
        Session.currentPhoto = photo;
        ViewPhoto vp = Robolectric.buildActivity(ViewPhoto.class).setup().get();
        assertTrue(shadowOf(vp).clickMenuItem(R.id.menu_like));
        // Liking is expected to toast and to place the post first in the account's likes.
        toast(vp.getString(R.string.liked));
        ViewLikes v = Robolectric.buildActivity(ViewLikes.class).setup().get();
        TestSupport.waitFor(() -> list(v, R.id.grid).getCount() > 0);
        assertEquals(post.getId(), ((MobilePhoto) list(v, R.id.grid).getItemAtPosition(0)).getPost().getId());
        assertTrue(shadowOf(vp).clickMenuItem(R.id.menu_reblog));
        toast(vp.getString(R.string.reblogged));
        // The reblog then appears as the account's newest post, captioned with a "via" link and
        // using the same original image URL.
        Post mine = JTumblr.instance.getImagePosts("couturefan", 0, 1)[0];
        assertTrue(mine.getCaption().startsWith("via <a href="));
        assertEquals(photo.getOriginalUrl(), mine.getPhotos()[0].getOriginal_size().getUrl());
    }

    @Test
    public void reblogCaptionTwitterQueueAndNon201() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        useOddServer();
        // 201 counts as success: the reblogged toast shows and the activity finishes.
        status = 201;
        Session.getSettings(a).edit().putBoolean("post.twitteroverride", true).commit();
        new ReblogTask(a, "1", "k", "Nice", true).execute();
        toast(a.getString(R.string.reblogged));
        // With a comment, the form's comment is the text, two <br> tags and then the via link;
        // queue true sends state=queue, and with the twitter override on nothing follows it.
        assertTrue(sent.contains("comment=Nice<br><br>via <a href=") && sent.endsWith("state=queue"));
        assertTrue(a.isFinishing());
        // A status other than 201 shows the server's msg as the toast.
        status = 400;
        Session.getSettings(a).edit().putBoolean("post.twitteroverride", false).commit();
        new ReblogTask(a, "1", "k", null, false).execute();
        toast("Nope");
        // Without a comment only the via link is sent; the state is published, and with the
        // override off tweet=off is added.
        assertTrue(sent.contains("comment=via <a href=") && sent.endsWith("state=published&tweet=off"));
    }
}
