/*
 * Runs a live wallpaper that downloads a photo from a Tumblr source chosen in shared preferences,
 * scales it to the wallpaper size, saves it as a numbered JPEG in a private directory and cycles
 * through the saved files on screen. Each engine runs a fetch task and a swap task on a one-thread
 * executor, and onVisibilityChanged queues them again once their intervals have passed. Scroll
 * offset changes redraw the current image. A change to the refresh rate recomputes both intervals,
 * while a change to the source or upscaling setting empties the directory so that only new
 * downloads are shown.
 */
package com.galreza.stumblr.mobile;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.astrientlabs.jtumblr.Photo;
import com.astrientlabs.jtumblr.Post;
import com.astrientlabs.jtumblr.User;
import com.brilliancemobility.couture.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.view.util.PageList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Animated wallpaper
 */
public class Wallpaper extends WallpaperService
{
	private File wallpaperDir;
	public static final String SHARED_PREFS_NAME = "wallpapersettings";

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Private directory shared by every engine: download writes into it, swapImage reads from
		// it and a preference change empties it.
		this.wallpaperDir = getDir("wallpapers", MODE_PRIVATE);
		this.wallpaperDir.mkdirs();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/* create engine
	 * (non-Javadoc)
	 * @see android.service.wallpaper.WallpaperService#onCreateEngine()
	 */
	@Override
	public Engine onCreateEngine()
	{
		return new WallpaperEngine();
	}

	/**
	 * Wallpaper engine
	 */
	class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		/**
		 * Minimum milliseconds between fetches, set by setDownloadRate; it stays short while the
		 * directory holds fewer than maxFiles images.
		 */
		private long downloadRate;
		/**
		 * Re-entry guards: a fetch or swap that finds its flag set does no work.
		 */
		private boolean running;
		private boolean swapping;
		private int xPixelOffset;

		//24 hours
		private long refreshRate = 24 * 60 * 60 * 1000;
		private int drawCount = 0;
		private int fetchCount = 0;
		/**
		 * Caps stored images, because file names cycle 0.jpg to 14.jpg and newer downloads
		 * overwrite older ones.
		 */
		private int maxFiles = 15;
		private long lastSwap = 0;
		private long lastDownload = 0;
		
		/**
		 * At most one worker thread with a queue of four, so tasks run one after another; a fifth
		 * pending task makes execute throw under the default rejection policy.
		 */
		private ThreadPoolExecutor executor = new ThreadPoolExecutor(0,1,300,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>(4));
		private final Runnable mSwapImage = new Runnable() {
			public void run() {
				swapImage();
			}
		};
		private final Runnable mFetchImages = new Runnable() {
			public void run() {
				fetchImage();
			}
		};
		private SharedPreferences mPrefs = Wallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		private Bitmap defaultBitmap;
		private Bitmap currentImage;

		WallpaperEngine()
		{
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPrefs, null);

			defaultBitmap = BitmapFactory.decodeResource(Wallpaper.this.getResources(), R.drawable.splash);
			currentImage = defaultBitmap;

			// The preference holds milliseconds as a string and falls back to 24 hours.
			this.refreshRate = Long.valueOf(mPrefs.getString("refreshrate", String.valueOf(refreshRate)));
			setDownloadRate(refreshRate);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Deleting the stored files makes swapImage choose only among images fetched under the
			// new source or scaling setting.
			if ("refreshrate".equals(key))
			{
				refreshRate = Long.valueOf(sharedPreferences.getString("refreshrate", String.valueOf(refreshRate)));
				setDownloadRate(refreshRate);
			}
			else if ("source".equals(key) || "upscaling".equals(key))
			{
				try
				{
					if (wallpaperDir.exists())
					{
						File files[] = wallpaperDir.listFiles();
						if (files != null)
							for (File file : files)
							{
								file.delete();
							}
					}
				}
				catch (Exception e)
				{
					Log.e("Wallpaper", "prefs", e);
				}
			}
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(false);

