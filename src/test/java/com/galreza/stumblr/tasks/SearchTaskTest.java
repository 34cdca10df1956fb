/*
 * Tests the blog search MainActivity runs for an ACTION_SEARCH intent and SearchTask's rules for
 * which hits become rows. By default the search goes to the server whose URL setUp keeps in stub;
 * answer() starts a local HttpServer with a fixed JSON list of hit URLs, and search() then points
 * the server.url system property at it. The handler switches server.url back to stub while
 * answering, so the blog lookups that follow go to the usual server. tearDown restores the
 * property and stops the local server after each test.
 */
package com.galreza.stumblr.tasks;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.TestSupport;
import com.galreza.stumblr.mobile.MainActivity;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The blog search from MainActivity's search request, and SearchTask's rules. */
@RunWith(RobolectricTestRunner.class)
public class SearchTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * URL of the default server, kept so server.url can be put back.
     */
    private String stub;
    /**
     * Null until answer() starts a local server; search() uses this to decide where to point
     * server.url.
     */
    private HttpServer search;
    /**
     * Query string of the last request the local server got, read by the filter test.
     */
    private String asked;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.server().getUrl();
    }

    @After
    public void tearDown() {
        // Restored after every test, since the local server's port is set as a system property
        // that outlives the test.
        System.setProperty("server.url", stub);
        if (search != null) {
            search.stop(0);
        }
    }

    /** Runs a search request on MainActivity and returns the blog names the list shows. */
    private List<String> search(String term) throws Exception {
        if (search != null) {
            System.setProperty("server.url", "http://127.0.0.1:" + search.getAddress().getPort());
        }
        // An ACTION_SEARCH intent with the term under SearchManager.QUERY, as the system's search
        // dialog sends it.
        Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, term);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View busy = main.findViewById(R.id.busy);
        TestSupport.waitFor(() -> busy.getVisibility() == View.GONE);
        ListAdapter list = ((android.widget.ListView) main.findViewById(R.id.list)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((MobileBlog) list.getItem(i)).getName());
        }
        return names;
    }

    /**
     * Points later searches (only) at a local server answering this response code and these hits
     * (over HTTP 200); it points server.url back at the stand-in before it answers, for the blog
     * fetches that follow.
     */
    private void answer(int code, String... urls) throws Exception {
        StringBuilder hits = new StringBuilder();
        for (String url : urls) {
            // Hits are joined by commas, so two URLs give {"url":"a"},{"url":"b"}.
            hits.append(hits.length() == 0 ? "" : ",").append("{\"url\":\"").append(url).append("\"}");
        }
        // The response code goes inside the JSON, for example responsecode 500 with one elle hit,
        // while the HTTP status is always 200.
        byte[] body = ("{\"bossresponse\":{\"responsecode\":" + code + ",\"web\":{\"results\":["
                + hits + "]}}}").getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which search() reads back from getAddress.
        search = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        search.createContext("/search", ex -> {
            asked = ex.getRequestURI().getQuery();
            System.setProperty("server.url", stub);
            // The exact body length is sent as the content length before the body is written.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        search.start();
    }

    private static String blog(String name) {
        return "http://" + name + ".tumblr.com/";
    }

    @Test
    public void searchListsMatchingBlogsWithTheNamedBlogFirst() throws Exception {
        List<String> names = search("vogue");
        assertEquals("vogue.tumblr.com", names.get(0));
        assertTrue(names.toString(), names.containsAll(asList("vogueparis.tumblr.com",
                "vogueaustralia.tumblr.com", "teenvogue.tumblr.com")));
        // Against the default server, vogue comes first and three other vogue blogs follow, four
        // rows in all.
        assertEquals(4, names.size());
    }

    @Test
    public void namedBlogGoesFrontAndOnlyBlogHostsCount() throws Exception {
        answer(200, "http://www.tumblr.com/explore", "http://elle.tumblr.com/post/1",
                "http://example.com/?u=gq.tumblr.com", blog("elle"));
        assertEquals(asList("vogue.tumblr.com", "elle.tumblr.com"), search("vogue"));
        // no blog fetch was tried (and failed) for the other hosts
        assertTrue(ShadowLog.getLogsForTag(SearchTask.class.getName()).isEmpty());
    }

    @Test
    public void nonOkAnswerLeavesOnlyTheNamedBlogAndNoError() throws Exception {
        // A 500 inside the JSON discards the hits, leaving the named blog alone, with no toast
        // shown.
        answer(500, blog("elle"));
        assertEquals(asList("vogue.tumblr.com"), search("vogue"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void bookmarkedBlogsAndBlogsOfThreePostsOrFewerAreSkipped() throws Exception {
        // gq's bookmark is removed; elle's is removed and then saved again
        SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(context);
        // Each row is a name and a deleted flag, saved in order: elle is deleted, gq is deleted,
        // and elle is then saved again as live.
        String[][] rows = { { "elle", "1" }, { "gq", "1" }, { "elle", "0" } };
        for (String[] row : rows) {
            BookmarkRecord bookmark = new BookmarkRecord();
            bookmark.setName(row[0] + ".tumblr.com");
            bookmark.setDeleted(row[1].equals("1"));
            dao.save(bookmark);
        }
        answer(200, blog("elle"), blog("lurvemag"), blog("gq"), blog("couturefan"));
        // elle is skipped as a live bookmark while gq, whose bookmark was deleted, stays; lurvemag
        // and couturefan are expected to be dropped as well.
        assertEquals(asList("vogue.tumblr.com", "gq.tumblr.com"), search("vogue"));
    }

    @Test
    public void wordScreenFollowsCloudFilterSetting() throws Exception {
        answer(200, blog("nightshots"), blog("gq"));
        // With the filter on, nightshots is screened out and the request carries filter=true; no
        // named blog leads for this two-word term.
        assertEquals(asList("gq.tumblr.com"), search("night shots"));
        assertTrue(asked, asked.contains("filter=true"));

        Session.getSettings(context).edit().putBoolean("search.cloudfilter", false).commit();
        // Turning search.cloudfilter off keeps nightshots and sends filter=false.
        assertEquals(asList("nightshots.tumblr.com", "gq.tumblr.com"), search("night shots"));
        assertTrue(asked, asked.contains("filter=false"));
    }

    @Test
    public void maxResultsStopsAtThatManyBlogs() throws Exception {
        // The setting is stored as a string; "2" stops the list at the named blog plus one hit.
        Session.getSettings(context).edit().putString("search.maxresults", "2").commit();
        assertEquals(asList("vogue.tumblr.com", "vogueparis.tumblr.com"), search("vogue"));
    }
}
