/*
 * Covers browsing published seeds, reading, adding and deleting a blog's comments, and publishing
 * a seed, by driving the Seeds, ViewSeed, ViewBlog and Publish activities under Robolectric. setUp
 * empties the first two cached seed pages so that each test loads them anew. Helpers find a row by
 * the text it shows: position scans a list once, waitFor polls until the text appears, and
 * viewBlogComments opens ViewBlog for a blog name and waits for its comments. Tests that save a
 * device record sign out again at the end.
 */
package com.galreza.stumblr.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.Blog;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.TestSupport;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.FileRecord;
import com.galreza.stumblr.mobile.sync.RegistrationHelper;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.DeleteCommentTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SeedsCommentsPublishTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        context = RuntimeEnvironment.getApplication();
        // Null entries for the first two pages of size 20 make the screens load them from the
        // server instead of the cache.
        CacheHelper.NETWORK.put("seeds.20.0", null);
        CacheHelper.NETWORK.put("seeds.20.1", null);
    }

    @Test
    public void seedOpensItsBlogsAndABlogOpensViewBlog() throws Exception {
        Seeds seeds = Robolectric.buildActivity(Seeds.class).setup().get();
        ListView list = (ListView) seeds.findViewById(R.id.list);
        // waitFor gives the row's position once its title shows; clicking it starts ViewSeed with
        // the seed's guid as an extra.
        list.performItemClick(null, waitFor(list, "The big magazines"), 0);
        Intent intent = shadowOf(seeds).getNextStartedActivity();
        assertEquals("2d8a6c31-mags", intent.getStringExtra("guid"));

        // The seed screen is built from that same intent, so it loads the seed just chosen, which
        // is expected to list three blogs.
        ViewSeed seed = Robolectric.buildActivity(ViewSeed.class, intent).setup().get();
        final ListView blogs = (ListView) seed.findViewById(R.id.list);
        TestSupport.waitFor(() -> blogs.getCount() == 3);
        // Clicking a blog opens ViewBlog and makes that blog Session.currentBlog.
        blogs.performItemClick(null, 0, 0);
        assertEquals(ViewBlog.class.getName(), shadowOf(seed).getNextStartedActivity().getComponent().getClassName());
        assertEquals("vogue.tumblr.com", Session.currentBlog.getName());
    }

    @Test
    public void commentsListAddAndDeleteOwn() throws Exception {
        TestSupport.signIn(context);
        ListView list = viewBlogComments("vogue.tumblr.com");
        // The row view is built straight from the adapter to check its fields: the writer's name,
        // a non-empty date and a flag image tag ending in fr.gif.
        View row = list.getAdapter().getView(waitFor(list, "That front row!"), null, list);
        assertEquals("elle", ((TextView) row.findViewById(R.id.titleLine)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.date)).getText().length() > 0);
        assertTrue(row.findViewById(R.id.flag).getTag().toString().endsWith("/images/flags/fr.gif"));

        ViewBlog blog = (ViewBlog) list.getContext();
        ((EditText) blog.findViewById(R.id.comment)).setText("Lovely coats");
        // The new comment is expected at position 0 right after the click; its status turning 1
        // marks the upload as done.
        blog.findViewById(R.id.add).performClick();
        ObjectCommentRecord added = (ObjectCommentRecord) list.getItemAtPosition(0);
        TestSupport.waitFor(() -> added.getStatus() == 1);

        // Reopening the blog under the short name "vogue" must list the same comments, including
        // the one just added.
        list = viewBlogComments("vogue");
        int own = waitFor(list, "Lovely coats");
        ObjectCommentRecord record = (ObjectCommentRecord) list.getItemAtPosition(own);
        // A long click on the signed-in user's own comment answers true and deletes it; status 1
        // marks success, and a fresh list no longer has the comment.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, own, own));
        TestSupport.waitFor(() -> record.getStatus() == 1);
        assertEquals(-1, position(viewBlogComments("vogue"), "Lovely coats"));
    }

    @Test
    public void publishedSeedListsInSeeds() throws Exception {
        TestSupport.signOut(context);
        Publish publish = Robolectric.buildActivity(Publish.class).setup().get();
        RegistrationHelper link = new RegistrationHelper(publish);
        // The publisher name gets a nanosecond suffix so each run registers a new account; the
        // helper's message is shown if the status is not "OK".
        link.create("publisher" + System.nanoTime(), "secret", "p@example.com");
        assertEquals(link.getMessage(), "OK", link.getStatus());
        BookmarkRecord bookmark = new BookmarkRecord();
        bookmark.setName("lurvemag.tumblr.com");
        BookmarkRecord.getDao(publish).save(bookmark);
        String title = "Published " + System.nanoTime();
        // Publishing a seed that includes the saved bookmark is expected to finish the Publish
        // activity.
        fillAndPublish(publish, title);
        TestSupport.waitFor(() -> publish.isFinishing());
        // Signing out before browsing shows that the published seed is also listed to signed-out
        // users.
        TestSupport.signOut(context);

        Seeds seeds = Robolectric.buildActivity(Seeds.class).setup().get();
        ListView list = (ListView) seeds.findViewById(R.id.list);
        // The seed's row is found by its unique title, and its guid reopens the seed in ViewSeed,
        // which must list the bookmarked blog.
        String guid = ((FileRecord) list.getItemAtPosition(waitFor(list, title))).getGuid();
        ViewSeed seed = Robolectric.buildActivity(ViewSeed.class, new Intent().putExtra("guid", guid)).setup().get();
        waitFor(seed.findViewById(R.id.list), "lurvemag.tumblr.com");
    }

    @Test
    public void seedPagesAreCachedBySizeAndNumber() throws Exception {
        Seeds seeds = Robolectric.buildActivity(Seeds.class).setup().get();
        ListView list = (ListView) seeds.findViewById(R.id.list);
        waitFor(list, "Street style picks");
        // The first page, loaded at size 20, is stored under seeds.20.0 with as many entries as
        // the list shows.
        assertEquals(list.getCount(), ((List<?>) CacheHelper.NETWORK.get("seeds.20.0")).size());
        FileRecord cached = new FileRecord();
        cached.setTitle("From the cache");
        // A hand-made second page placed under seeds.20.1 must be what "more" shows, so page 1 is
        // read from the cache and not from the server.
        CacheHelper.NETWORK.put("seeds.20.1", new ArrayList<FileRecord>(Collections.singletonList(cached)));
        seeds.findViewById(R.id.more).performClick();
        waitFor(list, "From the cache");
    }

    @Test
    public void adultSeedsOnlyWhenTheFilterIsOff() throws Exception {
        // With the filter preference unset, adult seeds such as "After dark" are left out.
        Session.getSettings(context).edit().remove("search.cloudfilter").commit();
        ListView list = (ListView) Robolectric.buildActivity(Seeds.class).setup().get().findViewById(R.id.list);
        waitFor(list, "Street style picks");
        assertEquals(-1, position(list, "After dark"));

        // The first page is emptied from the cache again so the next screen loads it anew with the
        // filter off, and then "After dark" appears.
        CacheHelper.NETWORK.put("seeds.20.0", null);
        Session.getSettings(context).edit().putBoolean("search.cloudfilter", false).commit();
        waitFor(Robolectric.buildActivity(Seeds.class).setup().get().findViewById(R.id.list), "After dark");
    }

    @Test
    public void anotherWritersCommentIsNotDeleted() throws Exception {
        TestSupport.signIn(context);
        ListView list = viewBlogComments("vogue");
        int other = waitFor(list, "Picked for today.");
        // A long click on another writer's comment answers false, so the list offers no delete.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, other, other));
        ObjectCommentRecord record = (ObjectCommentRecord) list.getItemAtPosition(other);
        // Calling the delete task directly anyway is expected to end with status 2 and the comment
        // still listed.
        new DeleteCommentTask((ViewBlog) list.getContext(), record).execute();
        TestSupport.waitFor(() -> record.getStatus() == 2);
        waitFor(viewBlogComments("vogue"), "Picked for today.");
    }

    @Test
    public void publishWithAWrongDeviceKeyShowsTheError() throws Exception {
        TestSupport.signOut(context);
        // Saves a device with id 1 and a password the server rejects as the linked device.
        DeviceRecord device = new DeviceRecord();
        device.setId(1);
        device.setPassword("not-the-key");
        Session.save(context, Session.getObjectMapper(), device);
        Publish publish = Robolectric.buildActivity(Publish.class).setup().get();
        fillAndPublish(publish, "Refused");
        // The busy ProgressDialog is skipped until the error dialog shows; the activity must then
        // still be open.
        AlertDialog error = TestSupport.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d instanceof ProgressDialog ? null : d;
        });
        assertEquals(context.getString(R.string.error_network), shadowOf(error).getMessage().toString());
        assertFalse(publish.isFinishing());
        TestSupport.signOut(context);
    }

    private static void fillAndPublish(Publish publish, String title) {
        ((EditText) publish.findViewById(R.id.title)).setText(title);
        ((EditText) publish.findViewById(R.id.description)).setText("Test seed");
        publish.findViewById(R.id.publish).performClick();
        // Idling the main looper runs the work the click posted before callers start waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView viewBlogComments(String name) throws Exception {
        Blog b = new Blog();
        b.setName(name);
        // A blog holding only a name becomes the current blog that the new ViewBlog shows.
        Session.currentBlog = new MobileBlog(b);
        ViewBlog blog = Robolectric.buildActivity(ViewBlog.class).setup().get();
        ListView list = (ListView) blog.findViewById(R.id.comments);
        // Waits for at least one comment, so it suits only blogs that already have some.
        TestSupport.waitFor(() -> list.getCount() > 0);
        return list;
    }

    /** Waits until a row shows the text; answers its position. */
    private static int waitFor(View list, String text) throws Exception {
        return TestSupport.waitFor(() -> {
            int p = position((ListView) list, text);
            // Null keeps TestSupport.waitFor polling; a found position ends the wait and is
            // returned.
            return p < 0 ? null : p;
        });
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // The shown text depends on the item type: a seed's title, a blog's name, otherwise a
            // comment's text, so lists passed here must hold only these three types.
            String shown = item instanceof FileRecord ? ((FileRecord) item).getTitle()
                    : item instanceof MobileBlog ? ((MobileBlog) item).getName()
                    : ((ObjectCommentRecord) item).getComment();
            if (text.equals(shown)) {
                return i;
            }
        }
        // -1 means that no row shows the text; tests use it to check that a row is absent.
        return -1;
    }
}
