/*
 * Loads a bitmap from a URL into an ImageView at a requested size. It uses an in-memory thumbnail
 * cache shared with other jobs and JPEG files in the app's cache directory. setFromCache or
 * setFromCacheRecycle shows any cached bitmap at once and tags the view with the URL. run then
 * checks that the tag still holds this URL and the activity is alive before it looks in memory, on
 * disk and finally over HTTP. A downloaded image is scaled down and saved to disk, the result goes
 * into the memory cache when cacheable is set, and the callback receives the finished job.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadImageJob implements Runnable {

	protected Callback<LoadImageJob> callback;

	protected ImageView imageView;

	protected Bitmap bitmap;

	protected String url;

	/**
	 * Value supplied by the caller and only handed back through getKey; the job itself never reads
	 * it.
	 */
	protected Object key;

	protected int width;
	
	protected int height;
	
	protected String cacheKey;

	protected BasicActivity context;

	protected boolean cacheable;

	public LoadImageJob(Object key, BasicActivity context, ImageView imageView, String url, Callback<LoadImageJob> callback, int width, int height, boolean cacheable) {
		this.imageView = imageView;
		this.url = url;
		this.key = key;
		this.callback = callback;
		this.context = context;
		this.height = height;
		this.width = width;
		this.cacheable = cacheable;
		// The "img." prefix keeps these keys apart from GetPhotoJob's, which begin with a digit. A
		// request 200 high and 300 wide gives "img.200.300.<hash>.jpg" in both caches.
		this.cacheKey = "img."+height + "." + width + "." + url.hashCode() + ".jpg";
	}

	public boolean tagsMatch() {
		// The view's tag marks which URL it should show; once the view is reused for another URL
		// this is false and run leaves it alone.
		return url.equals(imageView.getTag());
	}

	public boolean setFromCache() {
		Bitmap b = getFromCache();
		imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		imageView.setTag(url);
		// True when the cache held nothing for this key.
		return b == null;
	}

	public Bitmap getFromCache() {
		Bitmap b = (Bitmap)CacheHelper.THUMBNAILS.get(cacheKey);
		if(b != null && b.isRecycled()) {
			b = null;
		}
		return b;
	}

	/**
	 * Does what setFromCache does and also recycles the bitmap the view showed before. The new
	 * drawable goes in first, so the view is not left drawing a recycled bitmap. A recycled cache
	 * entry also counts as a miss.
	 */
	public boolean setFromCacheRecycle() {
		Drawable d = imageView.getDrawable();
		Bitmap b = getFromCache();
		imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		imageView.setTag(url);
		try {
			if(d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable)d;
				Bitmap bm = bd.getBitmap();
				if(bm != null) {
					bm.recycle();
				}
			}
		} catch (Exception e) {
			Log.e("TGA", "recycle", e);
		}
		return b == null || b.isRecycled();
	}

	public void run() {
		if(tagsMatch()) {
			if(context.dead || context.isFinishing()) {
				return;
			}
			bitmap = getFromCache();
			if(bitmap == null) {
				try {
					File cacheDir = imageView.getContext().getCacheDir();
					File cacheFile = new File(cacheDir, cacheKey);
					if(cacheFile.exists()) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;
						options.inInputShareable = true;
						bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
					}
					if(bitmap == null) {
						HttpURLConnection conn = null;
						try {
							URL u = new URL(url);
							conn = (HttpURLConnection)u.openConnection();
							conn.connect();
							bitmap = BitmapFactory.decodeStream(conn.getInputStream());
							if(bitmap != null) {
								if (height > 0 && width > 0) {
									float dH = (float) height / (float) bitmap.getHeight();
									float dW = (float) width / (float) bitmap.getWidth();
									// Covers the target on both sides. An 800x600 image with a 300
									// wide, 200 high target gives dW 0.375 over dH 0.333, so it
									// becomes 300x225; a scale of 1 or more leaves the image as
									// downloaded and never enlarges it.
									float scale = Math.max(dH, dW);
									if (scale < 1) {
										int h = Math.round(bitmap.getHeight() * scale);
										int w = Math.round(bitmap.getWidth() * scale);
										bitmap = Bitmap.createScaledBitmap(bitmap, w, h,
												false);
									}
								}
								/* cache the result */
								if (Session.getSettings(context).getBoolean("cacahe.enabled", true)) {
									FileOutputStream fos = null;
									try {
										// The file is written under cacheKey, the name the disk
										// lookup above reads on the next run. The caching flag
										// defaults to on and the quality to 80.
										int quality = Session.getSettings(context).getInt("lcache.quality", 80);
										fos = new FileOutputStream(cacheFile);
										bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
									} finally {
										if(fos != null) {
											fos.close();
										}
									}
								}
							}
						} finally {
							if(conn != null) {
								conn.disconnect();
							}
						}
					}
				} catch (Throwable t) {
					Log.e(getClass().getName(), "run", t);
				}
			}
			if(bitmap != null) {
				// Only cacheable jobs fill the memory cache, but a disk copy may already have been
				// written above.
				if(cacheable) {
					CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
				}
				callback.finished(this);
			}
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	public Callback<LoadImageJob> getCallback() {
		return callback;
	}

	public Object getKey() {
		return key;
	}

	public String getUrl() {
		return url;
	}

	public Context getContext() {
		return context;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Wraps the callback call in a Runnable, so the finished notification can be run separately
	 * from the job's own run.
	 */
	class Notify implements Runnable {
		public void run() {
			callback.finished(LoadImageJob.this);
		}
	}
}
