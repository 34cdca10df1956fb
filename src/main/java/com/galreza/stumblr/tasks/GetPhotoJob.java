/*
 * Loads the bitmap for one photo into an ImageView slot, trying in turn the shared in-memory
 * thumbnail cache, the bitmap already held on the photo, a JPEG in the app's cache directory, and
 * finally a download that is scaled down and written to that directory. setFromCacheRecycle shows
 * whatever is cached at once and claims the view by tagging it with the photo's original URL. run
 * only works while that tag still matches and the activity is neither dead nor finishing. A loaded
 * bitmap is stored on the photo and reported through the callback.
 */
package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.astrientlabs.android.cache.CacheHelper;
import com.astrientlabs.android.util.AstrientBitmapDrawable;
import com.galreza.stumblr.mobile.BasicActivity;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetPhotoJob implements Runnable {

    private MobilePhoto photo;

    private BasicActivity context;

    private Callback<GetPhotoJob> callback;

    private ImageView imageView;

    private Bitmap bitmap;

    private String tag;
    private int width;
    private int height;
    private String cacheKey;

    public GetPhotoJob(BasicActivity context, ImageView imageView, MobilePhoto photo,
            Handler handler, Callback<GetPhotoJob> callback, int width, int height) {
        this.imageView = imageView;
        this.photo = photo;
        this.context = context;
        this.callback = callback;
        this.height = height;
        this.width = width;
        this.tag = photo.getOriginalUrl();
        // Key shared by the memory and disk caches, built from height, width and the hash of the
        // original URL. A request 200 high and 300 wide gives "200.300.<hash>.jpg", so each size
        // of the same photo is cached apart.
        this.cacheKey = height + "." + width + "." + tag.hashCode() + ".jpg";
    }

    /**
     * True only while the view still carries this photo's URL as its tag; once the view shows
     * another photo the tags differ and run does nothing.
     */
    public boolean tagsMatch() {
        return tag.equals(imageView.getTag());
    }

    public ImageView getImageView() {
        return imageView;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A recycled bitmap left in the cache can no longer be drawn, so it is treated the same as a
     * miss.
     */
    public Bitmap getFromCache() {
    	Bitmap b = (Bitmap)CacheHelper.THUMBNAILS.get(cacheKey);
    	if(b != null && b.isRecycled()) {
    		b = null;
    	}
        return b;
    }

    /**
     * Sets the new drawable first and then recycles the bitmap of the one it replaced, so the view
     * is not left drawing a recycled bitmap. Returns true when the cache held nothing usable.
     */
    public boolean setFromCacheRecycle() {
    	Drawable d = imageView.getDrawable();
        Bitmap b = getFromCache();
        imageView.setImageDrawable(new AstrientBitmapDrawable(b));
        imageView.setTag(tag);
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
		if (tagsMatch()) {
			if(context.dead || context.isFinishing()) {
				return;
			}
			String url = null;
			// Both sizes must be positive to ask the photo for a sized URL; zero or negative in
			// either falls back to the thumbnail URL.
			if(height > 0 && width > 0 ) {
				url = photo.getURL(width, height);
			} else {
				url = photo.getThumbnailUrl();
			}
			bitmap = getFromCache();
			if(bitmap == null) {
				bitmap = photo.getThumbnail();
			}
			// Disk and network are tried only when neither the memory cache nor the photo gave a
			// usable bitmap.
			if(bitmap == null || bitmap.isRecycled()) {
				try {
					File cacheDir = imageView.getContext().getCacheDir();
					File cacheFile = new File(cacheDir, cacheKey);
					if(cacheFile.exists()) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;
						options.inInputShareable = true;
						bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
					}
					// A missing file and a failed decode both fall through to the download.
					if(bitmap == null || bitmap.isRecycled()) {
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
									// The larger ratio keeps the result at least as big as the
									// target on both sides. An 800x600 image with a 300 wide, 200
									// high target gives dW 0.375 and dH 0.333, so it becomes
									// 300x225; a scale of 1 or more keeps the image as downloaded
									// and never enlarges it.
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
										// The file is written under cacheKey, the same name the
										// disk lookup above reads, at the quality from settings
										// (80 by default).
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
							if (conn != null) {
								conn.disconnect();
							}
						}
					}
				} catch(OutOfMemoryError oom) {
					// On running out of memory the URL is logged and a collection is requested;
					// bitmap keeps whatever it held before, and the check below decides whether
					// anything is reported.
					Log.e(getClass().getName(), url, oom);
					Runtime.getRuntime().gc();
				} catch (Throwable t) {
					Log.e(getClass().getName(), t.getMessage(), t);
				}
			}
			// Success is reported only for a live bitmap, and the result goes onto the photo
			// rather than into the in-memory cache.
			if(bitmap != null && !bitmap.isRecycled()) {
				photo.setThumbnail(bitmap);
				callback.finished(this);
			}
		}
    }
}