			//start fetching and swapping images
			executor.execute(mFetchImages);
			// Queued after the fetch, so on the single thread the first swap can already see a
			// freshly downloaded file.
			executor.execute(mSwapImage);
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			// Interrupts any running task and drops the queued ones.
			executor.shutdownNow();
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			if (visible)
			{
				try
				{
					// Example: with refreshRate at 24 hours, images swap at most daily and
					// downloads wait 24h15m, or only 15 s while fewer than 15 files exist.
					if (System.currentTimeMillis() > refreshRate + lastSwap)
						executor.execute(mSwapImage);
					if (System.currentTimeMillis() > downloadRate + lastDownload)
						executor.execute(mFetchImages);
				}
				catch (Exception e)
				{
					Log.e(getClass().getName(), "visitbility change", e);
				}
			}
		}

		/**
		 * Draws the current image at the current scroll offset
		 */
		void drawFrame()
		{
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try
			{
				// Example: desired width 960, image width 1200, xPixelOffset -480: diff is -120,
				// point is 1.25 and x is round(-480*1.2) = -576.
				int diff = (getDesiredMinimumWidth() - currentImage.getWidth()) / 2;
				float point = ((float) currentImage.getWidth()) / (float) getDesiredMinimumWidth();
				int x = Math.round(this.xPixelOffset * (point - 0.05F));
				c = holder.lockCanvas();
				// x is clamped to between maxRight and 0; in the example maxRight is -600-120 =
				// -720, so -576 stays.
				int maxRight = ((currentImage.getWidth() / 2) * -1 + diff);

				//image is always wider
				//so the scrolling is different
				if (x > 0)
					x = 0;
				else if (x < maxRight)
					x = maxRight;

				if (c != null)
				{
					c.drawColor(Color.TRANSPARENT);
					// The splash image is centred on the canvas instead of following the scroll
					// offset.
					if (currentImage != null && currentImage != defaultBitmap)
						c.drawBitmap(currentImage, x, 0.0F, null);
					else
						c.drawBitmap(defaultBitmap,
								(c.getWidth() >> 1) - (defaultBitmap.getWidth() >> 1),
								(c.getHeight() >> 1) - (defaultBitmap.getHeight() >> 1), null);
				}
			}
			catch (Exception e)
			{
				Log.e(getClass().getName(), e.getMessage(), e);
			} finally
			{
				// Unlock only a canvas that was actually locked.
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
		}

		void swapImage()
		{
			if (!swapping)
			{
				swapping = true;
				try
				{
					File files[] = wallpaperDir.listFiles();
					if (files.length == 0)
						return;
					// drawCount cycles through the listing: with 3 files and drawCount 4, index 1
					// is shown.
					File file = files[(drawCount++) % files.length];

					Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					if (bitmap != null)
					{
						currentImage = bitmap;
						drawFrame();
					}
				}
				catch (Exception e)
				{
					Log.e(getClass().getName(), e.getMessage(), e);
				} finally
				{
					// Set even on an empty directory or a failed decode, so the next swap waits a
					// full refreshRate.
					lastSwap = System.currentTimeMillis();
					swapping = false;
				}
			}
		}

		void fetchImage()
		{
			try
			{
				String source = mPrefs.getString("source", "myblog");

				if (!running)
				{
					running = true;
					//logged in
					Post[] posts = null;
					boolean loggedIn = Session.loggedIn(Wallpaper.this);

					// Every remote source needs a login; "bookmarks", or no login, leaves posts
					// null and falls through to a random bookmark.
					if ("myblog".equals(source) && loggedIn)
					{
						User currentUser = Session.getUser(Wallpaper.this);
						posts = JTumblr.instance.getImagePosts(currentUser.getName(), 0, 20);
					}
					else if ("following".equals(source) && loggedIn)
					{
						User currentUser = Session.getUser(Wallpaper.this);
						Blog following[] = JTumblr.instance.getFollowing(currentUser, 0, 20);
						if (following != null && following.length > 0)
						{
							// Picks round(random*(n-1)); for n = 3 this gives 0, 1 or 2, with both
							// ends half as likely as the middle.
							int blog = (int) Math.round(Math.random() * (following.length - 1));
							posts = JTumblr.instance.getImagePosts(following[blog], 0, 20);
						}
					}
					else if ("dashboard".equals(source) && loggedIn)
					{
						User currentUser = Session.getUser(Wallpaper.this);
						posts = JTumblr.instance.getDashboard(currentUser, 0, 20);
					}
					else if ("likes".equals(source) && loggedIn)
					{
						User currentUser = Session.getUser(Wallpaper.this);
						posts = JTumblr.instance.getLikes(currentUser, 0, 20);
					}

					if (posts == null || posts.length == 0)
					{
						//try bookmarks
						SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(Wallpaper.this);
						BookmarkRecord blog = new PageList<BookmarkRecord>(dao.records()).random();
						// A bookmark may hold a bare blog name or a full host, and the suffix is
						// added only when missing.
						if (blog.getName().endsWith(".tumblr.com"))
							posts = JTumblr.instance.getImagePosts(blog.getName(), 0, 20);
						else
							posts = JTumblr.instance.getImagePosts(blog.getName() + ".tumblr.com", 0, 20);
					}

					if (posts != null && posts.length > 0)
					{
						int post = (int) Math.round(Math.random() * (posts.length - 1));

						//yes there may be more than one photo if there's a set
						Post selectedPost = posts[post];
						Photo photos[] = selectedPost.getPhotos();

						// Returning here still runs the finally block, which clears running.
						if (photos == null || photos.length == 0)
							return;

						// From a photo set, only the first photo is used.
						Photo photo = photos[0];
						download(photo);
					}
				}
			}
			catch (Exception e)
			{
				Log.e(getClass().getName(), e.getMessage(), e);
			} finally
			{
				running = false;
			}
		}

		/**
		 * Download a photo, scale it to the screen and store it in the wallpaper directory
		 * @param photo
		 * @throws IllegalStateException
		 * @throws IOException
		 */
		private void download(Photo photo) throws IllegalStateException, IOException
		{
			FileOutputStream fileOutputStream = null;

			HttpClient httpclient = new DefaultHttpClient();
			try
			{
				// A new client is made for each download and its connections are shut down in
				// finally.
				HttpGet httpGet = new HttpGet(photo.getOriginal_size().getUrl());
				HttpResponse response = httpclient.execute(httpGet);
				Bitmap scaledBitmap = null;
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity entity = response.getEntity();
					Bitmap bitmap = BitmapFactory.decodeStream(entity.getContent());
					if (bitmap != null)
					{
						//easy calculation for scaling
						//nothing less than matching an axis
						//scale to whatever perfectly matches width or height
						int w = getDesiredMinimumWidth();
						int h = getDesiredMinimumHeight();
						// Scale fits the image's longer side to the larger screen dimension and is
						// capped at 1, so this step never enlarges.
						int size = Math.max(w, h);
						boolean upscaling = mPrefs.getBoolean("upscaling", true);
						// Example: desired 960x800, image 1920x1280: wRatio 0.5, hRatio 0.75,
						// scale 0.5, giving 960x640.
						double wRatio = size / (1D * bitmap.getWidth());
						double hRatio = size / (1D * bitmap.getHeight());
						double scale = Math.min(wRatio, hRatio);
						if (scale > 1)
							scale = 1;
						// Continuing the example: the scaled height 640 is less than 800, so scale
						// becomes 800/1280 = 0.625, giving 1200x800.
						if (upscaling && bitmap.getHeight() * scale < getDesiredMinimumHeight())
						{
							//scale up to fill the screen height
							scale = ((float) getDesiredMinimumHeight()) / (float) bitmap.getHeight();
						}
						int scaledHeight = (int) Math.round(bitmap.getHeight() * scale);
						int scaledWidth = (int) Math.round(bitmap.getWidth() * scale);

						scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight,
								false);
						bitmap.recycle();

						// An image still smaller than the screen is drawn, vertically centred,
						// onto a bitmap of height h; without upscaling, 960x640 on height 800 gets
						// offsetY 400-320 = 80.
						if (scaledBitmap.getHeight() < h || scaledBitmap.getWidth() < w)
						{
							//matte the image to match screen size
							Bitmap matte = Bitmap.createBitmap(scaledBitmap.getWidth(), h,
									Bitmap.Config.RGB_565);
							Canvas canvas = new Canvas(matte);
							canvas.drawColor(Color.TRANSPARENT);
							int offsetY = (h >> 1) - (scaledBitmap.getHeight() >> 1);
							canvas.drawBitmap(scaledBitmap, 0, offsetY, null);
							bitmap = scaledBitmap;
							scaledBitmap = matte;
							bitmap.recycle();
						}

						// fetchCount starts at 0 for each engine, so a new engine overwrites from
						// 0.jpg upward.
						File newFile = new File(wallpaperDir, (fetchCount++ % maxFiles) + ".jpg");
						fileOutputStream = new FileOutputStream(newFile);
						scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
					}
				}

				// Recorded even when the status was not OK or decoding failed, so the next attempt
				// waits downloadRate.
				lastDownload = System.currentTimeMillis();
			} finally
			{
				httpclient.getConnectionManager().shutdown();

				if (fileOutputStream != null)
					fileOutputStream.close();
			}
		}

		private void setDownloadRate(long refreshRate)
		{
			// Example: refreshRate 1 hour gives min(2h, 1h15m) = 1h15m.
			long max = Math.min(refreshRate * 2, (refreshRate + (1000L * 60 * 15)));
			//initial seeding for fast response
			try
			{
				String[] list = wallpaperDir.list();
				// While the directory holds fewer than maxFiles images, fetches are allowed every
				// 15 s to fill it quickly.
				if (list.length < maxFiles)
					max = 15L * 1000;
			} catch (Throwable t)
			{
			}

			this.downloadRate = max;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset)
		{
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset,
					yPixelOffset);
			// The offset is kept for drawFrame, which repaints at once.
			this.xPixelOffset = xPixelOffset;
			drawFrame();
		}
	}
}
