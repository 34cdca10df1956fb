/*
 * Drives the main list, blog and photo screens under Robolectric against the server TestSupport
 * starts, and checks the model rules beneath them. Those rules cover photo size and safe-name
 * choice, blog name expansion, paging of twenty posts, and the order in which image jobs search
 * memory, disk and network. Screens are chained by taking the intent the previous activity started
 * and building the next activity from it. waitFor idles the main looper until background results
 * appear.
 */
package com.galreza.stumblr.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.TestSupport;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.GetPhotoJob;
import com.galreza.stumblr.tasks.LoadFileJob;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.*;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainActivity -> ViewBlog -> ViewPhoto against the stand-in API, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BlogsAndPhotosTest {

    @Before
    public void setUp() throws Exception {
        // Starts the server once per run and sets the server.url property on every call, so each
        // test reaches it.
        TestSupport.server();
    }

    @Test
    public void rowOpensBlogWhosePhotosPageOnAndOpenViewPhoto() throws Exception {
        TestSupport.signIn(RuntimeEnvironment.getApplication());
        // Putting null clears the cached first two photo pages of vogue, so the grid and the More
        // click both load from the server.
        CacheHelper.NETWORK.put("photos.vogue.tumblr.com.0", null);
        CacheHelper.NETWORK.put("photos.vogue.tumblr.com.1", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> list = main.findViewById(R.id.list);
        // waitFor repeats until indexOf returns a position instead of null, that is, until the
        // vogue row has loaded.
        list.performItemClick(null, TestSupport.waitFor(() -> indexOf(list.getAdapter(), "vogue.tumblr.com")), 0);
        ViewBlog blog = open(main, ViewBlog.class);
        assertEquals("vogue.tumblr.com", Session.currentBlog.getName());
        // Opening a blog stores a HistoryRecord under its name.
        assertNotNull(HistoryRecord.getDao(blog).lookup("name", "vogue.tumblr.com"));

        AdapterView<?> grid = blog.findViewById(R.id.photos);
        // The lambda answers null until the first page lands, so first holds that page's count.
        int first = TestSupport.waitFor(() -> grid.getAdapter().getCount() > 0 ? grid.getAdapter().getCount() : null);
        blog.findViewById(R.id.more).performClick();
        TestSupport.waitFor(() -> grid.getAdapter().getCount() > first);
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            urls.add(((MobilePhoto) grid.getAdapter().getItem(i)).getOriginalUrl());
        }
        // Counting distinct original URLs shows that More added exactly 20 new photos rather than
        // repeating the first page.
        assertEquals(first + 20, urls.size());
        // the cell's thumbnail comes from the stand-in through GetPhotoJob, scaled to the cell
        ImageView cell = grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon);
        Bitmap thumb = TestSupport.waitFor(() -> ((BitmapDrawable) cell.getDrawable()).getBitmap());
        // The smaller side equals 100, the cell size the thumbnail is scaled to.
        assertEquals(100, Math.min(thumb.getWidth(), thumb.getHeight()));

        grid.performItemClick(null, 0, 0);
        open(blog, ViewPhoto.class);
        // assertSame: the clicked item object itself is handed to ViewPhoto through
        // Session.currentPhoto.
        assertSame(grid.getAdapter().getItem(0), Session.currentPhoto);
    }

    @Test
    public void previewShowsWithTwelveRebloggersAndARebloggerOpensItsBlog() throws Exception {
        // photo(0) has 14 notes, and the reblogger list shows 12 of them.
        ViewPhoto screen = show(photo(0));
        AdapterView<?> list = screen.findViewById(R.id.rebloggers);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(12, list.getAdapter().getCount());
        ImageView preview = screen.findViewById(R.id.preview);
        assertEquals(1280, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        list.performItemClick(null, 3, 0);
        open(screen, ViewBlog.class);
        // A reblogger click puts that very blog object in Session.currentBlog before ViewBlog
        // starts.
        assertSame(list.getAdapter().getItem(3), Session.currentBlog);
    }

    @Test
    public void withRebloggersSettingOffOnlyAGifsTaskFetchesThem() throws Exception {
        Session.getSettings(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preview.showrebloggers", false).commit();
        MobilePhoto still = photo(0);
        ImageView preview = show(still).findViewById(R.id.preview);
        // A click listener on the preview marks loading as done; by then the still photo's post
        // must still have no notes fetched.
        TestSupport.waitFor(() -> preview.hasOnClickListeners());
        assertNull(still.getPost().getNotes());

        MobilePhoto gif = photo(1);
        assertTrue(gif.isGif());
        AdapterView<?> list = show(gif).findViewById(R.id.rebloggers);
        TestSupport.waitFor(() -> indexOf(list.getAdapter(), "teenvogue.tumblr.com"));
    }

    @Test
    public void photoPicksSizesUrlsAndSafeNames() {
        MobilePhoto p = photo("http://h/o.jpg", 1280, 960, 1280, 960, 640, 480, 500, 375, 250, 188, 75, 75);
        assertEquals("http://h/1280.jpg", p.getPreviewUrl());
        assertEquals("http://h/640.jpg", p.getMidUrl());
        assertEquals("http://h/250.jpg", p.getThumbnailUrl());
        assertEquals("http://h/500.jpg", p.getURL(300, 200));
        assertEquals("_o.jpg", p.getSafeName());
        // a small original on tumblr.com is the largest; a gif is known by it
        MobilePhoto gif = photo("http://x.tumblr.com/a/b+c.gif", 700, 700, 500, 500);
        assertEquals("http://x.tumblr.com/a/b+c.gif", gif.getPreviewUrl());
        assertTrue(gif.isGif());
        // The path /a/b+c.gif becomes _a_b_c.gif, with slash and plus turned to underscores, and
        // .jpg is appended because it does not end in .jpg.
        assertEquals("_a_b_c.gif.jpg", gif.getSafeName());
        // With no path, the safe name falls back to the URL's hashCode plus .jpg.
        assertEquals("http://h".hashCode() + ".jpg", photo("http://h", 1, 1, 1, 1).getSafeName());
    }

    @Test
    public void blogNamesAreLongAndPostsComeInPagesOfTwenty() throws Exception {
        // A bare name gains .tumblr.com; a dotted name is kept as given, case included.
        assertEquals("foo.tumblr.com", new MobileBlog("foo").getName());
        assertEquals("Foo.Tumblr.com", new MobileBlog("Foo.Tumblr.com").getName());

        MobileBlog vogue = new MobileBlog(JTumblr.instance.getBlog("vogue"));
        List<Long> ids = new ArrayList<>();
        for (Post post : vogue.getImagePosts(45)) {
            ids.add(post.getId());
        }
        assertEquals(45, new HashSet<>(ids).size());
        // Index 44 is the 45th post, the fifth on zero-based page 2 with twenty per page (2*20+4),
        // so it must match getImagePosts(2, 20)[4].
        assertEquals(vogue.getImagePosts(2, 20)[4].getId(), (long) ids.get(44));

        // Clears the cached following list, keyed f. plus the blog URL's hashCode, so it is
        // fetched again.
        CacheHelper.NETWORK.put("f." + "http://vogue.tumblr.com/".hashCode(), null);
        assertTrue(vogue.getFollowing().containsAll(Arrays.asList("vogueparis", "elle")));
        MobilePhoto gif = new MobilePhoto(JTumblr.instance.getPost("vogue", 1002).getPhotos()[0]);
        assertTrue(gif.getRebloggers(null).containsAll(Arrays.asList("teenvogue", "papermag")));
    }

    @Test
    public void imageJobsLookInMemoryThenDiskThenNetworkAndSkipRetaggedViews() throws Exception {
        BasicActivity a = Robolectric.buildActivity(BasicActivity.class).setup().get();
        ImageView v = new ImageView(a);
        String url = JTumblr.instance.getBlogAvatarURL("gq", JTumblr.AvatarSize.LARGE);
        // The tag argument sets the view's tag: null tags it with the job's own URL, anything else
        // retags it, and then the job must return no bitmap.
        check(a, "img.64.64." + url.hashCode() + ".jpg", tag -> {
            LoadImageJob job = new LoadImageJob(null, a, v, url, new SimpleLoadImageCallback(new Handler()), 64, 64, true);
            v.setTag(tag == null ? url : tag);
            job.run();
            return job.getBitmap();
        });
        MobilePhoto photo = new MobilePhoto(JTumblr.instance.getImagePosts("elle", 2, 1)[0].getPhotos()[0]);
        String own = photo.getOriginalUrl();
        // GetPhotoJob's key lacks the img. prefix and hashes the photo's original URL.
        check(a, "64.64." + own.hashCode() + ".jpg", tag -> {
            photo.setThumbnail(null); // the photo's own bitmap comes before the disk
            GetPhotoJob job = new GetPhotoJob(a, v, photo, null, new PhotoAdapter(a, 64, 64), 64, 64);
            v.setTag(tag == null ? own : tag);
            job.run();
            return job.getBitmap();
        });
        // a recycled bitmap of the photo's own, with nothing on disk, is fetched again
        Bitmap recycled = bitmap(3);
        recycled.recycle();
        photo.setThumbnail(recycled);
        v.setTag(own);
        // With the disk copy gone too, only the network can supply the bitmap.
        new File(a.getCacheDir(), "64.64." + own.hashCode() + ".jpg").delete();
        GetPhotoJob again = new GetPhotoJob(a, v, photo, null, new PhotoAdapter(a, 64, 64), 64, 64);
        again.run();
        assertEquals(64, Math.min(again.getBitmap().getWidth(), again.getBitmap().getHeight()));
        // a file job reads its own reduced disk copy back at the same size
        int[] widths = new int[2];
        for (int i = 0; i < 2; i++) {
            // Size 0,0 gives the img.0.0 key. Clearing memory on each pass sends the second run to
            // the disk copy the first run wrote.
            CacheHelper.THUMBNAILS.put("img.0.0." + url.hashCode() + ".jpg", null);
            LoadFileJob job = new LoadFileJob(url, a, v, url, new SimpleLoadImageCallback(new Handler()), 0, 0, true);
            job.run();
            widths[i] = job.getBitmap().getWidth();
        }
        assertEquals(widths[0], widths[1]);
    }

    /** Network (scaled to 64), memory, disk, then a re-tagged view. */
    private static void check(BasicActivity a, String key, Function<String, Bitmap> load) throws Exception {
        File file = new File(a.getCacheDir(), key);
        file.delete();
        CacheHelper.THUMBNAILS.put(key, null);
        // Each call isolates one source. With memory and file cleared, the network image comes
        // scaled to 64. Then a 5px bitmap in memory wins, then with memory cleared a 7px PNG file
        // wins, and a foreign tag yields null.
        Bitmap b = load.apply(null);
        assertEquals(64, Math.min(b.getWidth(), b.getHeight()));
        CacheHelper.THUMBNAILS.put(key, bitmap(5));
        assertEquals(5, load.apply(null).getWidth());
        CacheHelper.THUMBNAILS.put(key, null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(7).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(7, load.apply(null).getWidth());
        assertNull(load.apply("other"));
    }

    private static Bitmap bitmap(int size) {
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    /** Sizes as width, height pairs, the first the original's. */
    private static MobilePhoto photo(String original, int... wh) {
        List<Photo.AltSize> sizes = new ArrayList<>();
        // Values are read as width, height pairs; the first pair is removed into original_size and
        // the rest become alt_sizes in the given order.
        for (int i = 0; i < wh.length; i += 2) {
            Photo.AltSize s = new Photo.AltSize();
            s.setUrl(i == 0 ? original : "http://h/" + wh[i] + ".jpg");
            s.setWidth(wh[i]);
            s.setHeight(wh[i + 1]);
            sizes.add(s);
        }
        Photo p = new Photo();
        p.setOriginal_size(sizes.remove(0));
        p.setAlt_sizes(sizes.toArray(new Photo.AltSize[0]));
        return new MobilePhoto(p);
    }

    /** Vogue's post 1001 (14 notes) or 1002 (a gif). */
    private static MobilePhoto photo(int index) throws Exception {
        Post post = JTumblr.instance.getImagePosts("vogue", index, 1)[0];
        MobilePhoto photo = new MobilePhoto(post.getPhotos()[0]);
        // Attaching the post lets the screen read and fill its notes.
        photo.setPost(post);
        return photo;
    }

    private static ViewPhoto show(MobilePhoto photo) {
        // ViewPhoto takes its photo from Session.currentPhoto, so it must be set before the
        // activity is built.
        Session.currentPhoto = photo;
        return Robolectric.buildActivity(ViewPhoto.class).setup().get();
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Takes the intent the previous screen started and checks its target class. The same
        // intent then builds the next activity so its extras arrive.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static Integer indexOf(Adapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((MobileBlog) adapter.getItem(i)).getName())) {
                return i;
            }
        }
        // null rather than -1, so waitFor keeps waiting until the row appears.
        return null;
    }
}
