/*
 * Tests the live wallpaper service: its settings screen and preferences, and its engine's
 * fetching, downloading, scaling, rotating file store and download rate. setUp creates the
 * Wallpaper service and keeps its shared preferences and its "wallpapers" folder, so a test can
 * change a preference and then read the engine's state or the files. engine() builds a
 * WallpaperEngine that draws into a 480x800 bitmap and counts each posted frame in draws. Several
 * tests call the engine's private download method by reflection instead of waiting for its own
 * schedule.
 */
package com.galreza.stumblr.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.astrientlabs.jtumblr.Photo;
import com.galreza.stumblr.TestSupport;
import com.galreza.stumblr.mobile.db.BookmarkRecord;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    /**
     * Same size as the engine's desired minimum, so a full-screen photo's centre pixel can be
     * compared with the photo file's.
     */
    private final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    /**
     * Incremented once per unlockCanvasAndPost; tests wait for it to pass 0, then 1, to know a
     * frame and then a second one were drawn.
     */
    private final AtomicInteger draws = new AtomicInteger();
    /**
     * Every lockCanvas wraps the same screen bitmap, so whatever the engine draws ends up in
     * screen.
     */
    private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            draws.incrementAndGet();
        }
    };
    private Wallpaper wallpaper;
    private SharedPreferences prefs;
    private File dir;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        wallpaper = Robolectric.buildService(Wallpaper.class).create().get();
        // The file the engine reads its settings from, so edits here steer it directly.
        prefs = wallpaper.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, 0);
        // Downloads land here as 0.jpg, 1.jpg and so on, which the tests count and decode.
        dir = wallpaper.getDir("wallpapers", 0);
    }

    /** The engine as the system would attach it: a 480x800 wallpaper on the test's surface. */
    private Wallpaper.WallpaperEngine engine() {
        // The engine is an inner class of the service, hence wallpaper.new; the overrides give it
        // the size and surface the system would otherwise supply.
        return wallpaper.new WallpaperEngine() {
            @Override
            public int getDesiredMinimumWidth() {
                return 480;
            }

            @Override
            public int getDesiredMinimumHeight() {
                return 800;
            }

            @Override
            public SurfaceHolder getSurfaceHolder() {
                return holder;
            }
        };
    }

    @Test
    public void settingsListTheSourcesAndStoreInTheWallpapersPreferences() throws Exception {
        // Reads the wallpaper service declared in the manifest with its meta data, to check that
        // the settings activity it names is WallpaperSettings.
        WallpaperInfo info = new WallpaperInfo(wallpaper, wallpaper.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0));
        assertEquals(WallpaperSettings.class.getName(), info.getSettingsActivity());

        WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
        // The preference and its entries may appear only after the activity has started, so each
        // is waited for.
        ListPreference source = (ListPreference) TestSupport.waitFor(() -> settings.findPreference("source"));
        TestSupport.waitFor(() -> source.getEntryValues());
        assertArrayEquals(new CharSequence[] { "myblog", "bookmarks", "following", "dashboard", "likes" },
                source.getEntryValues());
        assertEquals(5, source.getEntries().length);
        assertTrue(settings.findPreference("upscaling") instanceof CheckBoxPreference);
        // Values set through the preferences are expected to land in the wallpaper's own
        // preferences file, the one read by the engine.
        source.setValue("likes");
        ((ListPreference) settings.findPreference("refreshrate")).setValue("900000");
        assertEquals("likes", prefs.getString("source", null));
        assertEquals("900000", prefs.getString("refreshrate", null));
    }

    @Test
    public void startsWhereWorldReadableFilesAreRefused() throws Exception {
        ServiceController<Wallpaper> service = Robolectric.buildService(Wallpaper.class);
        // From Android N, world-readable file modes throw a SecurityException; the test passes
        // only if create completes with targetSdkVersion set to N.
        service.get().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        service.create();
    }

    @Test
    public void fetchesAPhotoThenSwapsAndDrawsItAfterTheRefreshRate() throws Exception {
        TestSupport.signIn(wallpaper);
        Wallpaper.WallpaperEngine engine = engine();
        // onCreate starts the first fetch; once a frame is posted, the centre pixel of 0.jpg
        // matching the screen's shows the first file was drawn.
        engine.onCreate(holder);
        TestSupport.waitFor(() -> draws.get() > 0);
        Bitmap photo = BitmapFactory.decodeFile(new File(dir, "0.jpg").getPath());
        assertEquals(photo.getPixel(240, 400), screen.getPixel(240, 400));

        // A refresh rate of 1 ms and a 5 ms sleep mean the period is over when the wallpaper
        // becomes visible again, which is expected to swap photos and draw a second frame.
        prefs.edit().putString("refreshrate", "1").commit();
        Thread.sleep(5);
        engine.onVisibilityChanged(true);
        TestSupport.waitFor(() -> draws.get() > 1);
        engine.onDestroy();
    }

    @Test
    public void eachSourceGivesAPhotoAndWithoutOneTheBookmarksDo() throws Exception {
        TestSupport.signIn(wallpaper);
        Wallpaper.WallpaperEngine engine = engine();
        // no bookmarks yet: a source that gave nothing would leave no file; a change empties the folder
        for (String source : new String[] { "myblog", "following", "dashboard", "likes" }) {
            prefs.edit().putString("source", source).commit();
            engine.fetchImage();
            // The source name is the failure message; the count stays 1 after each change because
            // a change empties the folder first.
            assertEquals(source, 1, dir.list().length);
        }
        TestSupport.signOut(wallpaper);
        prefs.edit().putString("source", "myblog").commit();
        engine.fetchImage();
        // Signed out, myblog gives no photo and the switch from likes cleared the folder, so it is
        // empty.
        assertEquals(0, dir.list().length);
        BookmarkRecord bookmark = new BookmarkRecord();
        bookmark.setName("elle");
        BookmarkRecord.getDao(wallpaper).save(bookmark);
        // Once a bookmark named elle exists, the same myblog fetch yields a file from it.
        engine.fetchImage();
        assertEquals(1, dir.list().length);
    }

    @Test
    public void downloadsEvery15SecondsUntil15FilesThenByTheRefreshRate() throws Exception {
        Wallpaper.WallpaperEngine engine = engine();
        prefs.edit().putString("refreshrate", "600000").commit();
        // Fewer than 15 files: the download rate is 15000 ms whatever the refresh rate, here
        // 600000.
        assertEquals(15000L, (long) ReflectionHelpers.getField(engine, "downloadRate"));
        for (int i = 0; i < 15; i++) {
            // Empty files still count, so these fifteen names 0.jpg to 14.jpg fill the folder.
            new File(dir, i + ".jpg").createNewFile();
        }
        prefs.edit().putString("refreshrate", "3600000").commit();
        // With 15 files the refresh rate decides: 3600000 gives 4500000 and 60000 gives 120000,
        // each read straight after its commit.
        assertEquals(4500000L, (long) ReflectionHelpers.getField(engine, "downloadRate"));
        prefs.edit().putString("refreshrate", "60000").commit();
        assertEquals(120000L, (long) ReflectionHelpers.getField(engine, "downloadRate"));
    }

    @Test
    public void scalesAndMattesPhotosToTheScreen() throws Exception {
        Wallpaper.WallpaperEngine engine = engine();
        // Height is matched to 800 and width follows the ratio: 300x200 times 4 gives 1200x800,
        // 1200x1800 times 800/1800 gives 533x800, 2000x1000 times 0.8 gives 1600x800.
        assertSize(1200, 800, download(engine, "small", 300, 200, 0));
        assertSize(533, 800, download(engine, "large", 1200, 1800, 1));
        assertSize(1600, 800, download(engine, "wide", 2000, 1000, 2));
        prefs.edit().putBoolean("upscaling", false).commit();
        // Changing upscaling empties the folder, so the next download is written as 3.jpg.
        assertEquals(0, dir.list().length);
        Bitmap small = download(engine, "small", 300, 200, 3);
        // Without upscaling a 300x200 photo keeps its size on an 800-high matte: rows 300 to 499
        // hold the photo, so (150,100) falls in the matte and (150,400) in the photo.
        assertSize(300, 800, small);
        // Masking with 0xffffff drops alpha so only the colour bits are compared.
        assertTrue((small.getPixel(150, 100) & 0xffffff) < 0x101010);
        assertTrue((small.getPixel(150, 400) & 0xffffff) > 0x101010);
    }

    @Test
    public void keepsFifteenFilesUnderRotatingNames() throws Exception {
        Wallpaper.WallpaperEngine engine = engine();
        for (int i = 0; i < 15; i++) {
            download(engine, "first", 48, 80, i);
        }
        Bitmap last = download(engine, "last", 48, 80, 0);
        // After fifteen downloads fill 0 to 14, the sixteenth overwrites 0.jpg, so the count stays
        // 15 and 1.jpg still holds an earlier "first" image.
        assertEquals(15, dir.list().length);
        Bitmap older = BitmapFactory.decodeFile(new File(dir, "1.jpg").getPath());
        assertNotEquals(last.getPixel(5, 5), older.getPixel(5, 5));
    }

    /** Downloads the stand-in's w x h image through the engine; answers the file name.jpg. */
    private Bitmap download(Wallpaper.WallpaperEngine engine, String key, int w, int h, int name)
            throws Exception {
        // The URL carries key and size, for example tumblr_small_300x200.jpg; the name argument
        // must match the index the engine writes next, or the decode reads another file.
        Photo.AltSize size = new Photo.AltSize();
        size.setUrl(TestSupport.server().getUrl() + "/media/68.media.tumblr.com/tumblr_" + key + "_"
                + w + "x" + h + ".jpg");
        Photo photo = new Photo();
        photo.setOriginal_size(size);
        ReflectionHelpers.callInstanceMethod(Wallpaper.WallpaperEngine.class, engine, "download",
                ClassParameter.from(Photo.class, photo));
        return BitmapFactory.decodeFile(new File(dir, name + ".jpg").getPath());
    }

    private static void assertSize(int w, int h, Bitmap bitmap) {
        // Compared as "WxH" text so a failure shows both sizes at once.
        assertEquals(w + "x" + h, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
