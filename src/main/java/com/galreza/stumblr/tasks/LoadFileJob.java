/*
 * Loads a bitmap the way LoadImageJob does, but run skips the view-tag and activity checks and
 * decodes downloads with a sample size of 4. It looks in the in-memory thumbnail cache first, then
 * the JPEG in the app's cache directory, then opens the URL as a plain stream. A downloaded image
 * is scaled down, written to the cache directory when caching is enabled in settings, and put into
 * the memory cache when the job is cacheable. The callback is called for any bitmap obtained.
 */
package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.astrientlabs.android.cache.CacheHelper;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class LoadFileJob extends LoadImageJob {

	public LoadFileJob(Object key, BasicActivity context, ImageView imageView, String url, Callback<LoadImageJob> callback, int width, int height, boolean cacheable) {
		super(key, context, imageView, url, callback, width, height, cacheable);
	}
	
	public void run() {
		bitmap = getFromCache();
		if(bitmap == null) {
			try {
				File cacheDir = imageView.getContext().getCacheDir();
				File cacheFile = new File(cacheDir, cacheKey);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;
				// The cache file already holds the reduced image and is read at its own size.
				if(cacheFile.exists()) {
					bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
				} 
				// The decode from the URL keeps one pixel in four per side, which is 1/16 of the
				// pixels. A 2000x1600 image becomes 500x400 before any further scaling.
				options.inSampleSize = 4;
				if(bitmap == null) {
					InputStream stream = null;
					try {
						URL u = new URL(url);
						stream = u.openStream();
						bitmap = BitmapFactory.decodeStream(stream, null, options);
						if(bitmap != null) {
							if (height > 0 && width > 0) {
								float dH = (float) height / (float) bitmap.getHeight();
								float dW = (float) width / (float) bitmap.getWidth();
								// The larger ratio is applied only when it is below 1. A 500x400
								// sample with a 250 wide, 100 high target gets max(0.25, 0.5) =
								// 0.5 and becomes 250x200.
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
									// The disk copy is stored at the quality setting (80 by
									// default), so later runs read it back at this reduced size.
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
						if(stream != null) {
							stream.close();
						}
					}
				}
			} catch (Throwable t) {
				// Any failure, running out of memory included, is only logged; bitmap keeps
				// whatever the earlier steps set.
				Log.e(getClass().getName(), "run", t);
			}
		}
		if(bitmap != null) {
			if(cacheable) {
				CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
			}
			callback.finished(this);
		}
	}
}
